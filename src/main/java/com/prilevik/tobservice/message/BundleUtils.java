/*
 * Packs message JSON objects into a Bundle and reads them back by entity. zipJson serializes
 * objects into the "data" string, and asRequest or asResponse tags the bundle's type. findIn
 * parses "data", matches each element's "name" against the target class's MessageEntity name and
 * turns its "content" object into that class through the annotation's parser. simpleValue reads a
 * single typed "value" entry instead.
 */
package com.prilevik.tobservice.message;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilevik.tobservice.annotation.MessageEntity;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 Bundle data structure:
 "method": method name
 "data": JsonArray.toString(), message chunk stored in a json array item
    [{"name":"entity", "content": "request_content"}]
 "type": 1 -> request; 2 -> response
 */
public final class BundleUtils {

    /**
     * A null bundle gives "", while a bundle without "method" gives null from getString.
     */
    static String method(final Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        return bundle.getString("method");
    }

    static JsonArray data(final Bundle bundle) {
        String dataStr = bundle.getString("data");
        // Any failure, including a missing "data" key or text that isn't a JSON array, is printed
        // and gives null.
        try {
            return JsonParser.parseString(dataStr).getAsJsonArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the "value" key with the getter that matches the target type, boxed or primitive; an
     * unlisted type returns null, and a missing key gives the Bundle getter's default such as 0 or
     * false.
     */
    public static <T> Object simpleValue(final Bundle data, Class<T> targetType) {
        if (targetType == Integer.class || targetType == int.class) {
            return data.getInt("value");
        }
        if (targetType == String.class) {
            return data.getString("value");
        }
        if (targetType == Boolean.class || targetType == boolean.class) {
            return data.getBoolean("value");
        }
        if (targetType == Float.class || targetType == float.class || targetType == double.class) {
            return data.getFloat("value");
        }
        if (targetType == Long.class || targetType == long.class) {
            return data.getLong("value");
        }
        return null;
    }

    /**
     * Zip a group of json into one bundle
     * @param targetList json list
     * @return bundle
     */
    public static Bundle zipJson(final JsonObject... targetList) {
        // A null argument array yields a bundle without "data", which findIn answers with null.
        if (targetList == null) {
            return new Bundle();
        }
        JsonArray jsonArray = new JsonArray();
        // Objects keep their argument order; no arguments gives "[]".
        Arrays.stream(targetList).forEach(jsonArray::add);
        Bundle bundle = new Bundle();
        bundle.putString("data", jsonArray.toString());
        return bundle;

    }

    public static Bundle asRequest(Bundle bundle) {
        // Type 1 marks a request and 2 a response; both helpers change and return the same bundle,
        // so they chain after zipJson.
        bundle.putInt("type", 1);
        return bundle;
    }

    public static Bundle asResponse(Bundle bundle) {
        bundle.putInt("type", 2);
        return bundle;
    }

    /**
     * Name of the first MessageEntity annotation on the class, or "" when it has none.
     */
    public static String entityName(Class<?> clazz) {
        return Arrays.stream(clazz.getAnnotations())
                .filter(anno -> anno instanceof MessageEntity)
                .map(anno -> (MessageEntity) anno)
                .map(MessageEntity::name)
                .findFirst()
                .orElse("");
    }

    /**
     * Creates a new parser on each call by reflection, so the parser class needs an accessible
     * no-argument constructor; reflection failures become RuntimeException, and a class without
     * the annotation returns null.
     */
    public static <T> IParser<?> parser(Class<T> clazz) {
        Optional<? extends Class<?>> parserClass = Arrays.stream(clazz.getAnnotations())
                .filter(anno -> anno instanceof MessageEntity)
                .map(anno -> (MessageEntity) anno)
                .map(MessageEntity::parser)
                .findFirst();
        try {
            if (parserClass.isPresent()) {
                return (IParser<?>) parserClass.get().newInstance();
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    public static <T> T findIn(final Bundle bundle, Class<T> clazz) {
        JsonArray array = data(bundle);
        if (array == null) {
            return null;
        }

        String name = entityName(clazz);
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        // Holder needed because the lambda below can't assign a local variable.
        AtomicReference<T> retValue = new AtomicReference<>(null);
        // Every element is checked, so if several share the entity name the last one that parses
        // wins.
        array.forEach(jsonElement -> {
            if (jsonElement instanceof JsonObject) {
                JsonObject jsonObject = (JsonObject)jsonElement;
                if (jsonObject.has("name")) {
                    String entityKey = jsonObject.get("name").getAsString();
                    if (name.equals(entityKey)) {
                        // find target message json content
                        JsonObject content = jsonObject.get("content").getAsJsonObject();
                        if (content != null) {
                            IParser<?> parser = parser(clazz);
                            if (parser != null) {
                                JsonMessage target = parser.parseContent(content);
                                if (target != null) {
                                    // cast throws ClassCastException if the parser returns a
                                    // different JsonMessage type.
                                    retValue.set(clazz.cast(target));
                                }
                            }
                        }
                    }
                }
            }
        });
        // Null when nothing matched, no parser exists, or every match parsed to null.
        if (retValue.get() != null) {
            return retValue.get();
        }
        return null;
    }
}
