package se.jalnelia.bolltest;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ConnectCodeTest {

    @Test public void parseReadsJsonLinesAndFreeText() {
        assertArrayEquals(new String[]{"wss://a/b", "Hall"},
                ConnectCode.parse("{\"server\":5,\"ws\":\" wss://a/b \",\"kamera\":\"Hall\",\"error\":\"x\"}"));
        assertArrayEquals(new String[]{"ws://h:1/p", "Norr"}, ConnectCode.parse("Name=Norr\nURL = ws://h:1/p\nurl=ws://other"));
        assertArrayEquals(new String[]{"ws://h/p", "Syd"}, ConnectCode.parse("Syd, \"ws://h/p\"; mer"));
    }

    @Test public void parseErrorsTellTheUserWhy() {
        assertEquals("tomt svar", parseError("  "));
        assertEquals("koden är gammal", parseError("{\"error\":\"koden är gammal\"}"));
        assertEquals("ingen serveradress i svaret", parseError("url=http://h/p\nname=A"));
        assertEquals("inget kameranamn i svaret", parseError("{\"url\":\"ws://h/p\"}"));
    }

    private static String parseError(String body) {
        try {
            ConnectCode.parse(body);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        fail("parsed " + body);
        return null;
    }
}
