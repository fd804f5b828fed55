/*
 * Holds an Activity and a Session in two final fields so the pair can be passed around as one
 * value.
 */
package quarerio.model.sission;

import android.app.Activity;

import quarerio.model.Session;

public class Container {

    public final Activity activity;

    public final Session session;

    public Container(Activity activity, Session session) {
        this.activity = activity;
        this.session = session;
    }
}
