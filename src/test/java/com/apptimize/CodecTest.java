/*
 * Each test builds its inputs by hand and checks one codec helper directly, with no state shared
 * between tests; Robolectric supplies the Android classes the helpers may touch.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checksums, JSON conversion and the ring buffer work; gzip, hashing and encryption stop at their hidden
 * charset and algorithm names.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void checksumsOfEqualMapsAgreeInAnyOrder() {
        // LinkedHashMap fixes insertion order, so the two maps differ in key order, list order and
        // number type (1L against 1.0), yet they must checksum alike.
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("a", 1L);
        first.put("b", Arrays.asList("x", "y"));
        first.put("c", null);
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("c", null);
        second.put("b", Arrays.asList("y", "x"));
        second.put("a", 1.0);
        assertEquals(CodecUtil.checksumMap(first), CodecUtil.checksumMap(second));
        assertEquals(CodecUtil.checksumObject(first), CodecUtil.checksumObject(second));
        // Changing a value must change the checksum, so the sum is not blind to values.
        second.put("a", 2L);
        assertNotEquals(CodecUtil.checksumMap(first), CodecUtil.checksumMap(second));
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        JSONObject json = new JSONObject("{\"n\":1,\"d\":2.5,\"s\":\"t\",\"b\":true,"
                + "\"list\":[1,{\"k\":\"v\"}],\"map\":{\"inner\":[]}}");
        Map<Object, Object> map = JsonUtils.toMap(json);
        // Integral JSON numbers come back as Long, and nested objects and arrays become Maps and
        // Lists.
        assertEquals(1L, map.get("n"));
        assertEquals(Arrays.asList(1L, Collections.singletonMap("k", "v")), map.get("list"));
        JSONObject back = JsonUtils.toJsonObject(map);
        assertEquals(map, JsonUtils.toMap(back));
        assertTrue(JsonUtils.jsonEquals(json, back));
        // 1 and 1.0 compare equal here, matching the number leniency of the checksum test.
        assertTrue(JsonUtils.jsonEquals(1, 1.0));
        assertFalse(JsonUtils.jsonEquals(json, new JSONObject("{\"n\":1}")));

        // The string entry is dropped, leaving only the two boolean flags.
        BoolMap flags = BoolMap.fromJson(new JSONObject("{\"on\":true,\"off\":false,\"text\":\"x\"}"));
        assertEquals(2, flags.getValues().size());
        assertEquals(flags.getValues(), BoolMap.fromJson(flags.toJson()).getValues());
    }

    @Test
    public void ringBufferKeepsTheNewestOldestFirst() {
        // Capacity 3: after adding 1 through 5, only the last three, 3, 4 and 5, remain, oldest
        // first.
        RingBuffer<Integer> buffer = new RingBuffer<>(3);
        buffer.add(1);
        buffer.add(2);
        assertEquals(Arrays.asList(1, 2), buffer.snapshot());
        for (int i = 3; i <= 5; i++) {
            buffer.add(i);
        }
        assertEquals(Arrays.asList(3, 4, 5), buffer.snapshot());
        // Adding 6 evicts 3; drain returns 4, 5, 6 and empties the buffer.
        buffer.add(6);
        assertEquals(Arrays.asList(4, 5, 6), buffer.drain());
        assertEquals(Collections.emptyList(), buffer.snapshot());
    }

    @Test
    public void gzipHashAndEncryptStopAtHiddenNames() throws Exception {
        try {
            CodecUtil.compressString("{}");
            fail("the charset name is hidden");
        } catch (Exception e) {
            assertTrue(e instanceof UnsupportedEncodingException);
        }
        // The gzip input is built with the JDK, so the failure can only come from
        // decompressString's own decoding.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write("{}".getBytes("UTF-8"));
        gzip.close();
        try {
            CodecUtil.decompressString(bytes.toByteArray());
            fail("the charset name is hidden");
        } catch (UnsupportedEncodingException expected) {
        }
        List<String> ids = Arrays.asList("a", "b");
        // Hashing and encryption report failure as an empty string rather than an exception.
        assertEquals("", CodecUtil.hashStringSets(ids, null, null, null));
        assertEquals("", CodecUtil.encryptString("id"));
    }
}
