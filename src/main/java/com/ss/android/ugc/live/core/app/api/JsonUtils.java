package com.ss.android.ugc.live.core.app.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Reads the live API's JSON objects into model classes, field by field (a field named fooBar reads "fooBar" or "foo_bar"). */
public class JsonUtils {

    /** The object of the given class the JSON describes, or null when the JSON or the class can't be read. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return read(new JSONObject(json), type);
        } catch (JSONException | ReflectiveOperationException e) {
            return null;
        }
    }

    private static <T> T read(JSONObject json, Class<T> type) throws JSONException, ReflectiveOperationException {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T result = constructor.newInstance();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                String key = field.getName();
                if (!json.has(key)) {
                    key = key.replaceAll("([A-Z])", "_$1").toLowerCase(java.util.Locale.US);
                }
                if (!json.has(key) || json.isNull(key)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                if (fieldType == long.class) {
                    field.setLong(result, json.getLong(key));
                } else if (fieldType == int.class) {
                    field.setInt(result, json.getInt(key));
                } else if (fieldType == boolean.class) {
                    field.setBoolean(result, json.getBoolean(key));
                } else if (fieldType == double.class) {
                    field.setDouble(result, json.getDouble(key));
                } else if (fieldType == String.class) {
                    field.set(result, json.getString(key));
                } else if (json.optJSONObject(key) != null) {
                    field.set(result, read(json.getJSONObject(key), fieldType));
                }
            }
        }
        return result;
    }
}
