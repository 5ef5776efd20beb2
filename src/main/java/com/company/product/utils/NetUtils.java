package com.company.product.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * This machine's names and addresses, and reachability of other hosts.
 */
public final class NetUtils {

    private static final int DEFAULT_PING_TIMEOUT_MS = 5000;
    private static final String LOOPBACK = "127.0.0.1";

    private NetUtils() {
    }

    /**
     * This machine's address for others to reach it, and all its addresses.
     */
    @Getter
    @AllArgsConstructor
    public static class GetLocalIpResponse {
        /**
         * The chosen address: the first IPv4 address that is not a loopback one, or 127.0.0.1.
         */
        private final String ip;
        /**
         * Every IPv4 address of this machine, loopback ones included.
         */
        private final List<String> availableIps;
        /**
         * Whether only a loopback address was found.
         */
        private final boolean localhost;
    }

    public static GetLocalIpResponse getLocalIp() {
        List<String> all = getCurrentEnvironmentNetworkIps(true, false, true);
        for (String ip : getCurrentEnvironmentNetworkIps(true, false, false)) {
            return new GetLocalIpResponse(ip, all, false);
        }
        if (!all.contains(LOOPBACK)) {
            all.add(LOOPBACK);
        }
        return new GetLocalIpResponse(LOOPBACK, all, true);
    }

    /**
     * The addresses of this machine's network interfaces that are up.
     */
    public static List<String> getCurrentEnvironmentNetworkIps(boolean ipv4, boolean ipv6, boolean loopback) {
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress() && !loopback) {
                        continue;
                    }
                    if ((address instanceof Inet4Address && ipv4) || (address instanceof Inet6Address && ipv6)) {
                        String text = address.getHostAddress();
                        int scope = text.indexOf('%');
                        result.add(scope > 0 ? text.substring(0, scope) : text);
                    }
                }
            }
        } catch (SocketException e) {
            /* no interfaces to list */
        }
        return result;
    }

    /**
     * This machine's host name, or its address when the name can't be found.
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return getLocalIp().getIp();
        }
    }

    /**
     * The host name of an address, or null when it can't be found.
     */
    public static String getHostname(String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }
        try {
            String name = InetAddress.getByName(address).getCanonicalHostName();
            return name == null || name.equals(address) ? null : name;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Whether the address or name stands for this machine.
     */
    public static boolean isLocalHost(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        if ("localhost".equalsIgnoreCase(address)) {
            return true;
        }
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            if (inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress()) {
                return true;
            }
            return NetworkInterface.getByInetAddress(inetAddress) != null;
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
    }

    public static boolean ping(String host) {
        return ping(host, DEFAULT_PING_TIMEOUT_MS);
    }

    /**
     * Whether the host answers within the milliseconds.
     */
    public static boolean ping(String host, Integer timeoutMs) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(host).isReachable(timeoutMs == null ? DEFAULT_PING_TIMEOUT_MS : timeoutMs);
        } catch (Exception e) {
            return false;
        }
    }
}
