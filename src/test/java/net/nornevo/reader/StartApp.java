package net.nornevo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.guide.ComicGuideActivity;
import net.nornevo.reader.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start command, not part of the default test run:
 * mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in server, launches the manifest's LAUNCHER activity and follows the screens
 * of a first run (splash, guide, main screen), printing each and writing target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ApiTestSupport {

    @Test
    public void start() throws Exception {
        ApiConfig.loadHostConfig();
        System.out.println("stub server on " + server.baseUrl());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = open(launch);
        while (!(activity instanceof MainActivity)) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null && activity instanceof ComicGuideActivity) { // swipe to the last page and tap it
                ViewPager pager = (ViewPager) activity.findViewById(((ComicGuideActivity) activity).getContainerId());
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                settle(500);
                show(activity, "guide-last");
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (pager.getChildAt(i).hasOnClickListeners()) pager.getChildAt(i).performClick();
                }
            } else if (next == null) { // the splash of a later run opens the main screen after 2 s
                shadowOf(Looper.getMainLooper()).idleFor(2100, TimeUnit.MILLISECONDS);
            }
            activity = open(next != null ? next : shadowOf(activity).getNextStartedActivity());
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Activity activity = (Activity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle(2500);
        show(activity, activity instanceof MainActivity ? "main"
                : activity instanceof ComicGuideActivity ? "guide" : "splash");
        return activity;
    }

    /** Runs the main looper while the stand-in server's answers come in. */
    private static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static void show(Activity activity, String step) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println("== " + step + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "") + texts);
        if (decor.getWidth() == 0 || activity.isFinishing()) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap)); // a first frame starts the images' fade-in; the second shows them
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file.getAbsolutePath());
    }

    /** The texts on the screen, in the order of the view tree. */
    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.append("\n   | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
