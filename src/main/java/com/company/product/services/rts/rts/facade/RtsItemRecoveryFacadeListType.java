package com.company.product.services.rts.rts.facade;

/**
 * How a virtual mount folder is listed.
 */
public enum RtsItemRecoveryFacadeListType {
    /**
     * The items of a folder, files and folders alike.
     */
    ORDINARY_LIST_TYPE,
    /**
     * The containers of a folder only, as a tree view shows them.
     */
    TREE_LIST_TYPE
}
