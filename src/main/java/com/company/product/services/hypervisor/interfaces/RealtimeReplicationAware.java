package com.company.product.services.hypervisor.interfaces;

/**
 * Both defaults return null. Only implementers that report RPO and journal size override them.
 */
public interface RealtimeReplicationAware {

    /**
     * @return Recovery Point Objective of RRP.
     */
    default Integer getRpo() {
        return null;
    }

    /**
     * @return Journal size of RRP.
     */
    default Long getJournalSize() {
        return null;
    }
}
