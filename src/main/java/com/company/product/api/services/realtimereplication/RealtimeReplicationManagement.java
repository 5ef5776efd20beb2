/*
 * Declares two calls that return java.io.File handles and one that returns the IoFilter bundle
 * name as a String. All three declare RealtimeReplicationException.
 */
package com.company.product.api.services.realtimereplication;

import java.io.File;

/**
 * Remoting API of the RealtimeReplicationManagement action; RealtimeReplicationFacade implements it.
 */
public interface RealtimeReplicationManagement {

    File downloadJournalServiceInstaller() throws RealtimeReplicationException;

    File downloadIoFilterBundle() throws RealtimeReplicationException;

    String getIoFilterBundleName() throws RealtimeReplicationException;
}
