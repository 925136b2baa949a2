package com.teldedor.laguletto;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether there is a network to download from: some network interface other than loopback
 * is up.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces gives null when none are found, and that counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up and not loopback shows only that some link exists, not that a server can be
                // reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The interfaces can't be listed: no network to count on.
        }
        return false;
    }
}
