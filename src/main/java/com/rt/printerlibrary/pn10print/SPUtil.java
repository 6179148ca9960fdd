/*
 * Static helpers over one private preferences file. put and get store and read strings and boxed
 * primitives, choosing the Editor or getter call by the runtime type of the value or default.
 * saveObject and readObject keep a Java-serialized object as an uppercase hex string, converted by
 * bytesToHexString and StringToBytes. put, remove and clear finish through
 * SharedPreferencesCompat.apply, which calls Editor.apply by reflection when it exists and
 * otherwise falls back to commit.
 */
package com.rt.printerlibrary.pn10print;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Every method uses the private preferences file FILE_NAME.
 */
public class SPUtil {
    public SPUtil() {
    }

    /**
     * Types outside the five listed are stored as toString text, so they come back only as a
     * String. A null object fails every instanceof test, and toString then throws
     * NullPointerException.
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        SPUtil.SharedPreferencesCompat.apply(editor);
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The default's type picks the getter, so the caller must pass a default of the stored
        // type. A null default, or one of another type, returns null without reading. Android's
        // getters throw ClassCastException when the stored value has a different type.
        return defaultObject instanceof String ? sp.getString(key, (String) defaultObject) : (defaultObject instanceof Integer ? Integer.valueOf(sp.getInt(key, ((Integer) defaultObject).intValue())) : (defaultObject instanceof Boolean ? Boolean.valueOf(sp.getBoolean(key, ((Boolean) defaultObject).booleanValue())) : (defaultObject instanceof Float ? (Object) Float.valueOf(sp.getFloat(key, ((Float) defaultObject).floatValue())) : (defaultObject instanceof Long ? Long.valueOf(sp.getLong(key, ((Long) defaultObject).longValue())) : null))));
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove(key);
        SPUtil.SharedPreferencesCompat.apply(editor);
    }

    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.clear();
        SPUtil.SharedPreferencesCompat.apply(editor);
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getAll();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is missing, when the stored text is empty, odd in length or not
     * hex, or when deserializing throws one of the caught exceptions, whose stack trace is
     * printed.
     */
    public static Object readObject(String key, Context context) {
        try {
            SharedPreferences sp = getSharedPreferences(context);
            if (sp.contains(key)) {
                String stringBase64 = sp.getString(key, "");
                if (TextUtils.isEmpty(stringBase64)) {
                    return null;
                }

                //将十六进制字符串转换为byte数组
                byte[] base64Bytes = SPUtil.StringToBytes(stringBase64);
                if (base64Bytes == null) {
                    return null;
                }
                //将byte数组转换为ObjectInputStream

                ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);

                ObjectInputStream bis = new ObjectInputStream(bais);
                //返回ObjectInputStream读出的对象
                return bis.readObject();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void saveObject(String key, Object object, Context context) {
        try {
            SharedPreferences sp = getSharedPreferences(context);
            Editor editor = sp.edit();
            //先将序列化结果写到byte缓存中，其实就分配一个内存空间
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            //将对象序列化写入byte缓存；
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(object);
            // Despite the variable name, the text is hex with two uppercase characters per byte,
            // which StringToBytes turns back into the bytes.
            String stringBase64 = bytesToHexString(bos.toByteArray());
            editor.putString(key, stringBase64);
            // This write is synchronous, unlike put, remove and clear, which go through
            // SharedPreferencesCompat.apply.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static byte[] StringToBytes(String src) {
        // Uppercasing and trimming let lowercase hex and surrounding spaces through; a null src
        // throws NullPointerException.
        String tmp = src.toUpperCase().trim();
        if (tmp.length() % 2 != 0) {
            return null;
        }
        byte[] b = new byte[tmp.length() / 2];
        for (int i = 0; i < tmp.length(); ) {
            char c0 = tmp.charAt(i++);
            char c1 = tmp.charAt(i++);
            if (c0 >= '0' && c0 <= '9') {
                // i has already moved past both characters, so i / 2 - 1 is the byte index: the
                // pair at 0 and 1 leaves i at 2 and writes index 0.
                b[i / 2 - 1] = (byte) ((c0 - '0') * 16);
            } else if (c0 >= 'A' && c0 <= 'F') {
                b[i / 2 - 1] = (byte) ((c0 - 'A' + 10) * 16);
            } else {
                return null;
            }

            if (c1 >= '0' && c1 <= '9') {
                // The high nibble may overflow into a negative byte, and the compound add still
                // gives the right bits: "FF" stores (byte) 240, which is -16, then adds 15 to make
                // -1, which is 0xFF.
                b[i / 2 - 1] += c1 - '0';
            } else if (c1 >= 'A' && c1 <= 'F') {
                b[i / 2 - 1] += c1 - 'A' + 10;
            } else {
                return null;
            }
        }
        return b;
    }

    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        if (src.length == 0) {
            return "";
        }
        int lent = src.length;
        StringBuffer buf = new StringBuffer(lent);
        for (int i = 0; i < lent; ++i) {

            // Masking with 0xFF keeps negative bytes in 0 to 255, so -1 gives "ff" rather than
            // "ffffffff". A value of 10 gives "a", which the next step pads to "0A".
            String temp = Integer.toHexString(src[i] & 0xFF);
            if (temp.length() < 2) {
                // append(int) writes the digit 0 as the padding character.
                buf.append(0);
            }
            buf.append(temp.toUpperCase());
        }
        return buf.toString();
    }

    private static class SharedPreferencesCompat {
        /**
         * The apply method is looked up once, when the class is first used. It stays null if
         * Editor has no apply, so every call then falls back to commit.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private SharedPreferencesCompat() {
        }

        private static Method findApplyMethod() {
            Method method = null;

            try {
                method = Editor.class.getMethod("apply");
            } catch (NoSuchMethodException ignored) {
            }

            return method;
        }

        /**
         * Reflection errors are ignored and fall through to commit. A successful invoke returns
         * early, so the edits are never written twice.
         */
        public static void apply(Editor editor) {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }

            editor.commit();
        }
    }

    /**
     * As a compile-time constant, FILE_NAME can be used by the methods above even though it is
     * declared last.
     */
    public static final String FILE_NAME = "share_data";
}
