/*
 * Uses only java.net interface state, so true means some interface is up, not that any host can be
 * reached.
 */
package com.fenvirel.jfla;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: any interface other than loopback that is up.
 */
public final class NetworkChecker {
    //----------------------------------------------------------------------------------------------
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are none. A SocketException from any
            // interface ends the scan with false.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            } // while
        } catch (SocketException e) {
            // no network to ask
        } // catch

        return false;
    } // isAvailable
} // NetworkChecker
