/*
 * Reads the asset vr_res.json once into a static Gson object and answers lookups of its top-level
 * properties as JSON text. loadRes has to run first: until it succeeds, every lookup gives null.
 */
package com.brilerel.aosoperation;

import android.app.Activity;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The app's VR resources: the JSON asset vr_res.json, read once by loadRes.
 */
public class VRResUtils {
    /**
     * Set only after a successful parse; it stays false when the asset cannot be read, and no code
     * here sets it back.
     */
    public static boolean inited = false;
    private static JsonObject res;

    public static void loadRes(Activity activity) {
        try (Reader reader = new InputStreamReader(activity.getAssets().open("vr_res.json"), StandardCharsets.UTF_8)) {
            // Only IOException is caught; when reading fails, the error is logged and res keeps
            // its earlier value.
            res = JsonParser.parseReader(reader).getAsJsonObject();
            inited = true;
        } catch (IOException e) {
            Log.e("VRResUtils", "loadRes: " + e);
        }
    }

    /**
     * The named top-level property as JSON text: type 0 for an object, 1 for an array. A missing
     * property, or one of the other kind, gives null.
     */
    public static String getObjectArray(String propertyName, int type) {
        JsonElement value = res == null ? null : res.get(propertyName);
        // && binds tighter than ||, so each type is paired with its own kind; for example "hands"
        // holds an array, so asking for it with type 0 gives null.
        if (type == 0 && value instanceof JsonObject || type == 1 && value instanceof JsonArray) {
            return value.toString();
        }
        return null;
    }
}
