package quarerio.common;

import android.app.Activity;

import java.util.List;

import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Contact;
import quarerio.model.Session;
import quarerio.service.Back;

/**
 * Adds a TV from the QR code it shows. The code's text is the TV's user id: the p2p session with
 * it makes the TV one of the user's contacts, and the contacts are synced so that the device
 * lists show it. The result is that session, whose other side is the TV.
 */
public class DeviceConnect {

    public static void DeviceCreate(Activity activity, String scanText, final Back.Result<Session> result) {
        final String deviceId = scanText.trim();
        final CurrentUser user = Users.getInstance().getCurrentUser();
        user.getSessions().getSessionByTargetId(deviceId, EnumManage.SessionType.p2p.toString(), new Back.Result<Session>() {
            @Override
            public void onSuccess(final Session session) {
                user.getContacts().getRemote().sync(new Back.Result<List<Contact>>() {
                    @Override
                    public void onSuccess(List<Contact> contacts) {
                        for (Contact device : user.getContacts().getDevices()) {
                            if (deviceId.equals(device.getEntity().getUserId())) {
                                result.onSuccess(session);
                                return;
                            }
                        }
                        result.onError(-1, "不是TV设备");
                    }

                    @Override
                    public void onError(int code, String errorMessage) {
                        result.onError(code, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int code, String errorMessage) {
                result.onError(code, errorMessage);
            }
        });
    }
}
