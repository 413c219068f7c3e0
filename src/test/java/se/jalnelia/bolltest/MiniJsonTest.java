package se.jalnelia.bolltest;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MiniJsonTest {

    @Test public void roundTrip() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("s", "a\"b\\c\nd\u0001é");
        m.put("n", 12.5);
        m.put("i", 7);
        m.put("l", Arrays.asList(1, true, null, "x"));
        m.put("o", new LinkedHashMap<>());
        String text = MiniJson.write(m);
        assertEquals("{\"s\":\"a\\\"b\\\\c\\nd\\u0001é\",\"n\":12.5,\"i\":7,\"l\":[1,true,null,\"x\"],\"o\":{}}", text);
        assertEquals(text, MiniJson.write(MiniJson.parseObject(text)));
        assertEquals("Å", MiniJson.str(MiniJson.parseObject(" {\"a\" : \"\\u00c5\"} "), "a"));
        assertEquals(-0.015, MiniJson.num(MiniJson.parseObject("{\"a\":-1.5e-2}"), "a", 0), 0);
        assertEquals(4, MiniJson.num(MiniJson.parseObject("{\"a\":\"3\"}"), "a", 4), 0);
        StringBuilder b = new StringBuilder();
        MiniJson.number(b, 2.6, true);
        b.append(' ');
        MiniJson.number(b, Double.NaN, false);
        assertEquals("3 null", b.toString());
    }

    @Test public void badTextIsRefused() {
        for (String bad : new String[]{"", "[1]", "{\"a\":1", "{\"a\":1} x", "{a:1}", "{\"a\":tru}", "{\"a\":\"x}", null}) {
            try {
                MiniJson.parseObject(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
