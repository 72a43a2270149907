/*
 * Parses a connection string into protocol, host, port, optional file and resolved address, plus a
 * map of query parameters read back through typed getters that fall back to a default. The string
 * constructor first splits off the text after "?", then splits the rest on "://" or ":" and uses
 * the first piece to choose the branch: file, http and https are handed to java.net.URL, while the
 * socket protocols take host and port from the second and third pieces. The socket-address
 * constructor copies its fields from an InetSocketAddress and leaves the parameters empty. Every
 * failure is reported as the unchecked CoreURLException.
 */
package com.mibevo.tripe.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class for containing the data for a URL.
 * A regular URL is supported (file, http, https) as-well as
 * a URL containing an address, ip and a port
 * which can be used for nio servers or multicast clients.
 * URL parameters are also supported.
 * 
 * Example:
 * http://www.site.example:8080/current/index.html?
 *    recFreq=100ms&heartBeat=2s&statusFreq=0s&initForceDownload=true&forceDownload=false
 *
 */

public final class CoreURL
{
    private final String    name;
    private final String    protocol;
    private final String    host;
    private final int       port;
    private final String    file;
    /**
     * Not final because the socket branch may replace the first lookup result, and it stays null
     * for file URLs or when an http lookup fails.
     */
    private InetAddress     address;
    // Java URL class.  Useful for HTTP and HTTPS connections.  Also useful for file://
    private URL             url = null; 
    
    // Keep parameters handy
    private final HashMap<String,String>  parameters = new HashMap<String,String>();
    
    /**
     * Allocate a URL description object for a url or simple address.
     * Useful for packaging various attrs into one object.
     * @param urlString
     * @throws CoreURLException
     */
    public CoreURL(String urlString) throws CoreURLException
    {
        name = urlString;
        String []parsedURL = null;
        
        // Check for query attributes
        String []parseOptions = urlString.split("\\?");
        
        if (parseOptions.length < 1) {
            throw new CoreURLException("Invalid number of args passed in:" + name);
        }
        
        parsedURL = parseOptions[0].split("://|:");
        
        protocol = parsedURL[0];
        if (protocol.equalsIgnoreCase("file") || 
            protocol.equalsIgnoreCase("http") ||
            protocol.equalsIgnoreCase("https")) 
        {
            try {
                // The full string, query included, is passed so the URL object keeps it.
                url = new URL(urlString);
            } catch(Exception ex) {
                throw new CoreURLException(ex.getMessage());
            }
            host = url.getHost();
            // With no explicit port getPort() is -1, so the scheme default is used, such as 80 for
            // http or 443 for https.
            port = (url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
            file = url.getFile();
            try {
                if (!protocol.equalsIgnoreCase("file")) {
                    // A failed lookup is swallowed and leaves address null.
                    address = InetAddress.getByName(host);
                }
            } catch(Exception ex) {
                // ignore for now
            }
        }
        else if (protocol.matches("mold|ops|text|soup|scream|fix|feedblend|smtp|tcp")) {
            if (parsedURL.length < 3) {
                throw new CoreURLException("Invalid number of args passed in:" + name);
            }
            file = null;
            try {
                this.address = InetAddress.getByName(parsedURL[1]);
                if (this.address.isLoopbackAddress() && !parsedURL[1].equals("127.255.255.255") && !parsedURL[1].equals("127.0.0.1") && !parsedURL[1].equals("localhost")) {
                    this.address = InetAddress.getLocalHost();
                    host = this.address.getHostAddress();
                }
                else {
                    host= parsedURL[1];
                }
            }
            catch(UnknownHostException  e) {
                throw new CoreURLException("Invalid host/IP provided:" + parsedURL[1]);
            }
            try {
                port = Integer.parseInt(parsedURL[2]);
            } catch (NumberFormatException nfe) {
                throw new CoreURLException("Invalid Port:" + parsedURL[2] + " for " + name);
            }
        }
        else {
            throw new CoreURLException("Unrecognized protocol:" + protocol);
        }
        
        if (parseOptions.length > 2) {
            throw new CoreURLException("Too many args passed in: " + name + " " + parsedURL.length);
        }
        else if (parseOptions.length == 2) {
            // For example "a=1&b=2" stores a=1 and b=2; a repeated key keeps its last value.
            String []keyvalue = parseOptions[1].split("&");
            
            String[] pairs;
            for(int i = 0; i < keyvalue.length; i++) {
                pairs = keyvalue[i].split("=");
                // Each parameter must be a non-empty key=value pair
                if (pairs.length != 2 || pairs[0].length() == 0 || pairs[1].length() == 0) {
                    throw new CoreURLException("Invalid parameter format:" + keyvalue[i] + " for " + name);
                }
                parameters.put(pairs[0],pairs[1]);
            }
        }
    }
    
    public CoreURL(InetSocketAddress sockAddress) throws CoreURLException
    {
        // Protocol is fixed as "address", and url stays null.
        name = sockAddress.toString();
        port = sockAddress.getPort();
        file = null;
        protocol="address";
        try {
            address = InetAddress.getByName(sockAddress.getHostName());
            host = sockAddress.getHostName();
        } catch (Exception e) {
            throw new CoreURLException("Bad InetSocketAddress passed in:" + name + " " + e.getMessage());
        }
    }
    
    public String getString(String key, String def)
    {
        String value = parameters.get(key);
        if (value == null || value.length() == 0) {
            return def;
        } else {
            return value;
        }
    }
    
    public boolean getBoolean(String key, boolean def)
    {
        String value = parameters.get(key);
        if (value == null || value.length() == 0) {
            return def;
        } else {
            // Only "true", "True", "yes" and "Yes" give true; "TRUE" or any other non-empty value
            // gives false.
            if (value.matches("[Tt]rue|[Yy]es")) {
                return true;
            }
            else {
                return false;
            }
        }
    }
    
    public int getInt(String key, int def)
    {
        String value = parameters.get(key);
        if (value == null || value.length() == 0) {
            return def;
        } else {
            try {
                // A non-numeric value throws instead of returning the default.
                return Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new CoreURLException("Invalid Integer parameter:" + key + " value:" + value +" for " + name);
            }
        }
    }
    
    public InetAddress getInetAddress()
    {
        return address;
    }
    
    public String getName()
    {
        return name;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getHost()
    {
        return host;
    }
    
    public String getFile()
    {
        return file;
    }

    public int getPort()
    {
        return port;
    }
    
    public URL getURL()
    {
        return url;
    }
    
    public boolean useSecureSocketLayer()
    {
        return (protocol.equalsIgnoreCase("https"));
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(protocol).append("://").append(host).append(':').append(port);
        return sb.toString();
    }
     
    /**
     * Get an iterator over the parameters.
     */
    public Iterator<Map.Entry<String,String> > getIterator()
    {
        // Iterates the live map, in HashMap's unspecified order.
        return parameters.entrySet().iterator();
    }
}
