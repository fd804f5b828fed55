package quarerio.base;

import android.app.Application;

/**
 * The application object; getAppContext hands it to code that has no Context of its own.
 */
public class AppContext extends Application {
    private static AppContext appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    public static AppContext getAppContext() {
        return appContext;
    }
}
