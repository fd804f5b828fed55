/*
 * Wraps an org.json value (a JSONObject, a JSONArray, a leaf value or null) so that lookups and
 * conversions never throw, except in getObj and toJSONObject. Failures become null or a default:
 * 0, "", false or an empty list. get steps one level into an object or array. The getStr, getInt,
 * getBool and getList helpers combine get with a conversion.
 */
package com.galtavio.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 操作简化
 *
 */
public class Json {

    // 根据JSON字符串生成
    public Json(String str) {
        try {
            // A null or unparsable string leaves _jobj null; every later lookup on this wrapper
            // then returns null or a default.
            _jobj = new JSONObject(str);
        } catch (Exception e) {
            _jobj = null;
        }
    }

    // 根据一个指定的值生成
    public Json(Object obj) {
        _jobj = obj;
    }

    // 根据key定位
    public Json get(Object key) {
        // Returns null for an empty wrapper or a leaf. A failed lookup (missing key, bad index)
        // instead returns a wrapper around null, because new Json(null) picks the String
        // constructor. Both cases convert to the same defaults.
        if (_jobj == null) {
            return null;
        }
        try {
            if (_jobj instanceof JSONArray) {
                int index;
                if (key instanceof Integer) {
                    index = ((Integer) key).intValue();
                } else {
                    // String keys on an array are read as indexes, so "2" means index 2; a
                    // non-numeric key throws and lands in the catch.
                    index = Integer.parseInt((String) key);
                }
                return new Json(((JSONArray) _jobj).get(index));
            }
            String name;
            if (key instanceof String) {
                name = (String) key;
            } else {
                // Non-string keys are looked up by their text, so get(3) on an object reads the
                // key "3".
                name = key.toString();
            }
            if (_jobj instanceof JSONObject) {
                return new Json(((JSONObject) _jobj).get(name));
            } else {
                return null;
            }
        } catch (Exception e) {
            return new Json(null);
        }
    }

    // 转换成int
    public int toInt() {
        int v = 0;
        if (_jobj != null) {
            if (_jobj instanceof Integer) {
                v = ((Integer) _jobj).intValue();
            } else {
                try {
                    // Parses the text form, so a Long that fits in an int, or the string "42",
                    // converts; "4.5" fails and leaves 0.
                    v = Integer.parseInt(_jobj.toString());
                } catch (Exception e) {
                }
            }
        }
        return v;
    }

    // 转换成long
    public long toLong() {
        long v = 0;
        if (_jobj != null) {
            if (_jobj instanceof Long) {
                v = ((Long) _jobj).longValue();
            } else {
                try {
                    // Same fallback as toInt: an Integer or a numeric string parses, and anything
                    // else leaves 0.
                    v = Long.parseLong(_jobj.toString());
                } catch (Exception e) {
                }
            }
        }
        return v;
    }

    // 转换成double
    public double toDouble() {
        double v = 0;
        if (_jobj != null) {
            if (_jobj instanceof Double) {
                v = ((Double) _jobj).doubleValue();
            } else {
                try {
                    v = Double.parseDouble(_jobj.toString());
                } catch (Exception e) {
                }
            }
        }
        return v;
    }

    // 转换成字符串输出
    public String toStr() {
        String v;
        if (_jobj == null) {
            v = "";
        } else {
            v = _jobj.toString();
            // JSONObject.NULL prints as "null", so a JSON null reads as an empty string.
            if ("null".equals(v)) {
                v = "";
            }
        }
        return v;
    }

    // 转换成bool值
    public boolean toBool() {
        boolean v = false;
        if (_jobj != null) {
            if (_jobj instanceof Boolean) {
                // Only a real Boolean counts; the string "true" gives false.
                v = ((Boolean) _jobj).booleanValue();
            }
        }
        return v;
    }

    // 直接返回对象
    public Object getObj(String key) throws JSONException {
        // Throws JSONException when the key is missing, and returns null when the wrapped value is
        // not an object.
        Object v = null;
        if (_jobj instanceof JSONObject) {
            v = ((JSONObject) _jobj).get(key);
        }
        return v;
    }

    // 直接获取字符串
    public String getStr(String key) {
        Json c = get(key);
        return c == null ? "" : c.toStr();
    }

    // 直接获取int
    public int getInt(String key) {
        Json c = get(key);
        return c == null ? 0 : c.toInt();
    }

    // 直接获取bool
    public boolean getBool(String key) {
        Json c = get(key);
        return c == null ? false : c.toBool();
    }

    // 返回jsonobject
    public JSONObject toJSONObject() {
        // The cast throws ClassCastException when the wrapper holds an array or a leaf.
        return _jobj == null ? null : (JSONObject) _jobj;
    }

    // 返回json列表
    public List<Json> toList() {
        List<Json> list = new ArrayList<Json>();
        if (_jobj instanceof JSONArray) {
            JSONArray arr = (JSONArray) _jobj;
            for (int i = 0; i < arr.length(); i++) {
                Json j = get(i);
                // For an index inside the array, get returns a wrapper, never null, so this guard
                // does not stop the loop early.
                if (j == null) break;
                list.add(j);
            }
        }

        return list;
    }

    public List<Json> getList(String key) {
        Json c = get(key);
        return c == null ? new ArrayList<Json>() : c.toList();
    }


    @Override
    public String toString() {
        String v = "";
        try {
            // A null _jobj throws here, and the catch turns that into "".
            v = _jobj.toString();
        } catch (Exception ex) {
        }
        return v;
    }

    /**
     * The wrapped value: a JSONObject, a JSONArray, a leaf such as a String or a number,
     * JSONObject.NULL, or null.
     */
    private Object _jobj;

}
