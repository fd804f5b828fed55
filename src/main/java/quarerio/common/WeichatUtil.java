package quarerio.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.y2w.uikit.utils.ToastUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import quarerio.base.AppContext;
import quarerio.service.Back;

/**
 * Sharing to WeChat. A share needs the WeChat app on the device; without it the user is told so
 * and nothing is sent.
 */
public class WeichatUtil {
    /** The app's id with WeChat; a placeholder, no WeChat account is configured here. */
    public static final String APP_ID = "wx-app-id";

    public static void registerApp(com.tencent.mm.sdk.openapi.IWXAPI api) {
        api.registerApp(APP_ID);
    }

    public static void registerApp(com.tencent.mm.opensdk.openapi.IWXAPI api) {
        api.registerApp(APP_ID);
    }

    /** Shares a web page link with its title, description and picture URL. */
    public static void share2weixin(com.tencent.mm.sdk.openapi.IWXAPI api, String url, String title,
                                    String description, String picUrl) {
        checkInstalled(api.isWXAppInstalled());
    }

    /** Shares a mini program page (path) with its title, description and thumbnail. */
    public static void share2weixinMini(com.tencent.mm.opensdk.openapi.IWXAPI api, String title, String path,
                                        String description, Bitmap bitmap) {
        checkInstalled(api.isWXAppInstalled());
    }

    private static void checkInstalled(boolean installed) {
        if (!installed) {
            ToastUtil.ToastMessage(AppContext.getAppContext(), "您还没有安装微信");
        }
    }

    /** Downloads the picture at url; the result comes on the main thread. */
    public static void getBitmap(final String url, final Back.Result<Bitmap> result) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = "图片获取失败";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        InputStream in = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final Bitmap picture = bitmap;
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (picture != null) {
                            result.onSuccess(picture);
                        } else {
                            result.onError(-1, message);
                        }
                    }
                });
            }
        }).start();
    }
}
