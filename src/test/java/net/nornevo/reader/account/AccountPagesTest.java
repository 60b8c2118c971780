/*
 * Drives MainActivity under Robolectric through the account pages by clicking views and typing
 * into them, while the StubServer started by ApiTestSupport answers every request. Volley replies
 * and fragment changes only take effect when the main looper runs, so each step is followed by
 * idle, until or settle. until polls a condition while the server thread answers, and settle gives
 * a fixed amount of time where nothing visible marks the end. Each test builds its own activity,
 * and tests check the current fragment, view visibility, view text and the latest toast.
 */
package net.nornevo.reader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.main.LoginFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.navigations.comicdetails.SendCommentFragment;
import net.nornevo.reader.ui.ProperRatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The account pages as a person reaches them from the drawer header, against the stub server:
 * login, register with its protocol, forgot password, profile edits, password change and logout;
 * and a comment sent from a comic's details page, then found in 我的评论.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest extends ApiTestSupport {

    /**
     * Runs only the main-looper tasks that are already due, without moving the looper clock, so
     * delayed posts stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its timers too, until the condition holds; fails after five seconds. */
    static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each pass moves the looper clock 100 ms so timers fire,
        // then sleeps 20 ms so the server thread can reply. With at least 20 ms per pass, at most
        // about 250 passes fit, moving looper time by up to about 25 s.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Flushes tasks posted while the condition was last checked, then reports the failure if
        // the condition still does not hold at the deadline.
        idle();
        assertTrue("waited in vain", condition.call());
    }

    /**
     * Waits with no condition for ten passes: 1 s of looper time and at least 500 ms of real time.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Sets the text directly with no key events; the view must exist in the current layout and be
     * a TextView or a subclass such as EditText.
     */
    static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether a shown TextView under the view holds the text. */
    static boolean shows(View view, String text) {
        // isShown is true only if the view and all its ancestors are visible and attached, so
        // matching text in a hidden tab or a gone row does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Depth-first search; the instanceof test in the loop condition makes a leaf view end the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Drawer header → login page; logs in with the given account. */
    static void login(final MainActivity activity, String email, String password) throws Exception {
        // Starts from the header's logged-out view, so the caller must be logged out. It does not
        // wait for the server; callers follow it with until.
        activity.findViewById(R.id.user_no_login).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
        type(activity, R.id.fragment_login_et_login_email, email);
        type(activity, R.id.fragment_login_et_login_password, password);
        activity.findViewById(R.id.fragment_login_btn_login).performClick();
    }

    @Test
    public void loginRefusesWrongPasswordShowsUserInDrawerAndLogsOut() throws Exception {
        final MainActivity activity = start();
        login(activity, "leo@reader.example", "wrong-password");
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);

        // Only the password is retyped; the email field keeps what login typed.
        type(activity, R.id.fragment_login_et_login_password, "leo123456");
        activity.findViewById(R.id.fragment_login_btn_login).performClick();
        // The header's nickname view turns visible only once login has finished and the profile
        // has loaded.
        until(() -> activity.findViewById(R.id.user_nick_name).getVisibility() == View.VISIBLE);
        assertEquals("阿狮", text(activity, R.id.user_nick_name));
        assertEquals("leo@reader.example", text(activity, R.id.user_name));

        assertTrue(activity.getCurrentFragment() instanceof UserInformationFragment);
        // Logout brings back the login page and swaps the header back to its logged-out views.
        activity.findViewById(R.id.btn_logout).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_no_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_nick_name).getVisibility());
    }

    @Test
    public void registerWithProtocolThenForgotPassword() throws Exception {
        final MainActivity activity = start();
        activity.findViewById(R.id.user_no_login).performClick();
        idle();
        // From the login page, text_right leads to the register page.
        activity.findViewById(R.id.text_right).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof RegisterFragment);

        activity.findViewById(R.id.nornevo_protocol).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ProtocolFragment);
        assertEquals(activity.getString(R.string.nornevo_protocol), text(activity, R.id.lbl_title));
        // Back pops the protocol page and returns to the register page under it.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof RegisterFragment);

        type(activity, R.id.activity_login_et_regist_email, "nina@reader.example");
        type(activity, R.id.activity_login_et_regist_password, "nina123456");
        type(activity, R.id.activity_login_et_regist_confirm_password, "nina123456");
        ((CheckBox) activity.findViewById(R.id.chx_accept)).setChecked(true);
        activity.findViewById(R.id.activity_login_btn_regist).performClick();
        // After a successful register, the login page comes back with the new email already filled
        // in.
        until(() -> activity.getCurrentFragment() instanceof LoginFragment);
        assertEquals("nina@reader.example", text(activity, R.id.fragment_login_et_login_email));

        // Forgot password is reached from the login page, and its result is reported by a toast.
        activity.findViewById(R.id.fragment_login_forget_pwd).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof ForgetPasswordFragment);
        type(activity, R.id.activity_forget_edittext_email, "nina@reader.example");
        activity.findViewById(R.id.forget_fragment_button_send).performClick();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.send_email_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nicknameEditReachesServerAndNewPasswordLogsIn() throws Exception {
        final MainActivity activity = start();
        login(activity, "mika@reader.example", "mika123456");
        until(() -> activity.getCurrentFragment() instanceof UserInformationFragment);

        activity.findViewById(R.id.tv_personedit_edit_name).performClick();
        idle();
        type(activity, R.id.signature_editname, "米卡酱");
        // btn_right saves the nickname and returns to the user page, where lbl_nick_name shows the
        // new value.
        activity.findViewById(R.id.btn_right).performClick();
        until(() -> activity.getCurrentFragment() instanceof UserInformationFragment);
        assertEquals("米卡酱", text(activity, R.id.lbl_nick_name));
        // Reads user 1 from the server directly, so the test proves the edit was stored there and
        // not only shown in the label.
        Answer onServer = new Answer();
        UserApi.resolveUserInfo(activity, 1, onServer);
        assertEquals("米卡酱", new JSONObject(onServer.body()).optString("nick_name"));

        // Old, new and confirm fields; success returns to the user page with a toast.
        activity.findViewById(R.id.tv_personedit_edit_password).performClick();
        idle();
        type(activity, R.id.et_editoldpassword, "mika123456");
        type(activity, R.id.et_editnewpassword, "mika654321");
        type(activity, R.id.et_editverpassword, "mika654321");
        activity.findViewById(R.id.btn_modify_password).performClick();
        until(() -> activity.getCurrentFragment() instanceof UserInformationFragment);
        assertEquals(activity.getString(R.string.password_modify_sucsess), ShadowToast.getTextOfLatestToast());

        // After logout only the password is typed, since the email field keeps the account.
        // Logging in with the new password proves the server took the change.
        activity.findViewById(R.id.btn_logout).performClick();
        idle();
        type(activity, R.id.fragment_login_et_login_password, "mika654321");
        activity.findViewById(R.id.fragment_login_btn_login).performClick();
        until(() -> activity.getCurrentFragment() instanceof UserInformationFragment);
        assertEquals("米卡酱", text(activity, R.id.user_nick_name));
    }

    @Test
    public void commentSentFromDetailsShowsInMyComments() throws Exception {
        // The account and token are saved through the API before the activity is built.
        signIn("leo@reader.example", "leo123456");
        final MainActivity activity = start();
        openDetails(activity, "102");
        // The tabs appear only once the details page has loaded. Index 2 is the third tab, the one
        // with the comment button.
        until(() -> activity.findViewById(R.id.comic_details_list_tabs) != null);
        ((TabLayout) activity.findViewById(R.id.comic_details_list_tabs)).getTabAt(2).select();
        until(() -> activity.findViewById(R.id.comic_details_desc_comment_submit) != null);
        activity.findViewById(R.id.comic_details_desc_comment_submit).performClick();
        settle(); // the page asks the server for this user's comment and grade
        assertTrue(activity.getCurrentFragment() instanceof SendCommentFragment);
        // The comment box starts empty for this user on comic 102.
        assertEquals("", text(activity, R.id.comic_details_edit));

        ((ProperRatingBar) activity.findViewById(R.id.comic_rating)).setRating(4);
        type(activity, R.id.comic_details_edit, "结局很燃，推荐");
        activity.findViewById(R.id.comic_details_title_right).performClick();
        idle();
        // The avatar opens the user pages, where my_comments lists this account's comments. The
        // test waits until the sent text is shown under main_content.
        activity.findViewById(R.id.user_avatar).performClick();
        idle();
        activity.findViewById(R.id.my_comments).performClick();
        until(() -> shows(activity.findViewById(R.id.main_content), "结局很燃，推荐"));
        assertTrue(activity.getCurrentFragment() instanceof MyCommentsFragment);
        // the item's stars show the grade filled
        assertEquals(4f, ((RatingBar) activity.findViewById(R.id.comment_item_function_stars)).getRating(), 0f);
    }
}
