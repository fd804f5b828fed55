package quarerio.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.y2w.uikit.utils.StringUtil;

import quarerio.manage.CurrentUser;
import quarerio.manage.Users;

/**
 * Keeps the current user's IM connected while the app runs: started after login and by the main
 * screen, it connects the IM of the user logged in.
 */
public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CurrentUser user = Users.getInstance().getCurrentUser();
        if (!StringUtil.isEmpty(user.getEntity().getId())) {
            user.getImBridges().connect();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
