package quarerio.common;

import android.content.Context;

import com.pritero.quarerio.BuildConfig;
import com.y2w.uikit.utils.ToastUtil;

/**
 * The "check for updates" entry. The app's server publishes no app versions, so there is never a
 * newer build to offer: asked by the user, it shows the installed version.
 */
public class UpdateManager {
    private static UpdateManager updateManager;

    public static synchronized UpdateManager getUpdateManager() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        return updateManager;
    }

    /** showMessage: the user asked, so the result is shown even when there is nothing new. */
    public void checkAppUpdate(Context context, boolean showMessage) {
        if (showMessage) {
            ToastUtil.ToastMessage(context, "当前版本 " + BuildConfig.VERSION_NAME + "，没有可用的更新信息");
        }
    }
}
