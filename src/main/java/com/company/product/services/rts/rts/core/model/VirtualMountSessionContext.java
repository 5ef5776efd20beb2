/*
 * Holds the state of one virtual mount recovery session: the mounted session handle, the owning
 * agent session, an app-scan flag, the last session listing, a searcher, an opening-in-progress
 * flag and two small listing caches. Base-class fluent setters return the concrete type through
 * me(), so calls can be chained. The agent session open operation reads isOpeningInProgress from
 * here when deciding whether its stored entry should be prolonged.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualMountSessionContext
        extends AbstractFlrSessionContext<VirtualMountSessionContext> {
    private volatile VirtualMountSession virtualMountSession;
    private AgentSessionContext agentSessionContext;
    private volatile  Boolean appScan;
    private FlrSessionListResult virtualMountSessionListResult;
    private VirtualMountContextSearcher virtualMountContextSearcher;
    /**
     * Checked by the agent session's ephemeral prolong callback, so that session is not expired
     * while a mount is still opening.
     */
    private volatile boolean isOpeningInProgress;
    /**
     * Access-ordered LRU cache of listing results: the constructor's true flag moves an entry to
     * the end on each get, and removeEldestEntry drops the least recently used entry once an
     * insert takes the size past 10, so adding an 11th distinct key evicts the oldest-touched one.
     */
    private volatile Map<String, FlrSessionListResult> listResultCache = new LinkedHashMap<String, FlrSessionListResult>(10, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
            return size() > 10;
        }
    };
    /**
     * Same 10-entry LRU policy as listResultCache, kept apart for file system listings and
     * reachable only through getListFilesystemResultCache.
     */
    private volatile Map<String, FlrSessionListResult> listFilesystemResultCache = new LinkedHashMap<String, FlrSessionListResult>(10, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FlrSessionListResult> eldest) {
            return size() > 10;
        }
    };

    public FlrSessionListResult getVirtualMountSessionListResult() {
        return virtualMountSessionListResult;
    }

    public void setVirtualMountSessionListResult(FlrSessionListResult virtualMountSessionListResult) {
        this.virtualMountSessionListResult = virtualMountSessionListResult;
    }

    /**
     * Only the uuid is set; every other field starts null or false until its setter runs.
     */
    public VirtualMountSessionContext(String uuid) {
        this.uuid = uuid;
    }

    public VirtualMountContextSearcher getVirtualMountContextSearcher() {
        return virtualMountContextSearcher;
    }

    public void setVirtualMountContextSearcher(VirtualMountContextSearcher virtualMountContextSearcher) {
        this.virtualMountContextSearcher = virtualMountContextSearcher;
    }

    public void clearVirtualMountContextSearcher() {
        setVirtualMountContextSearcher(null);
    }

    /**
     * Lets setters declared in the generic base return VirtualMountSessionContext instead of the
     * base type.
     */
    @Override
    protected VirtualMountSessionContext me() {
        return this;
    }

    public VirtualMountSession getVirtualMountSession() {
        return virtualMountSession;
    }

    public VirtualMountSessionContext setVirtualMountSession(VirtualMountSession virtualMountSession) {
        this.virtualMountSession = virtualMountSession;
        return this;
    }

    @Override
    public Map<String, FlrSessionListResult> getListResultCache() {
        return listResultCache;
    }

    @Override
    public AgentSessionContext getAgentSessionContext() {
        return agentSessionContext;
    }

    @Override
    public VirtualMountSessionContext setAgentSessionContext(AgentSessionContext agentSessionContext) {
        this.agentSessionContext = agentSessionContext;
        return this;
    }

    @Override
    public Boolean getAppScan() {
        return appScan;
    }

    @Override
    public VirtualMountSessionContext setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return this;
    }

    public Map<String, FlrSessionListResult> getListFilesystemResultCache() {
        return listFilesystemResultCache;
    }

    public boolean isOpeningInProgress() {
        return isOpeningInProgress;
    }

    public void setOpeningInProgress(boolean openingInProgress) {
        isOpeningInProgress = openingInProgress;
    }
}
