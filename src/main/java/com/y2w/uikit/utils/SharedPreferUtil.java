package com.y2w.uikit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferUtil {

    public static void setMsgFirstSyncKey(String targetId, Context context){
        SharedPreferences sp = context.getSharedPreferences("messageFirstSync"+ targetId,0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("targetId", 1);
        edit.commit();
    }

    public static int getMsgFirstSyncKey(String targetId, Context context){
        SharedPreferences sp = context.getSharedPreferences("messageFirstSync"+targetId, 0);
        return sp.getInt("targetId", 0);
    }
}
