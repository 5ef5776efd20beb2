/*
 * Tree node for inventory objects, keyed by a vid string, holding the object, a child list and a
 * back-link to the parent. Every setter except setParentNode returns this for chaining; the parent
 * link is set separately because it points back up the tree rather than down.
 */
package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class TreeNodeDto {
    private String vid;
    private Identifiable node;
    private List<TreeNodeDto> children;
    private TreeNodeDto parentNode;

    public String getVid() {
        return vid;
    }

    public TreeNodeDto setVid(final String vid) {
        this.vid = vid;
        return this;
    }

    public Identifiable getNode() {
        return node;
    }

    public TreeNodeDto setNode(final Identifiable node) {
        this.node = node;
        return this;
    }

    public List<TreeNodeDto> getChildren() {
        return children;
    }

    public TreeNodeDto setChildren(final List<TreeNodeDto> children) {
        this.children = children;
        return this;
    }

    public TreeNodeDto getParentNode() {
        return parentNode;
    }

    public void setParentNode(final TreeNodeDto parentNode) {
        this.parentNode = parentNode;
    }

    @Override
    public String toString() {
        // Prints only the parent's vid, not the parent node, so the output does not walk back up
        // through the parent whose children include this node; a root prints parentNode=null.
        return "{" + "vid='" + vid + '\'' + ", children=" + CollectionUtils.toString(children) + ", parentNode=" + (parentNode == null ? null : parentNode.getVid()) + '}';
    }
}
