/*
 * Checks Logger's targets end to end: console and daily-file lines carry the level as their first
 * word, syslog packets carry one priority per level, the Log4J bridge maps levels and hides debug
 * until enabled, and the synchronized router keeps lines whole under four threads. Log4J output is
 * caught by recorder into log4j instead of a real backend, and tearDown resets the static Logger
 * state after each test.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.LogRouter.LogTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoggingTest {
    /**
     * Copy-on-write, so the writer threads of the last test can add to it at the same time.
     */
    private final List<String> log4j = new CopyOnWriteArrayList<String>();

    /**
     * Stores each message prefixed by its level name, e.g. "info e x".
     */
    private final Log4JLogger.Log4J recorder = new Log4JLogger.Log4J() {
        public void debug(String msg) { log4j.add("debug " + msg); }
        public void info(String msg) { log4j.add("info " + msg); }
        public void error(String msg) { log4j.add("error " + msg); }
        public void fatal(String msg) { log4j.add("fatal " + msg); }
    };

    /** The level of the one line that ends with the text; other threads may log too. */
    private static String lineEndingWith(String text, String end) {
        // Splits on any line break; assertNull fails if a second line ends with the text, and the
        // first word of the matching line is returned, or null if no line matches.
        String found = null;
        for (String line : text.split("\\R")) {
            if (line.endsWith(end)) {
                assertNull(text, found);
                found = line.substring(0, line.indexOf(' '));
            }
        }
        return found;
    }

    @After
    public void tearDown() {
        // Logger state is static, so debug mode and the Log4J target would carry into later tests
        // without this.
        Logger.setDebug(false);
        Logger.removeLog4J();
        Log4JLogger.setLog4J(null);
    }

    @Test
    public void eventsReachTheConsoleAndTheDailyFile() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Console output goes to a capture stream, and System.out is restored once the console
        // target is removed.
        System.setOut(new PrintStream(console, true));
        try {
            Logger.addConsole();
            // Arguments are joined to the message by spaces, so the line ends with "to the console
            // 7".
            Logger.event("to the console", 7);
        } finally {
            Logger.removeConsole();
            System.setOut(out);
        }
        assertEquals("EVENT", lineEndingWith(console.toString(), "to the console 7"));

        // Expected name: the JVMNAME property or java, a dot, today's date as yyyyMMdd, then .log.
        File file = new File(System.getProperty("JVMNAME", "java") + "." + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        try {
            Logger.addFile();
            Logger.error("to the file");
            // The target is removed before the file is read.
            Logger.removeFile();
            assertEquals("ERROR", lineEndingWith(new String(Files.readAllBytes(file.toPath())), "to the file"));
        } finally {
            file.delete();
        }
    }

    @Test
    public void syslogGetsAPriorityPerLevelOverUdp() throws Exception {
        // Listens on a free loopback UDP port with a 5 s read timeout, so a lost packet fails the
        // test instead of hanging it.
        try (DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            syslog.setSoTimeout(5000);
            System.setProperty("SYSLOG_HOST", "127.0.0.1");
            // Host and port are set before addSyslog and cleared in the finally block.
            System.setProperty("SYSLOG_PORT", Integer.toString(syslog.getLocalPort()));
            // Debug is on, so the debug line is sent as well.
            Logger.setDebug(true);
            Logger.addSyslog();
            try {
                Logger.debug("d");
                Logger.event("e");
                Logger.error("r");
                Logger.alert("a");
                Logger.data("x");
            } finally {
                Logger.removeSyslog();
            }
            List<String> received = new ArrayList<String>();
            for (int i = 0; i < 5; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                syslog.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength());
                // Keeps the first five characters, the bracketed priority, and the last one, the
                // message letter, giving e.g. "<167>d".
                received.add(text.substring(0, 5) + text.charAt(text.length() - 1));
            }
            // Each level gets its own priority, in the order debug, event, error, alert, data.
            assertEquals("[<167>d, <165>e, <163>r, <161>a, <166>x]", received.toString());
        } finally {
            System.clearProperty("SYSLOG_HOST");
            System.clearProperty("SYSLOG_PORT");
        }
    }

    @Test
    public void log4jGetsEachLevelAndDebugOnlyWhenEnabled() {
        Log4JLogger.setLog4J(recorder);
        Logger.addLog4J();
        // Dropped while debug is off.
        Logger.debug("hidden");
        Logger.event("e", "x");
        Logger.error("r");
        Logger.alert("a", 3);
        Logger.setDebug(true);
        Logger.debug("shown");
        // event maps to info, error to error and alert to fatal, with arguments following the
        // message after spaces.
        assertEquals("[info e x, error r, fatal a 3, debug shown]", log4j.toString());
    }

    @Test
    public void synchronizedRouterKeepsConcurrentLinesWhole() throws Exception {
        Log4JLogger.setLog4J(recorder);
        final LogRouter router = new LogRouterSynchronized();
        router.addTarget(LogTarget.LOG4JLOG);
        List<Thread> threads = new ArrayList<Thread>();
        // Four threads of 500 lines each must give 2000 whole lines matching the pattern; a lost
        // or mixed line fails.
        for (int t = 0; t < 4; t++) {
            final String name = "thread" + t;
            Thread thread = new Thread(() -> {
                for (int i = 0; i < 500; i++) {
                    router.log(Logger.LogLevel.EVENT, name, "line", i);
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            // Bounded join, so a stuck thread ends in a failed count rather than a hang.
            thread.join(5000);
        }
        assertEquals(2000, log4j.size());
        for (String msg : log4j) {
            assertTrue(msg, msg.matches("info thread\\d line \\d+"));
        }
    }
}
