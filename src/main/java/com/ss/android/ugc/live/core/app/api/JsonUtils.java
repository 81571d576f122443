/*
 * Binds JSON to objects by reflection. read creates an instance through the type's no-argument
 * constructor, then walks the class and its superclasses up to Object, filling each non-static,
 * non-transient field from the matching key. Primitives and strings are read directly, List fields
 * go through readList, and any other field whose key holds an object is read recursively. Missing
 * or null keys leave the constructor's value, and any mismatch throws, which the public fromJson
 * methods turn into null.
 */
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
        // Any visibility works because of setAccessible. A class without a no-argument constructor
        // throws NoSuchMethodException, so fromJson returns null.
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T result = constructor.newInstance();
        // Fields of every superclass are filled too, each looked up by its own name.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                String key = field.getName();
                if (!json.has(key)) {
                    // camelCase to snake_case, tried only when the exact name is absent. avatarUrl
                    // becomes avatar_url, and userIDs becomes user_i_ds.
                    key = key.replaceAll("([A-Z])", "_$1").toLowerCase(java.util.Locale.US);
                }
                // Absent keys and JSON null are skipped, so the field keeps its default.
                if (!json.has(key) || json.isNull(key)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> fieldType = field.getType();
                if (fieldType == long.class) {
                    // The org.json getters coerce numeric strings and truncate doubles, but throw
                    // on anything else. That aborts the whole read, not just this field.
                    field.setLong(result, json.getLong(key));
                } else if (fieldType == int.class) {
                    field.setInt(result, json.getInt(key));
                } else if (fieldType == boolean.class) {
                    field.setBoolean(result, json.getBoolean(key));
                } else if (fieldType == double.class) {
                    field.setDouble(result, json.getDouble(key));
                } else if (fieldType == String.class) {
                    // getString turns non-string values into text; for example, 12 becomes "12".
                    field.set(result, json.getString(key));
                } else if (fieldType == java.util.List.class && json.optJSONArray(key) != null) {
                    field.set(result, readList(json.getJSONArray(key), field.getGenericType()));
                } else if (json.optJSONObject(key) != null) {
                    field.set(result, read(json.getJSONObject(key), fieldType));
                }
            }
        }
        return result;
    }

    /** A JSON array as a list of the field's element type (strings, numbers or objects). */
    public static java.util.List<Object> readList(org.json.JSONArray array, java.lang.reflect.Type listType)
            throws JSONException, ReflectiveOperationException {
        // The element type comes from the field's generic argument. A raw List, a wildcard or a
        // type variable leaves Object, and the elements stay as org.json values.
        Class<?> element = Object.class;
        if (listType instanceof java.lang.reflect.ParameterizedType) {
            java.lang.reflect.Type arg = ((java.lang.reflect.ParameterizedType) listType).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                element = (Class<?>) arg;
            }
        }
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Objects become instances of the element type. For a String element, non-object items
            // go through getString. Everything else is added as org.json returns it, so a
            // List<Long> field can hold Integer values.
            list.add(item != null && element != Object.class ? read(item, element)
                    : element == String.class ? array.getString(i) : array.get(i));
        }
        return list;
    }

    /** The JSON object as an object of the given class, or null when it can't be read. */
    public static <T> T fromJson(JSONObject json, Class<T> type) {
        try {
            // A null object gives null instead of throwing.
            return json == null ? null : read(json, type);
        } catch (JSONException | ReflectiveOperationException e) {
            return null;
        }
    }
}
