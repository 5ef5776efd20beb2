package com.company.product.services.rts.rts.core.model;

/**
 * Searches the partitions of a virtual mount session for application databases; a session keeps
 * the searcher it was opened with.
 */
public interface VirtualMountContextSearcher {
}
