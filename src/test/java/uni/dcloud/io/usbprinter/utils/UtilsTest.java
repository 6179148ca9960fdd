/*
 * Exercises the small helpers of the utils package directly, without Robolectric: the hex encoder,
 * the HTTP fetch against a local server, the clock holder and the date parser.
 */
package uni.dcloud.io.usbprinter.utils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilsTest {
    @Test
    public void hexKeepsPlainNamesAndEncodesTheRestAsUtf8() {
        assertEquals("ABC-1.2_x", HexUtils.toHexString("ABC-1.2_x"));
        // A space falls outside the kept set of characters, so the whole string is encoded as
        // lowercase UTF-8 hex, letters included. An empty or null input gives null.
        assertEquals("612062", HexUtils.toHexString("a b"));
        assertEquals("e4b8ad0a", HexUtils.toHexString("中\n"));
        assertNull(HexUtils.toHexString(""));
        assertNull(HexUtils.toHexString(null));
    }

    @Test
    public void makeServiceCallReturnsTheBodyOrNull() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers 404 whenever the request
        // carries a query.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/time", ex -> {
            byte[] body = "{\"a\":1}\r\nsecond".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getQuery() == null ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/time";
            // The CRLF in the body comes back as \n, and every line ends with \n, including the
            // last one.
            assertEquals("{\"a\":1}\nsecond\n", new HttpHandler().makeServiceCall(base));
            assertNull(new HttpHandler().makeServiceCall(base + "?missing"));
            // Both a 404 and a string that is not a URL give null.
            assertNull(new HttpHandler().makeServiceCall("no url"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void serverTimeHoldsTheClockOnceRun() {
        ServerTime time = new ServerTime();
        assertEquals("", time.getTimesStamp());
        // run is called on this thread, so the stamp is set by the time it returns.
        time.run();
        assertTrue(time.getTimesStamp(), time.getTimesStamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void dateToTimestampGivesSecondsInTheDefaultZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is changed here and restored in finally, because other tests in the
            // same JVM read it too.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            // In GMT+8 this wall time is eight hours ahead of UTC, so the result is 01:04:05 UTC
            // that day: 1704153600 at UTC midnight plus 3845 s gives 1704157445.
            assertEquals(1704157445, HttpHandler.dateToTimestamp("2024-01-02 09:04:05"));
            // A string that is not in yyyy-MM-dd HH:mm:ss form gives 0.
            assertEquals(0, HttpHandler.dateToTimestamp("2024/01/02"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
