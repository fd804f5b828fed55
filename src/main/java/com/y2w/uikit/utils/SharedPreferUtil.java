/*
 * Keeps a per-target flag in its own preferences file, named "messageFirstSync" plus targetId. The
 * setter stores 1 under the key "targetId", and the getter returns 0 until the setter has run.
 */
package com.y2w.uikit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferUtil {

    public static void setMsgFirstSyncKey(String targetId, Context context){
        SharedPreferences sp = context.getSharedPreferences("messageFirstSync"+ targetId,Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("targetId", 1);
        // commit writes synchronously, so a get that follows in the same process already sees 1.
        edit.commit();
    }

    public static int getMsgFirstSyncKey(String targetId, Context context){
        SharedPreferences sp = context.getSharedPreferences("messageFirstSync"+targetId, Context.MODE_PRIVATE);
        return sp.getInt("targetId", 0);
    }
}
