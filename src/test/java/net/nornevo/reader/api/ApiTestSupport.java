/*
 * Base class for the API and page tests. It starts one StubServer per test class on a free port,
 * points the app's configuration at it through system properties, and stops it after the class.
 * Answer adapts every callback interface to a single slot, and its readers block the test thread,
 * running the main looper until a callback has stored something. signIn chains the login and
 * user-info requests the way the login page does. openDetails opens a details page, and
 * freshDatabase drops DatabaseHelper's cached database.
 */
package net.nornevo.reader.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.volley.VolleyError;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.account.AccountHelper;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.database.DatabaseHelper;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.utils.AccountUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * Starts the stand-in server in-process and points ApiConfig (api host, S3 endpoint, 易查 address) at it. Volley delivers on the main
 * looper, so an Answer runs that looper until its callback has fired.
 */
public abstract class ApiTestSupport {
    /**
     * Shared by every test in a subclass, so tests in one class see each other's changes on the
     * server.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the server choose a free port; port() reads back the one it chose.
        server = StubServer.start(0);
        System.setProperty("nornevo.api.host", "127.0.0.1");
        System.setProperty("nornevo.api.port", String.valueOf(server.port()));
        System.setProperty("nornevo.s3.endpoint", server.s3BaseUrl());
        System.setProperty("nornevo.yicha.url", server.baseUrl());
        // Runs after all four properties are set, so the configuration is loaded with the server's
        // addresses in place.
        ApiConfig.loadHostConfig();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens a comic's details page by its id, as a list row does. */
    protected static OnlineComic openDetails(MainActivity activity, String comicId) {
        // Only comicId is set; all other fields keep their defaults.
        OnlineComic comic = new OnlineComic();
        comic.comicId = comicId;
        Bundle args = new Bundle();
        args.putSerializable("onlineComic", comic);
        // The comic travels in the Bundle under the key "onlineComic", and NETBOOKINFO's code
        // selects the details page.
        activity.addPage(PageType.NETBOOKINFO.getCode(), args);
        return comic;
    }

    /** The next open creates the database again: DatabaseHelper keeps the open one in statics. */
    public static void freshDatabase() throws Exception {
        // Both fields are static, so set(null, null) clears them. A renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        for (String name : new String[]{"database", "instance"}) {
            Field f = DatabaseHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** One callback for every api family; keeps the first answer. */
    protected static final class Answer implements UserApi.ResultCallback, ComicApi.StringCallback,
            ComicApi.JsonCallback, RecordSyncClient.SyncCallback {
        /**
         * compareAndSet(null, …) keeps only the first answer; a later callback, such as a success
         * after an error, is ignored.
         */
        private final AtomicReference<Object> slot = new AtomicReference<>();

        public Answer() {
        }

        /**
         * A null result is stored as "" because a null slot means that no answer has arrived yet.
         */
        @Override public void onSuccess(String result) { slot.compareAndSet(null, result == null ? "" : result); }
        @Override public void onComplete(UserApi.ApiResponse response) { slot.compareAndSet(null, response); }
        /**
         * Failures are stored as an AssertionError, so body() rethrows them through its Throwable
         * branch. onText routes to this method too.
         */
        @Override public void onError(String message) { slot.compareAndSet(null, new AssertionError("request failed: " + message)); }
        @Override public void onJson(JSONObject json) { slot.compareAndSet(null, json); }
        @Override public void onText(String message) { onError(message); }
        @Override public void onSuccess(JSONObject response) { slot.compareAndSet(null, response); }
        @Override public void onError(VolleyError error) { slot.compareAndSet(null, error); }

        private Object await() {
            // Waits up to 10 s of wall time. Each pass runs the main looper so Volley's delivery
            // can run there, then sleeps 10 ms. An interrupt ends the wait early, and the
            // assertion below then fails.
            long end = System.currentTimeMillis() + 10000;
            while (slot.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            assertNotNull("no answer from the stand-in server", slot.get());
            return slot.get();
        }

        /** The body of a successful answer. */
        public String body() {
            Object o = await();
            if (o instanceof UserApi.ApiResponse) {
                // A stored ApiResponse counts as a failed request here, with its status code and
                // body shown in the message.
                fail("request failed: HTTP " + ((UserApi.ApiResponse) o).statusCode + " " + ((UserApi.ApiResponse) o).body);
            }
            if (o instanceof Throwable) {
                throw new AssertionError("request failed", (Throwable) o);
            }
            // For a stored JSONObject, toString gives its JSON text, so json() and body() can read
            // the same answer.
            return o.toString();
        }

        public JSONObject json() throws Exception {
            Object o = await();
            // A JSONObject answer is returned as it is; anything else goes through body(), so
            // failures still fail the test.
            return o instanceof JSONObject ? (JSONObject) o : new JSONObject(body());
        }

        /** The error a failed UserApi request reported. */
        public UserApi.ApiResponse error() {
            Object o = await();
            // Only an ApiResponse counts as the expected failure; a success or a VolleyError fails
            // here.
            assertTrue("expected a failure, got " + o, o instanceof UserApi.ApiResponse);
            return (UserApi.ApiResponse) o;
        }
    }

    /** Logs in through UserApi and keeps token and user the way the login page does. */
    protected static UserInfo signIn(String email, String password) throws Exception {
        Answer login = new Answer();
        UserApi.login(email, password, login);
        // The login answer supplies both the token and the user id that the info request needs, so
        // the two requests must run in this order.
        JSONObject jo = login.json();
        String token = jo.optString("token");
        AccountUtils.saveToken(token);

        Answer info = new Answer();
        UserApi.getUserInfo(jo.optInt("id"), token, info);
        UserInfo user = UserInfo.fromJson(info.json());
        // The token is kept on the stored user as well as saved on its own.
        user.token = token;
        AccountHelper.saveUserInfo(ComicKongApp.getInstance(), user);
        return user;
    }
}
