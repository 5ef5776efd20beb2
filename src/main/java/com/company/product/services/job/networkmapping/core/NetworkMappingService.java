/*
 * Both methods load every NetworkMapping through the resolver and test each one in memory with
 * refersTo; no query filters by VID. containsReferencesTo only reads. removeAllByNetworkVid logs
 * each match and then removes all matches in one call, within a writing transaction that rolls
 * back on any failure.
 */
package com.company.product.services.job.networkmapping.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the network mappings in line with the inventory: a network a mapping names can't be
 * removed, and the mappings of networks that went away are removed.
 */
@Service
public class NetworkMappingService {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * True when a mapping names the network, as its source, its target or its test network.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public boolean containsReferencesTo(String networkVid) {
        // A null VID matches nothing; refersTo calls equals on the VID and would fail on null.
        if (networkVid == null) {
            return false;
        }
        return gr.getAll(NetworkMapping.class).stream().anyMatch(mapping -> refersTo(mapping, networkVid));
    }

    /**
     * Removes the mappings that name any of the networks.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeAllByNetworkVid(Collection<String> networkVids) {
        if (networkVids == null || networkVids.isEmpty()) {
            return;
        }
        // Copied to a set, so a duplicate VID is checked only once per mapping.
        Set<String> vids = new HashSet<>(networkVids);
        List<NetworkMapping> toRemove = gr.getAll(NetworkMapping.class).stream()
            .filter(mapping -> vids.stream().anyMatch(vid -> refersTo(mapping, vid)))
            .collect(Collectors.toList());
        for (NetworkMapping mapping : toRemove) {
            // Every removed mapping is logged in full through its toString.
            alerter.l7info("services.network.mapping.removed", mapping.toString());
        }
        gr.remove(toRemove);
    }

    private static boolean refersTo(NetworkMapping mapping, String networkVid) {
        // The VID is the receiver of equals, so null fields in the mapping, such as the nullable
        // target and test VIDs, simply don't match.
        return networkVid.equals(mapping.getSourceNetworkVid())
            || networkVid.equals(mapping.getTargetNetworkVid())
            || networkVid.equals(mapping.getTestNetworkVid());
    }
}
