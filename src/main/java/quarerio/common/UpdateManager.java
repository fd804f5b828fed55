package quarerio.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.galtavio.utils.Json;
import com.pritero.quarerio.BuildConfig;
import com.y2w.uikit.utils.ToastUtil;

import quarerio.base.ClientFactory;
import quarerio.service.Back;

/**
 * The "check for updates" entry: asks the app's server for the version it publishes and, when it
 * is newer than the installed one, offers its download address to the system on 确定.
 */
public class UpdateManager {
    private static UpdateManager updateManager;

    public static synchronized UpdateManager getUpdateManager() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        return updateManager;
    }

    /** showMessage: the user asked, so "up to date" and a failed request are shown too. */
    public void checkAppUpdate(final Context context, final boolean showMessage) {
        ClientFactory.getInstance().getAppVersion(new Back.Result<Json>() {
            @Override
            public void onSuccess(Json version) {
                if (version.getInt("versionCode") <= BuildConfig.VERSION_CODE) {
                    if (showMessage) {
                        ToastUtil.ToastMessage(context, "当前版本 " + BuildConfig.VERSION_NAME + " 已是最新版本");
                    }
                    return;
                }
                final String url = version.getStr("url");
                new AlertDialog.Builder(context).setTitle("发现新版本 " + version.getStr("versionName"))
                        .setMessage("是否下载新版本？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }

            @Override
            public void onError(int code, String errorMessage) {
                if (showMessage) {
                    ToastUtil.ToastMessage(context, "检查更新失败：" + errorMessage);
                }
            }
        });
    }
}
