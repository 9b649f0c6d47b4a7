/*
 * Checks BundleUtils. It packs JSON entities of the form {name, content} into a Bundle and finds
 * one by the name in a class's MessageEntity annotation, then parses the entity's content with
 * that annotation's parser. The tests also cover the request and response type codes and the null
 * and empty cases of method, data and simpleValue.
 */
package com.prilevik.tobservice.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilevik.tobservice.annotation.MessageEntity;
import com.prilevik.tobservice.interfaces.IParser;
import com.prilevik.tobservice.interfaces.JsonMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleUtilsTest {
    /**
     * This annotation ties entities named volume to this class, and to the Parser that findIn uses
     * to build it.
     */
    @MessageEntity(name = "volume", parser = Volume.Parser.class)
    public static class Volume implements JsonMessage {
        int level;

        public static class Parser implements IParser<Volume> {
            @Override
            public Volume parseContent(JsonObject content) {
                Volume volume = new Volume();
                volume.level = content.get("level").getAsInt();
                return volume;
            }
        }
    }

    private static JsonObject entity(String name, String content) {
        JsonObject entity = new JsonObject();
        entity.addProperty("name", name);
        entity.add("content", JsonParser.parseString(content));
        return entity;
    }

    @Test
    public void packedEntityIsFound() {
        // Only the volume entity matches Volume's annotation, so the brightness entity is skipped.
        // asRequest sets type 1 and asResponse sets type 2.
        Bundle bundle = BundleUtils.asRequest(BundleUtils.zipJson(entity("brightness", "{\"level\":2}"), entity("volume", "{\"level\":9}")));
        assertEquals(1, bundle.getInt("type"));
        assertEquals(9, BundleUtils.findIn(bundle, Volume.class).level);
        assertEquals(2, BundleUtils.asResponse(bundle).getInt("type"));
    }

    @Test
    public void lastMatchingItemWinsAndUnannotatedClassGivesNull() {
        // With two volume entities, findIn returns the later one, level 5.
        Bundle bundle = BundleUtils.zipJson(entity("volume", "{\"level\":1}"), entity("volume", "{\"level\":5}"));
        assertEquals(5, BundleUtils.findIn(bundle, Volume.class).level);
        // String has no MessageEntity annotation, so nothing can match it. zipJson given a null
        // array still gives a bundle that findIn can search, returning null.
        assertNull(BundleUtils.findIn(bundle, String.class));
        assertNull(BundleUtils.findIn(BundleUtils.zipJson((JsonObject[]) null), Volume.class));
    }

    @Test
    public void methodDataAndSimpleValueRules() {
        // A null bundle gives an empty string, while a bundle with no method key gives null.
        assertEquals("", BundleUtils.method(null));
        assertNull(BundleUtils.method(new Bundle()));
        Bundle bundle = new Bundle();
        bundle.putString("method", "setVolume");
        assertEquals("setVolume", BundleUtils.method(bundle));
        // data must hold a JSON array: an object gives null, while zipJson with no entities gives
        // an empty one.
        bundle.putString("data", "{\"not\":\"an array\"}");
        assertNull(BundleUtils.data(bundle));
        assertEquals(0, BundleUtils.data(BundleUtils.zipJson()).size());

        Bundle value = new Bundle();
        value.putFloat("value", 0.5f);
        // The stored float 0.5 comes back as 0.5 when asked as double and as 0 when asked as int,
        // while Short gives null.
        assertEquals(0.5f, BundleUtils.simpleValue(value, double.class));
        assertEquals(0, BundleUtils.simpleValue(value, int.class));
        assertNull(BundleUtils.simpleValue(value, Short.class));
        // A string put under the same key replaces the float and comes back unchanged.
        value.putString("value", "on");
        assertEquals("on", BundleUtils.simpleValue(value, String.class));
    }
}
