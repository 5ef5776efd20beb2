/*
 * Contract for items placed in a tree: a parent link, an accessibility flag and a settable
 * condition whose enum groups the two inaccessible kinds.
 */
package com.company.product.services.core.model;

/**
 * An inventory item that sits under a parent and may be out of reach.
 */
public interface Hierarchical {

    enum CONDITION {
        NORMAL,
        INACCESSIBLE,
        INACCESSIBLE_VIA_PROXY,
        NOT_FOUND;

        public boolean isNormal() {
            return this == NORMAL;
        }

        /**
         * Both INACCESSIBLE kinds count here, so NOT_FOUND is neither inaccessible nor normal.
         */
        public boolean isInaccessible() {
            return this == INACCESSIBLE || this == INACCESSIBLE_VIA_PROXY;
        }

        public boolean isNotFound() {
            return this == NOT_FOUND;
        }
    }

    Hierarchical getParent();

    boolean isAccessible();

    CONDITION getCondition();

    void setCondition(CONDITION condition);
}
