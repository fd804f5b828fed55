package quarerio;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import quarerio.base.AppData;
import quarerio.db.DaoManager;
import quarerio.manage.CurrentUser;
import quarerio.manage.Users;
import quarerio.service.Back;
import stubserver.StubServer;

/**
 * Base of the tests that run against the stub server: starts it once per run, gives each test a
 * fresh local store, and waits for the app's callbacks while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    private static int accounts;
    protected StubServer server;

    /**
     * Also opens the local store first: a screen's background thread and its main thread would
     * otherwise open it at once, taking the database helper twice, and the next tests would keep it.
     */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        DaoManager.getInstance(RuntimeEnvironment.getApplication());
        // installed: the manifest targets SDK 22, so what it asks for is granted at install
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    // each test has a fresh database, so the process-wide DaoManager is dropped after it
    @After
    public void dropDaoManager() throws Exception {
        Field manager = DaoManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            OpenHelperManager.releaseHelper();
            manager.set(null, null);
        }
    }

    /** What a call reports, once it has. */
    public static class Got<T> extends Back.Result<T> {
        public volatile boolean done;
        public T value;
        public int code;
        public String error;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int code, String errorMessage) {
            this.code = code;
            error = errorMessage;
            done = true;
        }

        public Back.Callback callback() {
            return new Back.Callback() {
                @Override
                public void onSuccess() {
                    Got.this.onSuccess(null);
                }

                @Override
                public void onError(int code, String errorMessage) {
                    Got.this.onError(code, errorMessage);
                }
            };
        }

        /** Waits for the call, running what the app posts to the main thread. */
        public Got<T> await() {
            long end = System.currentTimeMillis() + 15000;
            while (!done) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    fail("no answer");
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        public T ok() {
            await();
            assertNull(error, error);
            return value;
        }

        public int failed() {
            await();
            assertTrue("expected a failure", error != null || code != 0);
            return code;
        }
    }

    /** A new account, registered with the code the server issued, and logged in as current user. */
    protected CurrentUser newUser(String name) {
        String phone = "1380000" + String.format("%04d", ++accounts) + name.length();
        Got<Object> sms = new Got<>();
        Users.getInstance().getRemote().sendPhone(phone, sms.callback());
        sms.ok();
        Got<Object> reg = new Got<>();
        Users.getInstance().getRemote().register(phone, "secret1", name, server.state().smsCode(phone), reg.callback());
        reg.ok();
        return login(phone);
    }

    /** A blank PNG of that size, as the server would hold an uploaded picture. */
    protected static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Has the stub server answer requests under pathPrefix with the error {"code":code,"message":message}. */
    protected void refuse(String pathPrefix, int code, String message) {
        server.route(pathPrefix, ex -> {
            byte[] body = ("{\"code\":" + code + ",\"message\":\"" + message + "\"}").getBytes("UTF-8");
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    protected CurrentUser login(String account) {
        Got<CurrentUser> in = new Got<>();
        Users.getInstance().getRemote().login(account, "secret1", in);
        return in.ok();
    }

    /** Runs what the app posts to the main thread while its background calls answer. */
    protected static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Opens the screen as the app would start it with this intent, and lets it load. */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next activity the app started, or null. */
    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // each test is a new run of the app: what its screens share (AppData) starts again
    @After
    public void dropAppData() throws Exception {
        Field instance = AppData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The first web view under v, or null. */
    protected static WebView findWeb(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView web = findWeb(((ViewGroup) v).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }
}
