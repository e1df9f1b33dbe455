/*
 * Reads and writes the default shared preferences, each key taken from a string resource. Strings,
 * booleans and ints are stored directly. Serializable objects go through Java serialization and
 * then Base64 into a string. putObject and getObject must use the same key, and getObject gives
 * null when the stored bytes no longer deserialize.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 以字符串资源为键的本地存储；对象(如当前宝贝)序列化后以 Base64 保存。
 */
public class PreferenceUtil {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, int res, String def) {
        // The key is resolved from the resource on each call, so changing the resource text leaves
        // saved values under the old key.
        return prefs(context).getString(context.getString(res), def);
    }

    public static void putString(Context context, int res, String value) {
        // apply writes in the background; the next get already sees the new value.
        prefs(context).edit().putString(context.getString(res), value).apply();
    }

    public static boolean getBoolean(Context context, int res, boolean def) {
        return prefs(context).getBoolean(context.getString(res), def);
    }

    public static void putBoolean(Context context, int res, boolean value) {
        prefs(context).edit().putBoolean(context.getString(res), value).apply();
    }

    public static int getInt(Context context, int res, int def) {
        // Reading a key that was stored as another type throws ClassCastException.
        return prefs(context).getInt(context.getString(res), def);
    }

    public static void putInt(Context context, int res, int value) {
        prefs(context).edit().putInt(context.getString(res), value).apply();
    }

    /**
     * 没有保存或读不出时为 null
     */
    public static Object getObject(Context context, int res) {
        String value = prefs(context).getString(context.getString(res), null);
        if (value == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 传 null 即删除
     */
    public static void putObject(Context context, int res, Serializable value) {
        String key = context.getString(res);
        if (value == null) {
            prefs(context).edit().remove(key).apply();
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream before the bytes are read below, so the written
        // object is complete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure nothing is written and any earlier value stays.
            return;
        }
        prefs(context).edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
    }
}
