/*
 * Defines the contract for one source entry of a job: fluent setters that return the object,
 * getters for target placement, credential VIDs, flags and component mappings, and default methods
 * built on them. Target placement is held in pairs of a target value and a current value.
 * applyEditChanges copies each target value into its current counterpart and repeats that step on
 * every component mapping, and hasEditChanges reports true while any pair differs. The realtime,
 * encryption, excluded-items and consistency-check defaults return null, FALSE or this, so
 * implementations without that state need not override them.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.utils.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface SourceObject
        extends Identifiable, HasSourceVid {

    /**
     * A single-bit mask meant for hasFlag, occupying the lowest bit of the value returned by
     * getFlags.
     */
    public static final long FORCE_INITIAL_RUN_IF_NO_TARGET = 1L;

    public SourceContainer getParentContainer();

    public Job getJob();

    public JobObjectRuntimeInfo getJobObjectRuntimeInfo();

    public List<? extends SourceObject> getChildren();

    public SourceObject setParentContainer(SourceContainer sourceContainer);

    public Integer getPosition();

    public SourceObject setPosition(Integer position);

    public SourceObject setSourceVid(String sourceVid);

    public String getSavepointVid();

    public SourceObject setSavepointVid(String savepointVid);

    public String getCredentialVid();

    public SourceObject setCredentialVid(String credentialVid);

    public String getExchangeLogTruncationCredentialVid();

    public SourceObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid);

    public String getSqlLogTruncationCredentialVid();

    public SourceObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid);

    public String getFileIndexingCredentialVid();

    public SourceObject setFileIndexingCredentialVid(String fileIndexingCredentialVid);

    public String getTargetVid();

    public SourceObject setTargetVid(String targetVid);

    public String getTargetLuVid();

    public SourceObject setTargetLuVid(String targetLuVid);

    public String getTargetLuCurrentVid();

    public SourceObject setTargetLuCurrentVid(String targetLuCurrentVid);

    public String getTargetStorageVid();

    public SourceObject setTargetStorageVid(String targetStorageVid);

    public String getTargetVmFolderVid();

    public SourceObject setTargetVmFolderVid(String targetVmFolderVid);

    public String getTargetVmFolderCurrentVid();

    public SourceObject setTargetVmFolderCurrentVid(String targetVmFolderCurrentVid);

    public String getTargetName();

    public SourceObject setTargetName(String targetName);

    public String getTargetStoragePath();

    public SourceObject setTargetStoragePath(String targetStoragePath);

    public String getTargetStorageCurrentPath();

    public SourceObject setTargetStorageCurrentPath(String targetStorageCurrentPath);

    public String getTargetStorageCurrentVid();

    public SourceObject setTargetStorageCurrentVid(String targetStorageCurrentVid);

    public String getTargetPoolVid();

    public SourceObject setTargetPoolVid(String targetPoolCurrentVid);

    public String getTargetPoolCurrentVid();

    public SourceObject setTargetPoolCurrentVid(String targetPoolCurrentVid);

    public String getTargetCurrentName();

    public SourceObject setTargetCurrentName(String targetCurrentName);

    public List<? extends ComponentMapping> getComponentMappings();

    public SourceObject setComponentMappings(List<? extends ComponentMapping> componentMappings);

    public SourceObject updateComponentMappings(List<? extends ComponentMapping> componentMappings);

    public String getTargetInstanceType();

    public SourceObject setTargetInstanceType(String targetInstanceType);

    public Boolean getLaunchIntoEc2Classic();

    public SourceObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic);

    public byte[] getCustomState();

    public SourceObject setCustomState(byte[] customState);

    public byte[] getVerificationCustomState();

    public SourceObject setVerificationCustomState(byte[] verificationCustomState);

    public Long getFlags();

    public SourceObject setFlags(Long flags);

    public void setFlag(long flag, boolean set);

    public Boolean getAppAwareEnabled();

    public SourceObject setAppAwareEnabled(Boolean appAwareEnabled);

    public Boolean getReipEnabled();

    public SourceObject setReipEnabled(Boolean reipEnabled);

    public boolean getExchangeLogTruncationEnabled();

    public SourceObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled);

    public boolean getSqlLogTruncationEnabled();

    public SourceObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled);

    public Boolean getFileIndexingEnabled();

    public SourceObject setFileIndexingEnabled(Boolean fileIndexingEnabled);

    public String getReipCredentialVid();

    public SourceObject setReipCredentialVid(String reipCredentialVid);

    public String getTargetVpcVid();

    public SourceObject setTargetVpcVid(String targetVpcVid);

    public String getTargetKeyPairVid();

    public SourceObject setTargetKeyPairVid(String targetKeyPairVid);

    public String getTargetInstanceAccessType();

    public SourceObject setTargetInstanceAccessType(String targetInstanceAccessType);

    public String getIsolatedNetworkIdentifier();

    public SourceObject setIsolatedNetworkIdentifier(String sourceLocationSubnetVid);

    public DateTime getRemoveBoDatetime();

    public SourceObject setRemoveBoDatetime(DateTime removeBoDatetime);

    /**
     * Default for implementations without an encryption password; callers must handle null.
     */
    public default Long getEncryptionPasswordId() {
        return null;
    }

    // fields for real time only
    public default RealtimeRecoveryPoint getSelectedRealtimeRecoveryPoint() {
        return null;
    }

    public default SourceObject setSelectedRealtimeRecoveryPoint(RealtimeRecoveryPoint selectedRealtimeRecoveryPoint){
        return this;
    }

    public default String getRealtimeSessionId() {
        return null;
    }

    public default SourceObject setRealtimeSessionId(String realtimeSessionId) {
        return this;
    }

    public default Integer getRpo() {
        return null;
    }

    public default SourceObject setRpo(Integer rpo) {
        return this;
    }

    public default Long getJournalSize() {
        return null;
    }

    public default SourceObject setJournalSize(Long journalSize) {
        return this;
    }


    /**
     * Unlike the neighbouring defaults, this returns FALSE rather than null, so callers may unbox
     * it directly unless an override returns null.
     */
    public default Boolean getDataConsistencyCheckEnabled() {
        return Boolean.FALSE;
    }

    public default SourceObject setDataConsistencyCheckEnabled(Boolean dataConsistencyCheckEnabled) {
        return this;
    }

    public void addNewComponentMapping(String newSourceVid, ComponentMapping.MAPPING_TYPE newMappingType, String newSourceIdentifier, String newTargetVid, String newTargetIdentifier);

    public void addNewNicComponentMappingFromExistingComponent(String newSourceVid, ComponentMapping existingCm);

    public default String getExcludedItems() {
        return null;
    };

    public default SourceObject setExcludedItems(String excludedItems) {
        return this;
    };


    /**
     * True exactly when a target VID is set; an implementation whose getTargetVid always returns
     * null never reports a target.
     */
    public default boolean hasTarget() {
        return getTargetVid() != null;
    }

    /**
     * Requires a non-null mapping list, because the loop below iterates it directly. The object's
     * own pairs are synced first, then each mapping's, so afterwards hasEditChanges returns false
     * provided each mapping's own sync also clears its changes.
     */
    public default void applyEditChanges() {
        setTargetStorageCurrentVid(getTargetStorageVid());
        setTargetStorageCurrentPath(getTargetStoragePath());
        // Storage VID and LU VID are copied here, and hasEditChanges compares them as well.
        setTargetLuCurrentVid(getTargetLuVid());
        setTargetCurrentName(getTargetName());
        setTargetVmFolderCurrentVid(getTargetVmFolderVid());
        setTargetPoolCurrentVid(getTargetPoolVid());

        for (ComponentMapping cm : getComponentMappings()) {
            cm.applyEditChanges();
        }
    }

    /**
     * Checks the pairs in a fixed order and returns on the first mismatch. A null mapping list
     * counts as no mapping changes, so only the six target/current pairs decide the result in that
     * case.
     */
    public default boolean hasEditChanges() {
        if (!ObjectUtils.safeEquals(getTargetStoragePath(), getTargetStorageCurrentPath()))
            return true;
        if (!ObjectUtils.safeEquals(getTargetStorageVid(), getTargetStorageCurrentVid()))
            return true;
        if (!ObjectUtils.safeEquals(getTargetLuVid(), getTargetLuCurrentVid()))
            return true;
        if (!ObjectUtils.safeEquals(getTargetName(), getTargetCurrentName()))
            return true;
        if (!ObjectUtils.safeEquals(getTargetVmFolderVid(), getTargetVmFolderCurrentVid()))
            return true;
        if (!ObjectUtils.safeEquals(getTargetPoolVid(), getTargetPoolCurrentVid()))
            return true;

        List<? extends ComponentMapping> componentMappings = getComponentMappings();
        if (componentMappings != null) {
            for (ComponentMapping cm : getComponentMappings()) {
                if (cm.hasEditChanges())
                    return true;
            }
        }
        return false;
    }

    /**
     * All bits of the mask must be set: with flags 5 (binary 101), hasFlag(1) gives 5&1=1, so
     * true; hasFlag(2) gives 0, so false; hasFlag(3) gives 1≠3, so false. A null getFlags throws
     * NullPointerException on unboxing.
     */
    public default boolean hasFlag(long flag) {
        return (getFlags() & flag) == flag;
    }

    /**
     * An empty list yields the shared immutable empty map, so callers must not add to the result.
     * With duplicates, the later mapping wins: mappings A and B both with source VID "v1" give
     * {v1→B}. A null list throws on isEmpty.
     */
    default public Map<String, ComponentMapping> getComponentVidToMapping() {
        List<? extends ComponentMapping> componentMappings = getComponentMappings();

        if (componentMappings.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ComponentMapping> mappings = new HashMap<>(componentMappings.size());
        for (ComponentMapping cm : componentMappings) {
            mappings.put(cm.getSourceVid(), cm);
        }
        return mappings;
    }

    /**
     * Same construction as getComponentVidToMapping but keyed by source identifier. The same rules
     * apply: an immutable empty map for an empty list, and the last mapping wins on a duplicate
     * key.
     */
    default public Map<String, ComponentMapping> getComponentIdentifierToMapping() {
        List<? extends ComponentMapping> componentMappings = getComponentMappings();

        if (componentMappings.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ComponentMapping> mappings = new HashMap<>(componentMappings.size());
        for (ComponentMapping cm : componentMappings) {
            mappings.put(cm.getSourceIdentifier(), cm);
        }
        return mappings;
    }

    /**
     * Identical references, including both null, count as the same parent. If exactly one side is
     * null the answer is false; otherwise the containers' ids decide.
     */
    default public boolean isSameParent(SourceContainer sourceContainer) {
        if (getParentContainer() == sourceContainer) {
            return true;
        }

        if ((getParentContainer() == null) || (sourceContainer == null)) {
            return false;
        }

        // Requires the current parent's id to be non-null, since equals is called on it. Two
        // distinct unsaved containers with null ids would throw here rather than compare.
        return getParentContainer().getId().equals(sourceContainer.getId());
    }
}
