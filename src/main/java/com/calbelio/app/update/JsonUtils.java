/*
 * Converts objects to JSON and back through one shared Gson instance, returning an empty string or
 * null instead of throwing when input is null or conversion fails. The static initializer builds
 * that instance once: it writes nulls, uses a fixed date pattern, skips HTML escaping and sends
 * every String through StringAdapter.
 */
package com.calbelio.app.update;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonUtils {

    private static final Gson gson;

    static {
        gson = new GsonBuilder()
                .serializeNulls()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .disableHtmlEscaping()
                .registerTypeAdapter(String.class, new StringAdapter())
                .create();
    }


    public static String toJson(Object src) {
        if (src == null) {
            // Null input and a Gson failure both give "", so callers cannot tell an error apart
            // from empty output.
            return "";
        }
        try {
            return gson.toJson(src);
        } catch (Exception e) {
            return "";
        }
    }


    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (classOfT == null || TextUtils.isEmpty(json)) {
            // Returns null for a null class, empty text or malformed JSON, as well as for any
            // other exception Gson throws.
            return null;
        }
        try {
            return gson.fromJson(json, classOfT);
        } catch (Exception e) {
            return null;
        }
    }

    static class StringAdapter implements JsonSerializer<String>, JsonDeserializer<String> {
        @Override
        public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reads any JSON primitive as text, so the number 5 becomes "5". An object or array
            // makes getAsJsonPrimitive throw, and fromJson turns that into null.
            return json.getAsJsonPrimitive().getAsString();
        }

        @Override
        public JsonElement serialize(String src, Type typeOfSrc, JsonSerializationContext context) {
            // The literal text "null" is written as "", so reading it back gives an empty string.
            return src == null || src.equals("null") ? new JsonPrimitive("") : new JsonPrimitive(src);
        }
    }
}
