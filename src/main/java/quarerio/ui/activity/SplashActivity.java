package quarerio.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;

import quarerio.common.UserInfo;
import quarerio.manage.Users;

/**
 * The launcher. With a stored login it makes that user current and opens the main screen, and on
 * top of it the screen its "skipActivity" extra names; without one it opens the login screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StringUtil.isEmpty(UserInfo.getAccount()) || StringUtil.isEmpty(UserInfo.getPassWord())) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            Users.getInstance().getCurrentUser().initCurrentUser();
            Users.getInstance().createCurrentUser(UserInfo.getCurrentInfo());
            Intent main = new Intent(this, MainActivity.class);
            Intent skip = skipIntent(getIntent().getStringExtra("skipActivity"));
            if (skip == null) {
                startActivity(main);
            } else {
                startActivities(new Intent[]{main, skip});
            }
        }
        finish();
    }

    /**
     * {"activity":"ChatActivity","result":{...}}: the screen of that name in this package, each
     * value of "result" an extra of the same name (a list as a string list).
     */
    private Intent skipIntent(String skipActivity) {
        if (StringUtil.isEmpty(skipActivity)) {
            return null;
        }
        JSONObject json = JSON.parseObject(skipActivity);
        Intent intent = new Intent();
        intent.setClassName(this, SplashActivity.class.getPackage().getName() + "." + json.getString("activity"));
        JSONObject result = json.getJSONObject("result");
        if (result != null) {
            for (String key : result.keySet()) {
                Object value = result.get(key);
                if (value instanceof JSONArray) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (Object item : (JSONArray) value) {
                        list.add(String.valueOf(item));
                    }
                    intent.putStringArrayListExtra(key, list);
                } else if (value != null) {
                    intent.putExtra(key, value.toString());
                }
            }
        }
        return intent;
    }
}
