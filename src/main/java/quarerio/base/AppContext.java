package quarerio.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.galtavio.imlib.IMClient;

import quarerio.common.UserInfo;
import quarerio.manage.Users;
import quarerio.ui.activity.SplashActivity;

/**
 * The application object; getAppContext hands it to code that has no Context of its own.
 */
public class AppContext extends Application {
    private static AppContext appContext;
    private String currentActivityname = "backstage";

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        IMClient.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivityname = activity.getClass().getName();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                currentActivityname = "backstage";
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static AppContext getAppContext() {
        return appContext;
    }

    /** The activity in front, or "backstage" while none is. */
    public String getCurrentActivityname() {
        return currentActivityname;
    }

    /** Forgets the stored login, disconnects the IM and starts again at the start screen. */
    public void logout() {
        UserInfo.clearPassWord();
        Users.getInstance().getCurrentUser().getImBridges().disConnect();
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
