/*
 * Copying and conversion helpers for org.json values. The two cloneDeeply overloads call each
 * other recursively, so every nested JSONArray or JSONObject in the copy is a new instance, while
 * leaf values are put into the copy as they are. The toMap overloads turn one object level into a
 * HashMap and return null after logging on any failure. getStringIfNotNull reads a key and treats
 * missing and JSON null alike.
 */
package io.repro.android.util;

import io.repro.android.Assert;
import io.repro.android.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static JSONArray cloneDeeply(JSONArray array) {
        JSONArray newArray = new JSONArray();

        for (int i = 0; i < array.length(); ++i) {
            Object item = array.opt(i);

            // Containers are recursed into so the copy shares no mutable structure with the input.
            if (item instanceof JSONArray) {
                newArray.put(cloneDeeply((JSONArray) item));
            } else if (item instanceof JSONObject) {
                newArray.put(cloneDeeply((JSONObject) item));
            } else {
                newArray.put(item);
            }
        }

        return newArray;
    }

    public static JSONObject cloneDeeply(JSONObject object) {
        JSONObject newObject = new JSONObject();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object item = object.opt(key);

            // nested containers are copied as well
            if (item instanceof JSONArray) {
                item = cloneDeeply((JSONArray) item);
            } else if (item instanceof JSONObject) {
                item = cloneDeeply((JSONObject) item);
            }

            try {
                newObject.put(key, item);
            }catch (JSONException e) {
                // put can throw, for example on a non-finite number; this key is then not copied.
                Assert.assertFailed("invalid JSONObject item key=" + key + ", value=" + item);
            }
        }

        return newObject;
    }

    public static Map<String, Object> toMap(String jsonString) {
        try {
            // Malformed JSON text lands in the catch and yields null.
            return toMap(new JSONObject(jsonString));
        } catch (Exception e) {
            Log.e("Failed to convert JSON String to Map: '" + jsonString + "'", e);
            return null;
        }
    }

    /**
     * The copy is shallow: nested objects and arrays stay as JSONObject and JSONArray values
     * rather than becoming maps or lists.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
            return map;
        } catch (Exception e) {
            Log.e("Failed to convert JSON Object to Map: '" + json.toString() + "'", e);
            return null;
        }
    }

    public static String getStringIfNotNull(JSONObject object, String key) {
        if (object.isNull(key)) {
            return null;
        }
        // Missing keys and JSON null both give null; other values come back as text, so the number
        // 5 becomes "5".
        return object.optString(key, null);
    }
}
