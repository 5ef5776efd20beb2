/*
 * Holds the network cards collected from a VM as a list of NicInfo. Each NicInfo pairs a MAC with
 * its network, or with null when the network is unknown.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.services.i18n.RenderingUtils;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * The network cards collected from a Nutanix VM.
 */
@Getter
@ToString
public class CollectNicsResponse {

    private final List<NicInfo> nicList;

    public CollectNicsResponse(List<NicInfo> nicList) {
        this.nicList = nicList;
    }

    /**
     * One collected card: its MAC and the network it is connected to, if known.
     */
    @Getter
    public static class NicInfo {

        private final String mac;

        private final Network network;

        public NicInfo(String mac, Network network) {
            this.mac = mac;
            this.network = network;
        }

        /**
         * Written by hand instead of generated, so the MAC passes through RenderingUtils before it
         * is printed. The network appears by name only, or as null.
         */
        @Override
        public String toString() {
            return "NicInfo{mac='" + RenderingUtils.obfuscate(mac) + "', network=" + (network == null ? null : network.getName()) + '}';
        }
    }
}
