/*
 * Runs UserApi requests against the server as the member pages do. Signing in loads a profile and
 * edits the nickname, a wrong old password is refused with 400, and another user's info parses. A
 * new register returns an id and a token, a duplicate email gets 409, and a wrong password gets
 * 401. Each failure reaches the callback as an ApiResponse.
 */
package net.nornevo.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.model.userdetails.UserCommon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Member requests as the login, register, profile and user pages send them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserApiTest extends ApiTestSupport {

    @Test
    public void loginFetchesProfileAndEditsIt() throws Exception {
        // The server gives this account id 1.
        UserInfo me = signIn("mika@reader.example", "mika123456");
        assertEquals(1, me.id);
        assertEquals("mika@reader.example", me.email);

        Answer nick = new Answer();
        UserApi.modifyUserInfo(me.id, me.token, "nick_name", "米卡酱", nick);
        assertEquals("米卡酱", UserInfo.fromJson(nick.json()).nickName);

        Answer password = new Answer();
        // error() also asserts that the failure arrived as an ApiResponse rather than a success.
        UserApi.modifyPassword(me.id, me.token, "not-the-old-one", "mika654321", password);
        assertEquals(400, password.error().statusCode);

        Answer other = new Answer();
        UserApi.resolveUserInfo(ComicKongApp.getInstance(), 2, other);
        // Another user's info is read as UserCommon with the app's shared ObjectMapper.
        UserCommon leo = ComicKongApp.getInstance().getObjectMapper().readValue(other.body(), UserCommon.class);
        assertEquals(2, leo.getId());
    }

    @Test
    public void registerAndLoginFailuresReachTheCallback() throws Exception {
        Answer fresh = new Answer();
        UserApi.register("nina@reader.example", "nina123456", fresh);
        JSONObject created = fresh.json();
        assertTrue(created.optInt("id") > 0);
        // A new account comes back with a token already, with no separate login.
        assertFalse(created.optString("token").isEmpty());

        Answer taken = new Answer();
        UserApi.register("leo@reader.example", "leo123456", taken);
        assertEquals(409, taken.error().statusCode);

        Answer wrong = new Answer();
        UserApi.login("leo@reader.example", "wrong-password", wrong);
        UserApi.ApiResponse failed = wrong.error();
        assertEquals(401, failed.statusCode);
        // The response keeps the underlying Volley error, here an AuthFailureError.
        assertTrue(failed.error instanceof AuthFailureError);
    }
}
