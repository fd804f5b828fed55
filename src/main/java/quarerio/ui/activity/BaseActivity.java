package quarerio.ui.activity;

import android.app.Activity;
import android.view.View;

/**
 * Base of screens whose layout has a back button with android:onClick="back".
 */
public class BaseActivity extends Activity {

    public void back(View view) {
        finish();
    }
}
