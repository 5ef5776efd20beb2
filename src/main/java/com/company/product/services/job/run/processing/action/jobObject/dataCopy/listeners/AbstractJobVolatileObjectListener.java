/*
 * Records the volatile objects a plugin reports during a job with the volatile object service, and
 * keeps an in-memory map of those still active. Each report is checked, then converted under the
 * configured account through the run-as service into a service request. The request is sent to the
 * service, and only then is the object added to or removed from the map. Three object types
 * (pending transporter request, uncommitted savepoint, unrelease savepoint) are handled here with
 * HvType NONE and their own info classes; every other type goes through the subclass hooks for
 * info, HvType and integration type. Creation, removal and obsolete reports all build the same
 * four-field key, which lets a later removal find its creation.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import static com.company.product.services.core.facade.PluginDtoHelperService.fromPluginType;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.PluginConstants.PluginType;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.ReleaseBackupVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.TransporterVolatileObjectCustomInfo;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.UncommittedSavepointVolatileObjectCustomInfo;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.agent.volatiles.PendingTransporterRequestVolatileObjectInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.ReleaseBackupVolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.UncommittedSavepointVolatileObjectInfo;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractJobVolatileObjectListener implements JobVolatileObjectListener {

    private final VolatileObjectService volatileObjectService;
    private final RunAsService runAsService;
    private final ACTIVITY activity;
    private final AccountInfo accountInfo;
    private final Job job;

    /**
     * Keyed by constructUuid. The synchronized blocks below lock this same map, which
     * Collections.synchronizedMap uses as its own mutex, so compound steps and the values() copy
     * in getActiveObjects run under one lock.
     */
    private final Map<String, ReportObjectCreatedRequest> activeObjects = Collections.synchronizedMap(new HashMap<String, ReportObjectCreatedRequest>());

    public AbstractJobVolatileObjectListener(VolatileObjectService volatileObjectService, RunAsService runAsService, AccountInfo accountInfo, Job job, ACTIVITY activity) {
        this.volatileObjectService = volatileObjectService;
        this.runAsService = runAsService;
        this.accountInfo = accountInfo;
        this.job = job;
        this.activity = activity;
    }

    @Override
    public void reportCreation(ReportCreationRequest request) {
        // The role hint is required only here; removal and obsolete reports check just the
        // identifier and object type.
        if (StringUtils.isEmpty(request.getIdentifier()) || request.getObjectType() == null || request.getRoleHint() == null) {
            throw new IllegalArgumentException("incorrect object attribute value");
        }

        // The conversion and the service call run as accountInfo, while the argument check above
        // runs first in the caller's context, so a bad request throws before any run-as work.
        runAsService.runAsNoException(() -> {
                final HvType hvType = getHvType(request.getObjectType());
                final String integrationObjectType = getIntegrationObjectType(request.getObjectType());
                final VolatileObjectInfo info = getObjectInfoWrapper(request);

                final ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                        .setJob(job)
                        .setIntegrationObjectType(integrationObjectType)
                        .setHvType(hvType)
                        .setObjectInfo(info)
                        .setParentType(fromPluginType(hvType, request.getParentType()))
                        .setParentIdentifier(request.getParentIdentifier())
                        .setObjectType(fromPluginType(hvType, request.getObjectType()))
                        .setObjectIdentifier(request.getIdentifier())
                        .setLinkedParentIdentifier(request.getLinkedParentIdentifier())
                        .setLinkedParentType(fromPluginType(hvType, request.getLinkedParentType()))
                        .setLinkedObjectIdentifier(request.getLinkedIdentifier())
                        .setLinkedObjectType(fromPluginType(hvType, request.getLinkedObjectType()));
                // The object goes into the map only after create returns, so if create throws,
                // nothing is tracked for it.
                volatileObjectService.create(createRequest);

                synchronized (activeObjects) {
                    // A second creation with the same four key fields replaces the earlier request
                    // in the map.
                    activeObjects.put(constructUuid(createRequest), createRequest);
                }
        }, accountInfo);
    }

    private boolean isUncommittedSavepoint(PluginType objectType) {
        return PluginConstants.TYPE.UNCOMMITTED_SAVEPOINT.equals(objectType);
    }

    private boolean isPendingTransporterRequest(PluginType objectType) {
        return PluginConstants.TYPE.PENDING_TRANSPORTER_REQUEST.equals(objectType);
    }

    private boolean isBackupRelease(PluginType objectType) {
        return PluginConstants.TYPE.UNRELEASE_SAVEPOINT.equals(objectType);
    }

    /**
     * For the three built-in types the custom info is cast to the matching class, so the plugin
     * must supply that class: another class throws ClassCastException, and null custom info throws
     * NullPointerException at the first getter. For both savepoint types the request identifier
     * becomes the savepoint uuid and the parent identifier becomes the backup uuid.
     */
    private VolatileObjectInfo getObjectInfoWrapper(ReportCreationRequest request) {
        if (isPendingTransporterRequest(request.getObjectType())) {
            TransporterVolatileObjectCustomInfo customInfo = (TransporterVolatileObjectCustomInfo) request.getCustomInfo();
            return new PendingTransporterRequestVolatileObjectInfo()
                    .setTransporterHostInfo(customInfo.getTransporterHostInfo())
                    .setRequest(customInfo.getRequest());
        } else if (isUncommittedSavepoint(request.getObjectType())) {
            UncommittedSavepointVolatileObjectCustomInfo customInfo = (UncommittedSavepointVolatileObjectCustomInfo) request.getCustomInfo();
            return new UncommittedSavepointVolatileObjectInfo()
                    .setSavepointUuid(request.getIdentifier())
                    .setBackupUuid(request.getParentIdentifier())
                    .setStorageId(customInfo.getStorageId())
                    .setStorageUuid(customInfo.getStorageUuid())
                    .setBackupObjectSourceType(customInfo.getBackupObjectSourceType());
        } else if (isBackupRelease(request.getObjectType())) {
            ReleaseBackupVolatileObjectCustomInfo customInfo = (ReleaseBackupVolatileObjectCustomInfo) request.getCustomInfo();
            return new ReleaseBackupVolatileObjectInfo()
                    .setSavepointUuid(request.getIdentifier())
                    .setBackupUuid(request.getParentIdentifier())
                    .setStorageId(customInfo.getStorageId())
                    .setStorageUuid(customInfo.getStorageUuid());
        } else {
            return getObjectInfo(request);
        }
    }

    private HvType getHvType(PluginType objectType) {
        // Built-in types use NONE, and that value is also what fromPluginType receives when their
        // parent and object types are mapped.
        if (isPendingTransporterRequest(objectType) || isUncommittedSavepoint(objectType) || isBackupRelease(objectType)) {
            return HvType.NONE;
        } else {
            return getHvType();
        }
    }

    private String getIntegrationObjectType(PluginType objectType) {
        if (isPendingTransporterRequest(objectType) || isUncommittedSavepoint(objectType) || isBackupRelease(objectType)) {
            // For built-in types the integration type is the plugin type's string form; all others
            // take the subclass value.
            return objectType.toString();
        } else {
            return getIntegrationObjectType();
        }
    }

    /**
     * Called only for object types not handled above; it builds the info stored with the created
     * object.
     */
    protected abstract VolatileObjectInfo getObjectInfo(ReportCreationRequest request);

    protected abstract HvType getHvType();

    protected abstract String getIntegrationObjectType();

    @Override
    public void reportRemoval(ReportRemovalRequest request) {
        if (StringUtils.isEmpty(request.getIdentifier()) || request.getObjectType() == null) {
            throw new IllegalArgumentException("incorrect object attribute value");
        }

        runAsService.runAsNoException(() -> {
            final HvType hvType = getHvType(request.getObjectType());
            final String integrationObjectType = getIntegrationObjectType(request.getObjectType());

            // Carries the same parent type, parent identifier, object type and identifier as the
            // creation, mapped with the same HvType, so constructUuid yields the creation's key.
            final ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(hvType)
                    .setJob(job)
                    .setIntegrationObjectType(integrationObjectType)
                    .setParentType(fromPluginType(hvType, request.getParentType()))
                    .setParentIdentifier(request.getParentIdentifier())
                    .setObjectType(fromPluginType(hvType, request.getObjectType()))
                    .setObjectIdentifier(request.getIdentifier());
            // Removal is reported to the service even when this listener never tracked the object.
            volatileObjectService.reportRemoval(removeRequest);

            synchronized (activeObjects) {
                final ReportObjectCreatedRequest object = activeObjects.remove(constructUuid(removeRequest));
                if (object == null) {
                    // an untracked object is silently ignored
                }
            }
        }, accountInfo);
    }

    public void reportObsolete(ReportObsoleteRequest request) {
        if (StringUtils.isEmpty(request.getIdentifier()) || request.getObjectType() == null) {
            throw new IllegalArgumentException("incorrect object attribute value");
        }

        runAsService.runAsNoException(() -> {
            final HvType hvType = getHvType(request.getObjectType());
            final String integrationObjectType = getIntegrationObjectType(request.getObjectType());

            // A creation-style request is rebuilt from the report, without object info or linked
            // fields, because markObsolete takes a list of ReportObjectCreatedRequest; the list
            // here holds exactly this one entry.
            final ReportObjectCreatedRequest createdRequest = new ReportObjectCreatedRequest()
                    .setHvType(hvType)
                    .setJob(job)
                    .setIntegrationObjectType(integrationObjectType)
                    .setParentType(fromPluginType(hvType, request.getParentType()))
                    .setParentIdentifier(request.getParentIdentifier())
                    .setObjectType(fromPluginType(hvType, request.getObjectType()))
                    .setObjectIdentifier(request.getIdentifier());

            final List<ReportObjectCreatedRequest> createdRequests = new ArrayList<>();
            createdRequests.add(createdRequest);
            volatileObjectService.markObsolete(new MarkObsoleteRequest().setObjects(createdRequests));

            synchronized (activeObjects) {
                final ReportObjectCreatedRequest object = activeObjects.remove(constructUuid(createdRequest));
                if (object == null) {
                    // an untracked object is silently ignored
                }
            }
        }, accountInfo);
    }

    /**
     * Returns a copy taken under the map lock, so callers can iterate it while reports keep
     * arriving; later changes don't show up in it.
     */
    public List<ReportObjectCreatedRequest> getActiveObjects() {
        synchronized (activeObjects) {
            return new ArrayList<>(activeObjects.values());
        }
    }

    /**
     * Plain concatenation with no separator, where null parts appear as "null". For example,
     * parent type VM, parent id 10, object type SNAPSHOT and id 5 give "VM10SNAPSHOT5". Both
     * overloads must build the key the same way, or removals stop matching creations.
     */
    private String constructUuid(ReportObjectCreatedRequest request) {
        return request.getParentType() + request.getParentIdentifier() + request.getObjectType() + request.getObjectIdentifier();
    }

    private String constructUuid(ReportObjectRemovedRequest request) {
        return request.getParentType() + request.getParentIdentifier() + request.getObjectType() + request.getObjectIdentifier();
    }

	public ACTIVITY getActivity() {
		return activity;
	}
}
