/*
 * Checks CoreURL parsing: protocol, host, port, and query parameters read through typed getters
 * with defaults. It also covers http paths, default https ports, refusal of malformed input with
 * CoreURLException, and toString giving the right text when two threads print URLs at once.
 */
package com.mibevo.tripe.network;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CoreURLTest {

    @Test
    public void eachProtocolFamilyParsesWithItsParameters() {
        CoreURL soup = new CoreURL("soup://127.0.0.1:9999?readTimeout=5&keepAlive=yes&iface=lo");
        assertEquals("soup", soup.getProtocol());
        assertEquals("127.0.0.1", soup.getHost());
        assertEquals(9999, soup.getPort());
        // getInt returns the query value; the default is used only when the parameter is absent,
        // as the next line shows.
        assertEquals(5, soup.getInt("readTimeout", 1));
        assertEquals(1, soup.getInt("missing", 1));
        assertTrue(soup.getBoolean("keepAlive", false));
        assertEquals("lo", soup.getString("iface", null));
        // toString leaves out the query parameters.
        assertEquals("soup://127.0.0.1:9999", soup.toString());

        CoreURL http = new CoreURL("http://localhost:8080/a/b.html?x=1");
        assertEquals(8080, http.getPort());
        assertEquals("/a/b.html?x=1", http.getFile());
        // An https URL with no port gets 443.
        assertEquals(443, new CoreURL("https://localhost/").getPort());
        assertTrue(new CoreURL("https://localhost/").useSecureSocketLayer());
        assertFalse(new CoreURL("file:///tmp/x").useSecureSocketLayer());
    }

    @Test
    public void urlsPrintThemselvesOnTwoThreadsAtOnce() throws Exception {
        // Two threads print different URLs at the same time, 100000 times each; any text leaking
        // from one URL into the other fails the equality.
        CompletableFuture<Void> other = CompletableFuture.runAsync(() -> prints(new CoreURL("tcp://localhost:1601")));
        prints(new CoreURL("soup://127.0.0.1:9999"));
        other.get();
    }

    private static void prints(CoreURL url) {
        String expected = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
        for (int i = 0; i < 100000; i++) {
            assertEquals(expected, url.toString());
        }
    }

    @Test
    public void malformedUrlsAreRefused() {
        // Refused inputs: a non-numeric port, a protocol outside the accepted ones, a missing
        // port, a parameter with no value, a parameter with no name, and a second '?'.
        for (String url : new String[] { "soup://127.0.0.1:port", "gopher://127.0.0.1:70", "soup://127.0.0.1",
                "tcp://127.0.0.1:1?novalue", "tcp://127.0.0.1:1?=x", "tcp://127.0.0.1:1?a=1?b=2" }) {
            try {
                new CoreURL(url);
                fail(url);
            } catch (CoreURLException expected) {
            }
        }
        try {
            // A bad number is accepted when the URL is built and refused only when getInt parses
            // it.
            new CoreURL("tcp://127.0.0.1:1?readTimeout=soon").getInt("readTimeout", 0);
            fail();
        } catch (CoreURLException expected) {
        }
    }
}
