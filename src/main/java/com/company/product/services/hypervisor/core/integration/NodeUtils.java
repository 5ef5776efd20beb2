/*
 * Reads, edits and flattens trees of untyped maps where each node holds a vid, an optional
 * children list, an optional excludeVids list and an optional topRootVid. The setters for children
 * and excludeVids remove the key instead of storing null, so a missing children entry marks a
 * leaf. The find, remove and has methods walk depth-first and stop at the first match. The extract
 * methods gather leaf and container vids, either as plain lists or grouped by the hypervisor type
 * that InventoryTypeService resolves from each vid.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings({"unchecked", "rawtypes"})
public class NodeUtils {
    private static final String VID_PROPERTY = "vid";
    private static final String CHILDREN_PROPERTY = "children";
    private static final String EXCLUDE_VIDS_PROPERTY = "excludeVids";
    private static final String TOP_ROOT_VID_PROPERTY = "topRootVid";

    public static String getVid(Map node) {
        return (String) node.get(VID_PROPERTY);
    }

    // Returns the stored list itself, so addChild and the removal methods change the tree through
    // it; null when the key is absent.
    public static List getChildren(Map node) {

        return node.get(CHILDREN_PROPERTY) != null ?
            (List) node.get(CHILDREN_PROPERTY) : null;
    }

    public static String getTopRootVid(Map node) {
        return node.get(TOP_ROOT_VID_PROPERTY) != null ?
            (String) node.get(TOP_ROOT_VID_PROPERTY) : null;
    }

    public static List<String> getExcludeVids(Map node) {
        return node.get(EXCLUDE_VIDS_PROPERTY) != null ?
                (List<String>) node.get(EXCLUDE_VIDS_PROPERTY) : null;
    }

    public static void setTopRootVid(Map node, String topRootVid) {
        node.put(TOP_ROOT_VID_PROPERTY, topRootVid);
    }

    public static void setVid(Map node, String vid) {
        node.put(VID_PROPERTY, vid);
    }

    // Only null removes the key; an empty list is stored, and the leaf tests elsewhere then treat
    // that node as a container with no children.
    public static void setChildren(Map node, List children) {

        if (children == null) {
            node.remove(CHILDREN_PROPERTY);
        } else {
            node.put(CHILDREN_PROPERTY, children);
        }
    }

    public static void addChild(Map nodeParent, Map nodeChild) {
        if (getChildren(nodeParent) == null)
            setChildren(nodeParent, new ArrayList());

        getChildren(nodeParent).add(nodeChild);
    }

    // Null and empty both drop the key, so this setter never stores an empty list.
    public static void setExcludeVids(Map node, List<String> excludeVids) {
        if (CollectionUtils.isNullOrEmpty(excludeVids)) {
            node.remove(EXCLUDE_VIDS_PROPERTY);
        } else {
            node.put(EXCLUDE_VIDS_PROPERTY, excludeVids);
        }
    }

    // Pre-order search: at the first node whose vid equals parentVid, vid is appended to its
    // exclude list and true is returned; false if none matches. parentVid must not be null. Adding
    // the same vid twice stores it twice. Example: for [A{children:[B]}] with parentVid B, A is
    // checked, then its children, and B gets vid.
    public static boolean findAndAddExcludeVid(String vid, String parentVid, List nodes) {
        for (Object node: nodes) {
            if (parentVid.equals(getVid((Map) node))) {
                updateExcludeVids((Map) node, vid, true);
                return true;
            }

            if (getChildren((Map) node) != null) {
                boolean findAndAddExcludeVid = findAndAddExcludeVid(vid, parentVid, getChildren((Map) node));
                if (findAndAddExcludeVid)
                    return true;
            }
        }
        return false;
    }

    // Same pre-order walk; removes one occurrence of vid from the first exclude list holding it,
    // and other nodes listing the same vid keep it.
    public static boolean findAndRemoveExcludeVid(String vid, List nodes) {
        for (Object node: nodes) {
            List<String> excludeVids = getExcludeVids((Map) node);

            if (CollectionUtils.isNotNullAndNotEmpty(excludeVids) && excludeVids.contains(vid)) {
                updateExcludeVids((Map) node, vid, false);
                return true;
            }

            if (getChildren((Map) node) != null) {
                boolean findAndRemoveExcludeVid = findAndRemoveExcludeVid(vid, getChildren((Map) node));
                if (findAndRemoveExcludeVid)
                    return true;
            }
        }
        return false;
    }

    // Adding creates the exclude list when the node has none, and removing the last entry drops
    // the key through setExcludeVids.
    public static void updateExcludeVids(Map node, String excludeVid, boolean addMore) {
        List<String> excludeVids = getExcludeVids(node);
        if (excludeVids == null && addMore) {
            excludeVids = new ArrayList<>();
        }

        if(excludeVids != null) {
            if (addMore) {
                excludeVids.add(excludeVid);
            } else {
                if (excludeVids.contains(excludeVid)) {
                    excludeVids.remove(excludeVid);
                }
            }
            setExcludeVids(node, excludeVids);
        }
    }

    // LinkedTreeMap is Gson's map class for parsed JSON objects and iterates in insertion order,
    // so nodes built here behave like parsed ones.
    public static Map initNodeMap(String vid) {
        Map node = new LinkedTreeMap();
        setVid(node, vid);
        return node;
    }

    // Looks two levels deep: a top-level node matches on its own topRootVid, and only a top-level
    // node without one has its direct children checked. Grandchildren are never inspected.
    // Example: [{vid:g, children:[{topRootVid:m}]}] with masterVid m returns true, but not if g
    // had topRootVid n.
    public static boolean hasDiscoveryItem(List nodes, String masterVid) {
        if (CollectionUtils.isNotNullAndNotEmpty(nodes)) {
            for (Object node: nodes) {
                if (masterVid.equals(getTopRootVid((Map) node))) {
                    return true;
                }

                if (getTopRootVid((Map) node) == null) {
                    List children = getChildren((Map) node);
                    if(children != null && !children.isEmpty()) {
                        for (Object child: children) {
                            if (masterVid.equals(getTopRootVid((Map) child))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // Uses an explicit stack instead of recursion. A node matches when its vid equals clusterVid;
    // a node with no or empty children also matches when the cluster resolved for its vid does,
    // costing one inventory lookup per leaf visited. Entries that are not maps are skipped.
    public static boolean hasClusterItem(List nodes, String clusterVid, GenericResolver gr) {
        if ( CollectionUtils.isNullOrEmpty(nodes) || clusterVid == null )
            return false;

        ArrayDeque<Map> stack = new ArrayDeque<>();

        for (Object n: nodes) {
            if (n instanceof Map) stack.push((Map) n);
        }

        while(!stack.isEmpty()) {
            Map node = stack.pop();

            String vid = getVid(node);
            if(clusterVid.equals(vid)) return true;

            List children = getChildren(node);

            if( !CollectionUtils.isNullOrEmpty(children) ) {

                for (Object child : children) {
                    if (child instanceof Map) stack.push((Map) child);
                }

            }
            else {

                // leaf nodes are VMs: compare against the cluster they belong to
                String vmClusterVid = getClusterVidOfVm(vid, gr);
                if (clusterVid.equals(vmClusterVid)) return true;

            }
        }

        return false;
    }

    // Looks the VM up through the resolver and converts its cluster to a vid. Returns null when
    // the VM or cluster is absent, or after printing the stack trace of any exception, including a
    // failed cast when the vid is not a VirtualMachine.
    private static String getClusterVidOfVm(String vmVid, GenericResolver gr) {
        try {

            VirtualMachine vm = (VirtualMachine) InventoryUtils.getExisting(gr, vmVid);
            if(vm == null || vm.getCluster() == null) return null;

            final String clusterVid = InventoryTypeService.toVid(vm.getCluster());

            return clusterVid;

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    // Each top-level node is compared, and if it differs its subtree is searched before moving on;
    // only the first match is removed. A nested removal also drops vid from the direct parent's
    // exclude list; a top-level one has no parent to update.
    public static void removeVidFrom(String vid, List nodes) {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return;
        }

        for (int i = 0; i < nodes.size(); i++) {
            if (vid.equals(getVid((Map) nodes.get(i)))) {
                nodes.remove(i);
                return;
            }

            boolean found = removeVidFromNodeParent(vid, (Map) nodes.get(i));
            if(found) {
                return;
            }
        }
    }

    // Takes one map of hypervisor type to root nodes and returns its distinct leaf vids followed
    // by its distinct container vids.
    public static List<String> extractVIDsAssigned(Map assignedInventories) {
        List<String> leafVidsFromOthers = new ArrayList<>();
        List<String> containerVidsFromOthers = new ArrayList<>();

        List<Map> maps = new ArrayList<>();
        maps.add(assignedInventories);

        extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, maps);
        leafVidsFromOthers.addAll(containerVidsFromOthers);

        return leafVidsFromOthers;
    }

    // Sets remove duplicates across all maps and types, so each vid is appended at most once per
    // result list, in HashSet order rather than tree order. The caller's lists are appended to,
    // not cleared.
    public static void extractVidsInUsed(List<String> leafVidsFromOthers, List<String> containerVidsFromOthers, List<Map> maps) {
        Set<String> leaves = new HashSet<>();
        Set<String> containers = new HashSet<>();

        for (Map mapNodes: maps) {
            Set<String> hvTypes = mapNodes.keySet();
            for (String hvType: hvTypes) {
                List nodes = (List) mapNodes.get(hvType);
                for (Object node: nodes) {
                    Map mapNode = (Map) node;
                    extractRecursively(leaves, containers, mapNode);
                }
            }
        }

        leafVidsFromOthers.addAll(leaves.stream().collect(Collectors.toList()));
        containerVidsFromOthers.addAll(containers.stream().collect(Collectors.toList()));
    }

    // Appends each leaf vid to the list for its hypervisor type in map, creating lists as needed;
    // unlike extractVidsInUsed, duplicates are kept.
    public static void extractLeafVids(Map<CommonConstants.HvType, List<String>> map, Map mapNodes) {
        if (mapNodes == null || mapNodes.keySet() == null) {
            return;
        }

        Set<String> hvTypes = mapNodes.keySet();
        for (String hvType: hvTypes) {
            List nodes = (List) mapNodes.get(hvType);
            for (Object node: nodes) {
                Map mapNode = (Map) node;
                extractRecursively(map, mapNode);
            }
        }
    }

    // Adds the node's vid, then each descendant's; a node without a vid ends the walk for its
    // whole subtree.
    public static void extractAllVIDs(Map diNode, Set<String> vids) {
        if(NodeUtils.getVid(diNode) == null)
            return;

        vids.add(NodeUtils.getVid(diNode));

        if(!CollectionUtils.isNullOrEmpty(NodeUtils.getChildren(diNode))) {
            for (Object child: NodeUtils.getChildren(diNode)) {
                extractAllVIDs((Map) child, vids);
            }
        }
    }

    // When a child matches, it is removed and vid also leaves the exclude list of the node that
    // held it, so no exclusion remains for a child that is gone.
    private static boolean removeVidFromNodeParent(String vid, Map nodeParent) {

        if (nodeParent == null || !CollectionUtils.isNotNullAndNotEmpty(getChildren(nodeParent))) {
            return false;
        }

        List nodes = getChildren(nodeParent);
        for (int i = 0; i < nodes.size(); i++) {
            if (vid.equals(getVid((Map) nodes.get(i)))) {
                nodes.remove(i);
                removeFromExcludeVid(nodeParent, vid);
                return true;
            }

            if (getChildren((Map) nodes.get(i)) != null) {
                boolean andRemove = removeVidFromNodeParent(vid, (Map) nodes.get(i));

                if(andRemove) return true;
            }
        }
        return false;
    }

    private static void removeFromExcludeVid(Map nodeParent, String vid) {

        if (getExcludeVids(nodeParent) != null && getExcludeVids(nodeParent).contains(vid)) {
            List<String> excludeVids = getExcludeVids(nodeParent);
            excludeVids.remove(vid);

            setExcludeVids(nodeParent, excludeVids);
        }
    }

    // A leaf is a node with no children entry; a node whose children list is empty adds nothing.
    // Example: a host with two VM children adds both VM vids, not the host's.
    private static void extractRecursively(Map<CommonConstants.HvType, List<String>> map, Map node) {
        if (getChildren(node) == null) {
            String vid = getVid(node);

            CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromVid(vid).getHvType();
            List<String> vids = map.get(hvType) != null ? map.get(hvType) : new ArrayList<>();
            vids.add(vid);

            map.put(hvType, vids);
        } else {
            List children = getChildren(node);
            for (Object child: children) {
                extractRecursively(map, (Map) child);
            }
        }
    }

    // Same leaf test, but containers are also recorded, without type grouping; a node with an
    // empty children list counts as a container.
    private static void extractRecursively(Set<String> leaves, Set<String> containers, Map node) {
        if (getChildren(node) == null) {
            leaves.add(getVid(node));
        } else {
            containers.add(getVid(node));

            List children = getChildren(node);
            for (Object child: children) {
                extractRecursively(leaves, containers, (Map) child);
            }
        }
    }

    // Groups the vid of every node that has a children entry, at any depth, by hypervisor type,
    // appending to any lists already in map.
    public static void extractContainerVids(Map<CommonConstants.HvType, List<String>> map, Map mapNodes) {
        if (mapNodes == null || mapNodes.keySet() == null) {
            return;
        }

        Set<String> hvTypes = mapNodes.keySet();
        for (String hvType: hvTypes) {
            List nodes = (List) mapNodes.get(hvType);
            for (Object node: nodes) {
                Map mapNode = (Map) node;
                extractContainerRecursively(map, mapNode);
            }
        }
    }

    // Records a container before descending; a node without a children entry is skipped, so no
    // type lookup is made for leaves.
    private static void extractContainerRecursively(Map<CommonConstants.HvType, List<String>> map, Map node) {
        if (getChildren(node) != null) {
            String vid = getVid(node);

            CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromVid(vid).getHvType();
            List<String> vids = map.get(hvType) != null ? map.get(hvType) : new ArrayList<>();
            vids.add(vid);

            map.put(hvType, vids);

            List children = getChildren(node);
            for (Object child: children) {
                extractContainerRecursively(map, (Map) child);
            }
        }
    }
}
