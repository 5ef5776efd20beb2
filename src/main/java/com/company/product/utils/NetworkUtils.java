package com.company.product.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {

    public static boolean isSkipNetworkAdapter(String vid) {
        return vid != null && vid.equals("SKIP_NETWORK_ADAPTER");
    }

    public static boolean isNotConnectToNetwork(String vid) {
        return vid != null && vid.equals("NOT_CONNECTED");
    }

    public static boolean isIsolatedNetwork(String vid) {
        return vid != null && vid.equals("ISOLATED_NETWORK");
    }

    public static boolean isSpecialTarget(String vid) {
        return isNotConnectToNetwork(vid) || isIsolatedNetwork(vid);
    }

    public static boolean isIPInRangeForSingleWildcard(byte[] validateIP, String ipPattern, byte[] mask) throws UnknownHostException {
        String[] octets = ipPattern.split("\\.");

        // Initialize arrays to store network and broadcast address
        int[] network = new int[4];
        int[] broadcast = new int[4];

        // Parse the IP pattern for each octet and apply the mask
        int[] ipParts = new int[4];
        for (int i = 0; i < 4; i++) {
            if (octets[i].equals("*")) {
                // For wildcard octet, we treat the range as from 0 to 255
                ipParts[i] = -1; // Using -1 to flag a wildcard
            } else {
                ipParts[i] = Integer.parseInt(octets[i]);
            }
        }

        // Apply mask to calculate the network and broadcast addresses for each octet
        for (int i = 0; i < 4; i++) {
            if (ipParts[i] == -1) { // Wildcard octet
                network[i] = 0;
                broadcast[i] = 255;
            } else {
                // & 0xFF turns the signed mask byte into 0-255 before combining.
                network[i] = ipParts[i] & (mask[i] & 0xFF);
                broadcast[i] = network[i] | (~mask[i] & 0xFF);
            }
        }

        // Convert network and broadcast addresses to byte arrays
        byte[] networkIP = intArrayToByteArray(network);
        byte[] broadcastIP = intArrayToByteArray(broadcast);

        // Check if the validate IP is within the calculated range
        return isIPInRange(validateIP, networkIP, broadcastIP);
    }

    // Converts an int array to a byte array
    private static byte[] intArrayToByteArray(int[] intArray) {
        byte[] byteArray = new byte[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            // The cast keeps the low 8 bits; 255 becomes byte -1 and is restored by & 0xFF when
            // compared.
            byteArray[i] = (byte) intArray[i];
        }
        return byteArray;
    }

    // Checks if the given IP is in the range between startIP and endIP
    private static boolean isIPInRange(byte[] ip, byte[] startIP, byte[] endIP) {
        for (int i = 0; i < ip.length; i++) {
            if ((ip[i] & 0xFF) < (startIP[i] & 0xFF)
                    || (ip[i] & 0xFF) > (endIP[i] & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Text comparison, so "010" does not match "10"; "1.2.3." splits into three parts and fails.
     */
    public static boolean matchesWildcard(String clientIp, String whitelistIp) {
        String[] clientParts = clientIp.split("\\.");
        String[] whitelistParts = whitelistIp.split("\\.");

        if (clientParts.length != 4 || whitelistParts.length != 4) {
            return false; // Invalid IP format
        }

        // Compare each part of the IP
        for (int i = 0; i < 4; i++) {
            if (whitelistParts[i].equals("*")) {
                continue; // Wildcard matches any value
            }
            if (!whitelistParts[i].equals(clientParts[i])) {
                return false; // Exact match required
            }
        }

        return true;
    }

    public static int ipToInt(InetAddress ipAddress) {
        byte[] bytes = ipAddress.getAddress();
        int result = 0;
        for (byte b : bytes) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

}
