package com.dallerix.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The JSON rules the manifest and every server answer rely on. */
public class JsonTest {
    @Test
    public void parsesEscapesNumbersAndNestingInOrder() {
        Map<String, Object> m = Json.obj(Json.parse(" {\"s\":\"a\\\"b\\\\c\\/\\n\\t\\u00e9\\u4e2d\","
                + "\"zh\":\"销售\",\"n\":1,\"d\":1.5,\"e\":2e3,\"t\":true,\"z\":null,\"a\":[1,{\"b\":[]}]} "));
        assertEquals(Arrays.asList("s", "zh", "n", "d", "e", "t", "z", "a"), new ArrayList<String>(m.keySet()));
        assertEquals("a\"b\\c/\n\té中", m.get("s"));
        assertEquals("销售", m.get("zh"));
        assertEquals(Long.valueOf(1), m.get("n"));
        assertEquals("1", Json.str(m, "n"));
        assertEquals(Double.valueOf(1.5), m.get("d"));
        assertEquals(Double.valueOf(2000), m.get("e"));
        assertEquals("true", Json.str(m, "t"));
        assertNull(Json.str(m, "z"));
        List<Object> a = Json.arr(m.get("a"));
        assertEquals(0, Json.arr(Json.obj(a.get(1)).get("b")).size());
    }

    @Test
    public void writesWhatItReadsAndTheListStaysLive() {
        String text = "{\"s\":\"q\\\"\\\\\\n\\u0001销\",\"a\":[1,2.5,true,null,{}]}";
        Map<String, Object> m = Json.obj(Json.parse(text));
        assertEquals(text, Json.write(m));
        Json.arr(m.get("a")).add(Json.map("k", "v"));
        assertEquals(text.replace("{}]", "{},{\"k\":\"v\"}]"), Json.write(m));
    }

    @Test
    public void malformedTextSaysWhere() {
        for (String bad : new String[] {"{\"a\":1", "{\"a\" 1}", "[1,]", "\"\\x\"", "tru", "{} x", ""}) {
            try {
                Json.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("position"));
            }
        }
    }
}
