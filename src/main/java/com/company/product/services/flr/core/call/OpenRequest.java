/*
 * Collects what an open call needs about the hypervisor, resource, application and session, in
 * nullable fields set through chained setters. Each setter stores its argument and returns this,
 * so a caller can build the whole request in one expression. No setter validates or copies what it
 * is given. Boxed types let any field, including the Boolean flags, stay null when it is not
 * supplied.
 */
package com.company.product.services.flr.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.List;

public class OpenRequest extends AbstractRequest {

    private CommonConstants.HvType hvType;

    private String userSessionId;

    private ResourceConstants.TYPE type;

    private Long id;

    private Long spId;

    /**
     * Boxed, so this and appScan can be null as well as true or false, and callers that unbox them
     * must check for null first.
     */
    private Boolean olrSupport;

    private Boolean appScan;

    private FlrConstants.APP_TYPE applicationType;

    private String proxyTransporterVid;

    private Long originalRecoveryActivityId;

    /**
     * The setter keeps the caller's list itself, not a copy, so later changes the caller makes to
     * that list show up here.
     */
    private List<String> originalDriveUuids;

    private Long savepointEncryptionPasswordId;

    /**
     * Stored by reference like the list above; this request does not copy or inspect the context.
     */
    private AgentSessionContext agentSessionContext;

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public OpenRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public OpenRequest setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
        return this;
    }

    public ResourceConstants.TYPE getType() {
        return type;
    }

    public OpenRequest setType(ResourceConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public Long getId() {
        return id;
    }

    public OpenRequest setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getSpId() {
        return spId;
    }

    public OpenRequest setSpId(Long spId) {
        this.spId = spId;
        return this;
    }

    public Boolean getOlrSupport() {
        return olrSupport;
    }

    public OpenRequest setOlrSupport(Boolean olrSupport) {
        this.olrSupport = olrSupport;
        return this;
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public OpenRequest setAppScan(Boolean appScan) {
        this.appScan = appScan;
        return this;
    }

    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    public OpenRequest setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public OpenRequest setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    public Long getOriginalRecoveryActivityId() {
        return originalRecoveryActivityId;
    }

    public OpenRequest setOriginalRecoveryActivityId(Long originalRecoveryActivityId) {
        this.originalRecoveryActivityId = originalRecoveryActivityId;
        return this;
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    public OpenRequest setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;
        return this;
    }

    public Long getSavepointEncryptionPasswordId() {
        return savepointEncryptionPasswordId;
    }

    public OpenRequest setSavepointEncryptionPasswordId(Long savepointEncryptionPasswordId) {
        this.savepointEncryptionPasswordId = savepointEncryptionPasswordId;
        return this;
    }

    public AgentSessionContext getAgentSessionContext() {
        return agentSessionContext;
    }

    public OpenRequest setAgentSessionContext(AgentSessionContext agentSessionContext) {
        this.agentSessionContext = agentSessionContext;
        return this;
    }

    /**
     * Prints only some fields: userSessionId, originalDriveUuids and agentSessionContext are left
     * out. savepointEncryptionPasswordId is printed under the label spEncryptionPasswordId, so
     * search logs for that label.
     */
    @Override
    public String toString() {
        return "OpenRequest{" +
                "hvType=" + hvType +
                ", type=" + type +
                ", id=" + id +
                ", spId=" + spId +
                ", olrSupport=" + olrSupport +
                ", appScan=" + appScan +
                ", applicationType=" + applicationType +
                ", proxyTransporterVid=" + proxyTransporterVid +
                ", originalRecoveryActivityId=" + originalRecoveryActivityId +
                ", spEncryptionPasswordId=" + savepointEncryptionPasswordId +
                '}';
    }
}
