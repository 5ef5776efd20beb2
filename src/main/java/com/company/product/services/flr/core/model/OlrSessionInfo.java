/*
 * Describes one session registered under a path: its application type, the path it covers, its
 * state and the plugin session object behind it. Which constructor is called decides which of the
 * three session kinds is held, and the other two fields stay null. Every instance starts in
 * OPENING, and setState moves it on with no check on order.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.services.flr.FlrConstants;

public class OlrSessionInfo {

    public enum STATE {
        OPENING,
        ACTIVE
    }

    private STATE state;

    private FlrConstants.APP_TYPE type;

    private String path;

    private OlrSession session;

    private NasFlrSession nasFlrSession;

    private FileLevelFlrSession fileLevelFlrSession;

    /**
     * The overload is chosen by the declared type of the argument, so passing a bare null needs a
     * cast to pick one of the three constructors.
     */
    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, OlrSession session) {
        this.type = type;
        this.path = path;
        this.session = session;
        this.state = STATE.OPENING;
    }

    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, NasFlrSession session) {
        this.type = type;
        this.path = path;
        this.nasFlrSession = session;
        this.state = STATE.OPENING;
    }

    public OlrSessionInfo(FlrConstants.APP_TYPE type, String path, FileLevelFlrSession session) {
        this.type = type;
        this.path = path;
        this.fileLevelFlrSession = session;
        this.state = STATE.OPENING;
    }

    public OlrSessionInfo setState(STATE state) {
        this.state = state;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public FlrConstants.APP_TYPE getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public OlrSession getSession() {
        return session;
    }

    public NasFlrSession getNasSession() {
        return nasFlrSession;
    }

}
