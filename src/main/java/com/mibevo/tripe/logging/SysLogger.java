/*
 * Sends each log record as one UDP datagram to a syslog receiver. By default it broadcasts on port
 * 514, and the SYSLOG_HOST and SYSLOG_PORT properties override the host and port. The constructor
 * opens and connects a datagram channel. log fills a reused 2048-byte direct buffer with a
 * priority prefix, the header and the message, then writes it.
 */
package com.mibevo.tripe.logging;

import com.mibevo.tripe.logging.Logger.LogLevel;
import com.mibevo.tripe.network.ConnectionException;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class SysLogger implements LogDevice {

    private static final String SYSLOG_HOST = "255.255.255.255";
    private static final short SYSLOG_PORT = 514;
    private DatagramChannel channel;
    /**
     * Reused for every record, so calls to log on one instance must not overlap.
     */
    private ByteBuffer writeBuf = ByteBuffer.allocateDirect(2048);
    private InetSocketAddress target = null;

	public SysLogger() {
		String hostname = System.getProperty("SYSLOG_HOST");
		String portname = System.getProperty("SYSLOG_PORT");
		int port = SYSLOG_PORT;

		if (hostname == null) {
			hostname = SYSLOG_HOST;
		}
		// A SYSLOG_PORT value that does not parse as an integer is ignored, and the default port
		// stays.
		if (portname != null) {
			try {
				port = Integer.parseInt(portname);
			} catch (Exception ignored) {
			}
		}

		// Init the syslog sender
		try {
			channel = DatagramChannel.open();
			DatagramSocket socket = channel.socket();
			// Broadcast is enabled so the default broadcast host can be written to.
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			target = new InetSocketAddress(hostname, port);
			// Connecting fixes the destination, so log can use write without an address. An
			// unresolvable host fails here and lands in the catch below.
			channel.connect(target);
		} catch (Exception e) {
			try {
				if (channel != null) channel.close();
			} catch (IOException ignored) {
			}
			// Any setup failure closes the channel and rethrows as ConnectionException, so no
			// half-initialised device is returned.
			throw new ConnectionException("Unable to init the Syslog socket" + hostname + ":" + port, e);
		}
	}

	public void log(LogLevel level, StringBuilder header, StringBuilder sb) {
		writeBuf.clear();
		String alertLevel = null;
		switch (level) {
		case DEBUG:
			alertLevel = "<167>";
			break;
		case EVENT:
			alertLevel = "<165>";
			break;
		case ERROR:
			alertLevel = "<163>";
			break;
		case ALERT:
			alertLevel = "<161>";
			break;
		default:
			alertLevel = "<166>";
			break;
		}
		try {
			// getBytes uses the platform default charset for the prefix, the header and the
			// message alike.
			writeBuf.put(alertLevel.getBytes()); // syslog priority
			writeBuf.put(header.toString().getBytes()); // date * host * source
			byte[] event = sb.toString().getBytes();
			// Example: with a 5-byte prefix and a 30-byte header, 2013 bytes remain, so a
			// 3000-byte message is cut to its first 2013 bytes.
			if (writeBuf.remaining() < event.length) {
				// truncate the message to what still fits in the buffer
				writeBuf.put(event, 0, writeBuf.remaining());
			} else {
				writeBuf.put(event); // logEvent
			}
			writeBuf.flip();
		} catch (BufferOverflowException boe) {
			boe.printStackTrace();
			return;
		}
		try {
			// A failed send is printed to standard error, and the record is lost without a retry.
			channel.write(writeBuf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
