/*
 * Picks a port for a given host, either by asking the operating system for a free ephemeral port
 * or by scanning upward from a requested port. The scan counts a port as free when nothing on
 * localhost accepts a connection there.
 */
package com.ixsadex.spark.driver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {

    private static final Logger log = LoggerFactory.getLogger(NetworkUtil.class);
    /**
     * Upper bound of the upward scan; 49151 is the top of the registered port range, just below
     * the dynamic range that starts at 49152.
     */
    public static final int MAX_PORT_NUMBER = 49151;

    /**
     * Port 0 lets the OS choose; any other value starts a scan, e.g. 7077 in use and 7078 free
     * returns host:7078. If the OS choice throws, it scans from 20000 instead.
     */
    public static InetSocketAddress getOpenPort(String host, int port) {
        if (port == 0) {
            // Let the OS pick a free ephemeral port
            try {
                ServerSocket ss = new ServerSocket(port);
                ss.setReuseAddress(true);
                int availablePort = ss.getLocalPort();
                ss.close();
                return new InetSocketAddress(host, availablePort);
            } catch (IOException e) {
                log.error("Unable to find a free port: ", e);
                return getOpenPort(host, 20000);
            }
        } else {
            for (int i = port; i <= MAX_PORT_NUMBER; i++) {
                if (isAvailable(i)) {
                    return new InetSocketAddress(host, i);
                }
            }
            throw new IllegalStateException("Unable to find an open port starting with " + port);
        }
    }

    /**
     * A refused connection or any other IOException counts as available.
     */
    public static boolean isAvailable(int port) {
        // A successful connection means something is already listening on the port
        try (Socket ss = new Socket("localhost", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
