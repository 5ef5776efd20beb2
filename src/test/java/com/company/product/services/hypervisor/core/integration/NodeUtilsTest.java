/*
 * Tests the map based tree helpers for hypervisor inventory. Nodes are plain maps made by
 * initNodeMap and joined by addChild, each holding a vid, a children list, an optional exclude
 * list and an optional top root vid. The tests build small trees, then remove vids, record and
 * take back exclusions, gather vids and look for discovery items, checking the tree shape and the
 * exclude lists afterwards.
 */
package com.company.product.services.hypervisor.core.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SuppressWarnings({"unchecked", "rawtypes"})
class NodeUtilsTest {

    // Builds a node with the given vid and appends each child in order; a null vid is allowed and
    // is used for the node without vid below.
    private static Map node(String vid, Map... children) {
        Map node = NodeUtils.initNodeMap(vid);
        for (Map child : children) {
            NodeUtils.addChild(node, child);
        }
        return node;
    }

    private static List list(Map... nodes) {
        List list = new ArrayList();
        for (Map node : nodes) {
            list.add(node);
        }
        return list;
    }

    // Maps a list of nodes to their vids in order, so one tree level can be compared as a plain
    // list of strings.
    private static List<String> vids(List nodes) {
        List<String> vids = new ArrayList<>();
        for (Object node : nodes) {
            vids.add(NodeUtils.getVid((Map) node));
        }
        return vids;
    }

    @Test
    void aRemovedItemLeavesTheTreeAndItsParentsExcludeList() {
        Map host = node("host-1", node("vm-1"), node("vm-2"));
        NodeUtils.setExcludeVids(host, new ArrayList<>(List.of("vm-2")));
        List nodes = list(node("datacenter-1", host), node("vm-3"));

        // Removing vm-2 takes it out of host-1's children and out of its exclude list. Once that
        // list is empty, the key reads as null, while the shorter children list stays.
        NodeUtils.removeVidFrom("vm-2", nodes);
        assertEquals(List.of("vm-1"), vids(NodeUtils.getChildren(host)));
        assertNull(NodeUtils.getExcludeVids(host));
        assertTrue(host.containsKey("children"));

        // A top level node is removed from the given list itself, leaving only datacenter-1.
        NodeUtils.removeVidFrom("vm-3", nodes);
        assertEquals(List.of("datacenter-1"), vids(nodes));
    }

    @Test
    void anExclusionIsRecordedOnTheNamedParentAndTakenBackFromWhereverItIs() {
        Map host = node("host-1", node("vm-1"));
        NodeUtils.setExcludeVids(host, new ArrayList<>(List.of("vm-5")));
        Map cluster = node("cluster-1", host);
        NodeUtils.setExcludeVids(cluster, new ArrayList<>(List.of("vm-7")));
        List nodes = list(node("datacenter-1", cluster));

        // The exclusion goes to the node whose vid is host-1 and is appended after vm-5, and
        // cluster-1's list is untouched; a parent vid found nowhere in the tree gives false.
        assertTrue(NodeUtils.findAndAddExcludeVid("vm-6", "host-1", nodes));
        assertEquals(List.of("vm-5", "vm-6"), NodeUtils.getExcludeVids(host));
        assertEquals(List.of("vm-7"), NodeUtils.getExcludeVids(cluster));
        assertFalse(NodeUtils.findAndAddExcludeVid("vm-8", "host-9", nodes));

        // Removal searches every level: vm-5 comes off host-1 and vm-7 off cluster-1, whose
        // emptied list then reads as null. A second removal of vm-7 finds nothing and gives false.
        assertTrue(NodeUtils.findAndRemoveExcludeVid("vm-5", nodes));
        assertEquals(List.of("vm-6"), NodeUtils.getExcludeVids(host));
        assertTrue(NodeUtils.findAndRemoveExcludeVid("vm-7", nodes));
        assertNull(NodeUtils.getExcludeVids(cluster));
        assertFalse(NodeUtils.findAndRemoveExcludeVid("vm-7", nodes));
    }

    @Test
    void theFirstExclusionOfAParentStartsItsExcludeList() {
        Map host = node("host-1", node("vm-1"));
        List nodes = list(node("datacenter-1", host));

        // host-1 had no exclude list, so adding to it creates one that holds just vm-2.
        assertTrue(NodeUtils.findAndAddExcludeVid("vm-2", "host-1", nodes));
        assertEquals(List.of("vm-2"), NodeUtils.getExcludeVids(host));
    }

    @Test
    void assignedInventoriesGiveTheirLeavesBeforeTheirContainers() {
        Map emptyFolder = NodeUtils.initNodeMap("folder-1");
        NodeUtils.setChildren(emptyFolder, new ArrayList());
        Map assigned = new HashMap();
        // vm-1 sits under both hypervisor keys yet is returned once. The result has six entries:
        // the three distinct leaves first, then the three nodes with a children list, including
        // folder-1, whose list is empty.
        assigned.put("VMWARE", list(node("datacenter-1", node("host-1", node("vm-1")), node("vm-2")), emptyFolder));
        assigned.put("HYPERV", list(node("hv-vm-3"), node("vm-1")));

        List<String> vids = NodeUtils.extractVIDsAssigned(assigned);

        assertEquals(6, vids.size());
        assertEquals(Set.of("vm-1", "vm-2", "hv-vm-3"), new HashSet<>(vids.subList(0, 3)));
        assertEquals(Set.of("datacenter-1", "host-1", "folder-1"), new HashSet<>(vids.subList(3, 6)));
    }

    @Test
    void aDiscoveryItemIsFoundOnTheTopNodesOrOnTheChildrenOfAnUnrootedNode() {
        Map rooted = node("datacenter-1", node("host-1"));
        NodeUtils.setTopRootVid(rooted, "vcenter-1");
        Map child = node("datacenter-2");
        NodeUtils.setTopRootVid(child, "vcenter-2");
        Map grandChild = node("host-3");
        NodeUtils.setTopRootVid(grandChild, "vcenter-3");
        // Only top level nodes are checked for their own top root vid. folder-1 has none, so its
        // direct children are checked as well, but no deeper: vcenter-3 on host-3 under folder-2
        // is not found.
        List nodes = list(rooted, node("folder-1", child, node("folder-2", grandChild)));

        assertTrue(NodeUtils.hasDiscoveryItem(nodes, "vcenter-1"));
        assertTrue(NodeUtils.hasDiscoveryItem(nodes, "vcenter-2"));
        assertFalse(NodeUtils.hasDiscoveryItem(nodes, "vcenter-3"));
        assertFalse(NodeUtils.hasDiscoveryItem(new ArrayList(), "vcenter-1"));
    }

    @Test
    void allVidsOfATreeAreCollectedExceptUnderANodeWithoutVid() {
        // A node with a null vid adds nothing and its subtree is skipped, so vm-9 is missing from
        // the result.
        Map unnamed = node(null, node("vm-9"));
        Set<String> vids = new HashSet<>();

        NodeUtils.extractAllVIDs(node("datacenter-1", node("host-1", node("vm-1")), unnamed), vids);

        assertEquals(Set.of("datacenter-1", "host-1", "vm-1"), vids);
    }
}
