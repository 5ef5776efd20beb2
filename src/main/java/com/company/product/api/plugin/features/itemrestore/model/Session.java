/*
 * Types one recovery session end to end. A caller opens it, lists, searches and downloads with the
 * request and result types fixed by the type parameters, and closes it through ItemRestoreSession.
 * Only DownloadReq is bound to a concrete base, DownloadRequest, because download returns nothing
 * and writes to the stream that request carries. Recovery is the one call with a fixed request
 * type and a default body.
 */
package com.company.product.api.plugin.features.itemrestore.model;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.misc.GenericException;

/**
 * An item recovery session with the request and result types of each of its calls.
 *
 * @param <OpenReq>     the request that opens the session
 * @param <OpenRes>     what opening the session finds
 * @param <ListReq>     the request that lists a path
 * @param <ListRes>     the items under a path
 * @param <SearchReq>   the request that searches items
 * @param <SearchRes>   the items found
 * @param <DownloadReq> the request that downloads items
 */
public interface Session<OpenReq extends Request, OpenRes extends Result, ListReq extends Request, ListRes extends Result,
        SearchReq extends Request, SearchRes extends Result, DownloadReq extends DownloadRequest> extends ItemRestoreSession {

    OpenRes open(OpenReq request) throws GenericException;

    ListRes list(ListReq request) throws GenericException;

    SearchRes search(SearchReq request) throws GenericException;

    /**
     * Writes the requested items to the request's stream.
     */
    void download(DownloadReq request) throws GenericException;

    /**
     * Recovers items to their original or a new location. A session whose plugin cannot recover
     * items refuses the call.
     */
    default void recover(SessionRecoveryRequest request) throws GenericException {
        // An implementation that does not override recover fails every recovery request with this
        // exception rather than ignoring it.
        throw new GenericException("item recovery is not supported by this session");
    }
}
