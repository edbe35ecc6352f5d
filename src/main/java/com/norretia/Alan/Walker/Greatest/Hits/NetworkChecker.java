/*
 * Scans the device's network interfaces on each call and answers true at the first one that is up
 * and not loopback; it keeps no state between calls.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: some interface that is up and not loopback.
 */
final class NetworkChecker
{
    static boolean isNetworkAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Loopback is always up and never leaves the device, so it is skipped. The first
                // match ends the scan, so the order of the interfaces does not matter.
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch(SocketException e)
        {
            // no interface could be read: no network
        }

        return false;
    }
}
