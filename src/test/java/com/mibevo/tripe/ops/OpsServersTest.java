package com.mibevo.tripe.ops;

import com.mibevo.tripe.Loopback;
import com.mibevo.tripe.mux.Multiplexor;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OpsServersTest {
    private Multiplexor mux;

    public static class Greeter {
        @CoreCmd(help = "greets its arguments")
        public String greet(String[] args) {
            return "hello " + String.join("+", args);
        }
    }

    @Before
    public void setUp() throws Exception {
        CommandTree.clear();
        mux = new Multiplexor("ops-test");
        CommandTree.getRoot().addCommands(new Greeter(), "app");
    }

    @After
    public void tearDown() {
        Loopback.stop(mux);
    }

    @Test
    public void textSessionListsMovesIntoBranchesAndRunsCommands() throws Exception {
        OpsTextServer server = new OpsTextServer(mux, CommandTree.getRoot());
        int port = Loopback.listen(server, "text", mux);

        try (Socket socket = Loopback.connect(port)) {
            Loopback.send(socket, "ls\r\n");
            String list = Loopback.readUntil(socket, "close\n\r\n");
            assertTrue(list, list.startsWith("app/\nsetURL\n"));

            Loopback.send(socket, "cd app\nls -l\n");
            assertEquals("/app/\r\ngreet: greets its arguments\n\r\n", Loopback.readUntil(socket, "arguments\n\r\n"));

            Loopback.send(socket, "greet a");
            Thread.sleep(50);
            Loopback.send(socket, "  b\n");
            assertEquals("hello a+b\r\n", Loopback.readUntil(socket, "\r\n"));

            Loopback.send(socket, "nope\ncd ..\nsetReadTimeout\n");
            assertEquals("OPS INTERFACE ERROR: Command not found: nope\r\n/\r\nUsage: setReadTimeout <seconds>\r\n",
                    Loopback.readUntil(socket, "seconds>\r\n"));
        } finally {
            server.close();
        }
    }

    @Test
    public void idleSessionIsClosedAfterTheReadTimeoutAndItsClientResetForTheNext() throws Exception {
        OpsTextServer server = new OpsTextServer(mux, CommandTree.getRoot());
        int port = Loopback.listen(server, "text", mux);
        server.setReadTimeout(300);
        try {
            try (Socket socket = Loopback.connect(port)) {
                Loopback.send(socket, "cd app\n");
                assertEquals("/app/\r\n", Loopback.readUntil(socket, "\r\n"));
                long idle = System.currentTimeMillis();
                assertEquals(-1, socket.getInputStream().read());
                assertTrue(System.currentTimeMillis() - idle >= 250);
            }
            try (Socket socket = Loopback.connect(port)) {
                Loopback.send(socket, "ls\n");
                assertTrue(Loopback.readUntil(socket, "close\n\r\n").startsWith("app/\n"));
            }
        } finally {
            server.close();
        }
    }

    @Test
    public void cmdServerAnswersOneAbsoluteCommandAndCloses() throws Exception {
        OpsCmdServer server = new OpsCmdServer(mux, CommandTree.getRoot());
        int port = Loopback.listen(server, "text", mux);

        try (Socket socket = Loopback.connect(port)) {
            Loopback.send(socket, "/app/greet x\n");
            assertEquals("hello x\r\n", Loopback.readUntil(socket, "\u0000"));
        } finally {
            server.close();
        }
    }
}
