package com.mibevo.tripe.network;

import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.ops.CommandTree;

/**
 * Generic TCP Client with sensible defaults and features.
 * The TCP Client will connect to a host:port identified in the parameters.
 * The class is dependent on the Multiplexor to notify of Read/Write/Connect events.<br>
 * <br>
 * In Order of precedence: <br>
 * URL Parameter - rcvBufSize<br>
 * System Properties - TCP_RCVBUF <br>
 * Hardcoded Value
 */
public abstract class AbstractTCPClient extends BaseConnection {
    /**
     * Start the Super TCP Client with just a Command Tree
     *
     * @param mux  The multiplexor that this client should connect to
     * @param tree Command Tree for processing Read data
     * @param name Name of the TCP Client
     */
    public AbstractTCPClient(Multiplexor mux, CommandTree tree, String name) {
        super(mux, tree, name);
    }

    /**
     * Init the TCP Parameters
     */
    @Override
    public void initParameters() {

        // A system property is applied first and the matching URL parameter then overrides it. A
        // malformed number is ignored and the earlier value is kept.
        String arg = System.getProperty("TCP_RCVBUF");
        if (arg != null) {
            try {
                soRcvBufSize = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        soRcvBufSize = getURL().getInt("rcvBufSize", soRcvBufSize);

        arg = System.getProperty("TCP_SNDBUF");
        if (arg != null) {
            try {
                soSendBufSize = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }

        soSendBufSize = getURL().getInt("sndBufSize", soSendBufSize);

        // readTimeout is held in milliseconds but configured in seconds. Integer division
        // truncates, so 30000 becomes 30, and a URL readTimeout=45 ends as 45000; 1500 would end
        // as 1000.
        readTimeout /= 1000;             // read the settings against the current value in seconds
        arg = System.getProperty("TCP_READ_TIMEOUT");
        if (arg != null) {
            try {
                readTimeout = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        readTimeout = getURL().getInt("readTimeout", readTimeout);
        readTimeout *= 1000;             // convert seconds to milliseconds

        arg = System.getProperty("TCP_KEEP_ALIVE");
        if (arg != null) {
            keepAlive = Boolean.parseBoolean(arg);
        }
        keepAlive = getURL().getBoolean("keepAlive", keepAlive);

        arg = System.getProperty("TCP_NO_DELAY");
        if (arg != null) {
            noDelay = Boolean.parseBoolean(arg);
        }
        noDelay = getURL().getBoolean("noDelay", noDelay);

        arg = System.getProperty("TCP_CONNECT_RETRY_TIME");
        if (arg != null) {
            try {
                retryTime = Integer.parseInt(arg);
            } catch (NumberFormatException nfe) {
            }
        }
        retryTime = getURL().getInt("connectRetryTime", retryTime);
        // These setters are called only after the property and URL values are resolved. retryTime
        // is passed on with no unit conversion.
        setReadTimeout(readTimeout);
        setRetryTime(retryTime);

        // TCP_IFACE is used as a raw string, and the iface URL parameter overrides it.
        arg = System.getProperty("TCP_IFACE");
        if (arg != null) {
            networkInterface = arg;
        }
        networkInterface = getURL().getString("iface", networkInterface);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void status(StringBuilder sb) {
        super.status(sb);
    }
}
