/*
 * Answers whether a job refers to a given VID and, if so, under which labelled locations. run
 * reattaches the request's job and hands it to containsReferencesTo. That method checks three
 * groups in turn and stops at the first hit: first the job's containers, objects, child objects
 * and component mappings, then each site recovery action, then the job options plus, on request,
 * schedule trigger items. Each group fills its own map from VID to label list through addToMap,
 * and isVidUsed tests that map against the VID, falling back to the optional callback. The filter
 * decides which source-side and target-side references are gathered.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure2;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.SiteRecoveryActionServiceException;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component. The three autowired services supply site recovery action contents, scan server
 * records and the transporter VID for real-time replication jobs. gr, alerter and
 * integrationLocatorService are inherited from AbstractJobManagementOperation.
 */
@Component
public class CheckJobContainsReferencesOperation extends AbstractJobManagementOperation {

    @Autowired
    private SiteRecoveryActionService siteRecoveryActionService;

    @Autowired
    private ScanServerService scanServerService;

    /**
     * Only consulted for jobs of type REAL_TIME_REPLICATION, and only when sources are included.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Label strings, one per kind of location, are looked up through Lang.get once per instance at
     * construction. They become the entries of each VID's location list, so the response names
     * where a VID was found by these labels.
     */
    private final String SOURCE_TRANSPORTER = Lang.get("services.job.contains.source.transporter");
    private final String TARGET_TRANSPORTER = Lang.get("services.job.contains.target.transporter");
    private final String SOURCE_REPLACEMENT_TRANSPORTER = Lang.get("services.job.contains.source.replacement.transporter");
    private final String TARGET_REPLACEMENT_TRANSPORTER = Lang.get("services.job.contains.target.replacement.transporter");
    private final String PROXY_TRANSPORTER = Lang.get("services.job.contains.proxy.transporter");
    private final String CUSTOM_SOURCE_TRANSPORTER = Lang.get("services.job.contains.source.custom.transporter");
    private final String CUSTOM_TARGET_TRANSPORTER = Lang.get("services.job.contains.target.custom.transporter");
    private final String CUSTOM_SOURCE_REPLACEMENT_TRANSPORTER = Lang.get("services.job.contains.source.custom.replacement.transporter");
    private final String CUSTOM_TARGET_REPLACEMENT_TRANSPORTER = Lang.get("services.job.contains.target.custom.replacement.transporter");

    /**
     * Label for schedule trigger items, recorded only when the request asks for schedule info and
     * whatever the filter is.
     */
    private final String SCHEDULE_TRIGGER_ITEM = Lang.get("services.job.contains.trigger.item");

    /**
     * RE_IP and NETWORK_MAPPING label every entry of the options' VID lists, under any filter.
     */
    private final String RE_IP = Lang.get("services.job.contains.reip");
    private final String NETWORK_MAPPING = Lang.get("services.job.contains.network.mapping");

    /**
     * Label for the scan server resolved from the options' numeric scan server id.
     */
    private final String SCAN_SERVER = Lang.get("services.job.contains.scanserver.mapping");

    /**
     * Sole label returned when no key matched directly but the callback accepted the gathered VID
     * set.
     */
    private final String CUSTOM_CALLBACK = Lang.get("services.job.contains.custom.callback");

    // LOCATIONS

    /*
        Container/LU's
     */
    private final String SOURCE_LU = Lang.get("services.job.contains.source.lu");
    /**
     * Label for each entry of a container's target VID list, gathered when targets are included.
     */
    private final String SOURCE_LU_DEFAULT_TARGET_LU = Lang.get("services.job.contains.source.lu.default.target.lu");

    private final String SCREENSHOT_VERIFICATION_TARGET_HOST = Lang.get("services.job.contains.sv.host");
    private final String SCREENSHOT_VERIFICATION_TARGET_STORAGE = Lang.get("services.job.contains.sv.storage");

    /* JobObjects Sources */
    private final String JO_SOURCE_VM = Lang.get("services.job.contains.source.vm");
    private final String JO_SOURCE_SAVEPOINT = Lang.get("services.job.contains.source.sp");
    private final String JO_CREDENTIALS = Lang.get("services.job.contains.credentials");
    private final String JO_EXCHANGE_LT_CREDENTIALS = Lang.get("services.job.contains.exchange.lt.credentials");
    private final String JO_SQL_LT_CREDENTIALS = Lang.get("services.job.contains.sql.lt.credentials");

    /* JobObjects Targets */
    private final String JO_TARGET_STORAGE = Lang.get("services.job.contains.jo.storage");
    private final String JO_TARGET_LU = Lang.get("services.job.contains.jo.target.lu");
    private final String JO_TARGET = Lang.get("services.job.contains.jo.target");

    private final String JO_TARGET_FOLDER = Lang.get("services.job.contains.jo.target.folder");
    private final String JO_TARGET_POOL = Lang.get("services.job.contains.jo.target.pool");

    /**
     * The *_CURRENT labels are only recorded when includeCurrentInfo is set, for the current-value
     * counterparts of the planned target fields.
     */
    private final String JO_TARGET_LU_CURRENT = Lang.get("services.job.contains.jo.target.lu.current");
    private final String JO_TARGET_STORAGE_CURRENT = Lang.get("services.job.contains.jo.storage.current");
    private final String JO_TARGET_FOLDER_CURRENT = Lang.get("services.job.contains.jo.target.folder.current");
    private final String JO_TARGET_POOL_CURRENT = Lang.get("services.job.contains.jo.target.pool.current");

    private final String JO_SOURCE_TRANSPORTER = Lang.get("services.job.contains.jo.source.transporter");

    /* ComponentMappings Sources */
    private final String CM_SOURCE = Lang.get("services.job.contains.cm.source");

    /* ComponentMappings Targets */
    private final String CM_TARGET = Lang.get("services.job.contains.cm.target");
    private final String CM_TARGET_AZ = Lang.get("services.job.contains.cm.target.az");
    private final String CM_TARGET_SG = Lang.get("services.job.contains.cm.target.sg");

    /**
     * Component mapping counterparts of the current labels, also gated by includeCurrentInfo.
     */
    private final String CM_TARGET_CURRENT = Lang.get("services.job.contains.cm.target.current");
    private final String CM_TARGET_AZ_CURRENT = Lang.get("services.job.contains.cm.target.az.current");
    private final String CM_TARGET_SG_CURRENT = Lang.get("services.job.contains.cm.target.sg.current");

    private final String JO_TARGET_VPC = Lang.get("services.job.contains.jo.target.vpc");
    private final String JO_TARGET_KEY_PAIR = Lang.get("services.job.contains.jo.target.key.pair");

    private final String JO_REIP_CREDENTIALS = Lang.get("services.job.contains.reip.credentials");

    private final String JO_FILE_INDEXING_CREDENTIALS = Lang.get("services.job.contains.file.indexing.credentials");

    /* Action Sources and Targets */
    private final String AO_SOURCE_VM = Lang.get("services.action.contains.source.vm");
    /**
     * AO_* labels describe references found inside site recovery actions rather than in the job's
     * own objects. AO_SOURCE_JOB and AO_SOURCE_REPOSITORY cover run/stop job and attach/detach
     * repository actions.
     */
    private final String AO_SOURCE_SAVEPOINT = Lang.get("services.action.contains.source.sp");
    private final String AO_CREDENTIALS = Lang.get("services.action.contains.credentials");
    private final String AO_TARGET = Lang.get("services.action.contains.ao.target");
    private final String AO_TARGET_LU = Lang.get("services.action.contains.ao.target.lu");
    private final String AO_TARGET_STORAGE = Lang.get("services.action.contains.ao.storage");
    private final String AO_TARGET_VPC = Lang.get("services.action.contains.ao.target.vpc");
    private final String AO_TARGET_KEY_PAIR = Lang.get("services.action.contains.ao.target.key.pair");
    private final String AO_SOURCE_JOB = Lang.get("services.action.contains.ao.source.job");
    private final String AO_SOURCE_REPOSITORY = Lang.get("services.action.contains.ao.source.repository");

    /**
     * Labels for references gathered from the job options: the storage snapshot storage, the
     * transporter pool and the encryption credential.
     */
    private final String STORAGE_SNAPSHOT = Lang.get("services.job.contains.source.storage.snapshot");
    private final String TRANSPORTER_POOL = Lang.get("services.job.contains.transporter.pool");
    private final String ENCRYPTION_CREDENTIALS = Lang.get("services.job.contains.encryption.credentials");

    /**
     * Read-only transaction that does not roll back on any Throwable. Every failure, including the
     * null-job check below, is rethrown as a JobServiceException wrapping the original cause, so
     * callers only ever see that one checked type.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public CheckJobContainsReferencesResponse run(CheckJobContainsReferencesRequest request) throws JobServiceException {
        try {
            if (request.getJob() == null) {
                throw new IllegalArgumentException("empty job was supplied");
            }
            // The job is reattached through gr before its containers, objects, actions and options
            // are walked. The reattached instance, not the request's, is the one inspected.
            Job job = gr.reattach(request.getJob());
            // The pair's first value says whether the VID was found. The second is the label list
            // for it, or null when it was not found.
            Pair<Boolean, List<String>> result = containsReferencesTo(job, request.getVid(),
                    request.isIncludeCurrentInfo(), request.isIncludeScheduleInfo(), request.getFilter(), request.getCallback());
            return new CheckJobContainsReferencesResponse(result.getOne(), result.getTwo());
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }

    }

    /*
      {VID: ["Locations"]}
     */
    private Pair<Boolean, List<String>> containsReferencesTo(Job job, String vidToCheck, boolean includeCurrentInfo,
                                                             boolean includeScheduleInfo, Job.FILTER_TYPE filter, @N ExecuteClosure2 callback) {

        // Groups are checked in a fixed order and the first hit wins: job content, then actions,
        // then options. A VID found as a source VM is reported with only the labels from the
        // content map, even if the options also reference it, because the later maps are never
        // built.
        Pair<Boolean, List<String>> childResult = containsChildReferencesTo(job, vidToCheck, includeCurrentInfo, filter, callback);
        if (childResult.getOne()) {
            return childResult;
        }

        // Actions are optional; a null or empty list skips this group.
        if (job.getActions() != null && !job.getActions().isEmpty()) {
            try {
                Pair<Boolean, List<String>> siteRecoveryResult = containsSiteRecoveryActionReferencesTo(job.getActions(), vidToCheck, filter, callback);
                if (siteRecoveryResult.getOne()) {
                    return siteRecoveryResult;
                }
            } catch (SiteRecoveryActionServiceException e) {
                // The error is reported, and any actions after the failing one are not examined.
                // The scan then continues with the job options.
                alerter.error(e);
            }
        }

        // Options and schedule triggers share one fresh map, separate from the maps used above.
        Map<String, List<String>> vidMap = new HashMap<>();
        collectContainingReferenceJobOptions(job, job.getJobOptions(), filter, vidMap);

        // Trigger items are added whatever the filter is.
        if (includeScheduleInfo) {
            for (JobScheduleProperties jobScheduleProperties : job.getJobSchedules()) {
                if (jobScheduleProperties.getTriggerItem() != null) {
                    addToMap(vidMap, jobScheduleProperties.getTriggerItem(), SCHEDULE_TRIGGER_ITEM);
                }
            }
        }

        // isVidUsed returns null for no hit, which falls through to the (false, null) result
        // below.
        Pair<Boolean, List<String>> checkResult = isVidUsed(vidToCheck, vidMap, callback);
        if (checkResult != null) {
            return checkResult;
        }

        return new ImmutablePair<>(false, null);
    }

    /**
     * Builds one map from every container, job object, child job object and component mapping of
     * the job, keyed by VID and holding the labels under which each appears, then tests it once.
     * SOURCES keeps only source-side fields, TARGETS only target-side ones and ALL both. Any other
     * value, including null, leaves all three flags false, so the map stays empty.
     */
    private Pair<Boolean, List<String>> containsChildReferencesTo(Job job, String vidToCheck, boolean includeCurrentInfo,
                                                                  Job.FILTER_TYPE filter, @N ExecuteClosure2 callback) {

        // Comparing the constants with equals lets a null filter through without an exception; at
        // most one of the three flags is true.
        boolean sourcesOnly = Job.FILTER_TYPE.SOURCES.equals(filter);
        boolean targetsOnly = Job.FILTER_TYPE.TARGETS.equals(filter);
        boolean all = Job.FILTER_TYPE.ALL.equals(filter);

        // The initial capacity of 30 is only a sizing hint; the map grows as needed.
        Map<String, List<String>> vidMap = new HashMap<>(30);

        // Each container contributes its source VID and, when the list is present, every VID of
        // its target list.
        for (JobContainer js : job.getContainers()) {
            if (all || sourcesOnly) {
                addToMap(vidMap, js.getSourceVid(), SOURCE_LU);
            }

            {
                if (js.getTargetVid() != null && (all || targetsOnly)) {
                    js.getTargetVid().forEach(it -> addToMap(vidMap, it, SOURCE_LU_DEFAULT_TARGET_LU));
                }
            }
        }

        for (JobObject jo : job.getObjects()) {
            if (all || sourcesOnly) {
                addToMap(vidMap, jo.getSourceVid(), JO_SOURCE_VM);
                // For real-time replication jobs, the service is asked for a transporter VID tied
                // to the VID under test and this object's source VID. A null or empty answer adds
                // nothing.
                if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    String ioFilterDaemonTransporterVid = realtimeReplicationJobService.getIoFilterDaemonTransporterVid(vidToCheck, jo.getSourceVid());
                    if (ioFilterDaemonTransporterVid != null && !ioFilterDaemonTransporterVid.isEmpty()) {
                        addToMap(vidMap, ioFilterDaemonTransporterVid, JO_SOURCE_TRANSPORTER);
                    }
                }
                // Unset getters are harmless here: addToMap files them under a null key, which
                // isVidUsed removes before matching.
                addToMap(vidMap, jo.getSavepointVid(), JO_SOURCE_SAVEPOINT);
                addToMap(vidMap, jo.getCredentialVid(), JO_CREDENTIALS);
                addToMap(vidMap, jo.getReipCredentialVid(), JO_REIP_CREDENTIALS);
                addToMap(vidMap, jo.getExchangeLogTruncationCredentialVid(), JO_EXCHANGE_LT_CREDENTIALS);
                addToMap(vidMap, jo.getSqlLogTruncationCredentialVid(), JO_SQL_LT_CREDENTIALS);
                addToMap(vidMap, jo.getFileIndexingCredentialVid(), JO_FILE_INDEXING_CREDENTIALS);
            }
            if (all || targetsOnly) {
                addToMap(vidMap, jo.getTargetVid(), JO_TARGET);
                addToMap(vidMap, jo.getTargetLuVid(), JO_TARGET_LU);
                addToMap(vidMap, jo.getTargetStorageVid(), JO_TARGET_STORAGE);
                addToMap(vidMap, jo.getTargetVpcVid(), JO_TARGET_VPC);
                addToMap(vidMap, jo.getTargetKeyPairVid(), JO_TARGET_KEY_PAIR);
                addToMap(vidMap, jo.getTargetVmFolderVid(), JO_TARGET_FOLDER);
                addToMap(vidMap, jo.getTargetPoolVid(), JO_TARGET_POOL);

                // Current-value fields are only gathered on request.
                if (includeCurrentInfo) {
                    addToMap(vidMap, jo.getTargetLuCurrentVid(), JO_TARGET_LU_CURRENT);
                    addToMap(vidMap, jo.getTargetStorageCurrentVid(), JO_TARGET_STORAGE_CURRENT);
                    addToMap(vidMap, jo.getTargetVmFolderCurrentVid(), JO_TARGET_FOLDER_CURRENT);
                    addToMap(vidMap, jo.getTargetPoolCurrentVid(), JO_TARGET_POOL_CURRENT);
                }
            }
            // Component mappings are walked under every filter, but each of their fields is still
            // gated by it. The security group lists are iterated directly, so a null list would
            // throw NullPointerException.
            for (ComponentMapping cm : jo.getComponentMappings()) {
                if (all || sourcesOnly) {
                    addToMap(vidMap, cm.getSourceVid(), CM_SOURCE);
                }
                if (all || targetsOnly) {
                    addToMap(vidMap, cm.getTargetVid(), CM_TARGET);
                    addToMap(vidMap, cm.getAvailabilityZoneVid(), CM_TARGET_AZ);

                    for (String sgVid : cm.getSecurityGroupVidList()) {
                        addToMap(vidMap, sgVid, CM_TARGET_SG);
                    }

                    if (includeCurrentInfo) {
                        addToMap(vidMap, cm.getTargetCurrentVid(), CM_TARGET_CURRENT);
                        addToMap(vidMap, cm.getAvailabilityZoneCurrentVid(), CM_TARGET_AZ_CURRENT);

                        for (String sgVid : cm.getSecurityGroupCurrentVidList()) {
                            addToMap(vidMap, sgVid, CM_TARGET_SG_CURRENT);
                        }
                    }
                }
            }
            // Objects without children skip straight to the next object.
            if (jo.getChildren() == null || jo.getChildren().isEmpty()) {
                continue;
            }
            // Child objects share their parent's labels, so a match does not tell whether it came
            // from a parent or a child.
            for (ChildJobObject childJo : jo.getChildren()) {
                if (all || sourcesOnly) {
                    addToMap(vidMap, childJo.getSourceVid(), JO_SOURCE_VM);
                    addToMap(vidMap, childJo.getSavepointVid(), JO_SOURCE_SAVEPOINT);
                    addToMap(vidMap, childJo.getCredentialVid(), JO_CREDENTIALS);
                    addToMap(vidMap, childJo.getReipCredentialVid(), JO_REIP_CREDENTIALS);
                    addToMap(vidMap, childJo.getExchangeLogTruncationCredentialVid(), JO_EXCHANGE_LT_CREDENTIALS);
                    addToMap(vidMap, childJo.getSqlLogTruncationCredentialVid(), JO_SQL_LT_CREDENTIALS);
                    addToMap(vidMap, childJo.getFileIndexingCredentialVid(), JO_FILE_INDEXING_CREDENTIALS);
                }
                if (all || targetsOnly) {
                    addToMap(vidMap, childJo.getTargetVid(), JO_TARGET);
                    addToMap(vidMap, childJo.getTargetLuVid(), JO_TARGET_LU);
                    addToMap(vidMap, childJo.getTargetStorageVid(), JO_TARGET_STORAGE);
                    addToMap(vidMap, childJo.getTargetVpcVid(), JO_TARGET_VPC);
                    addToMap(vidMap, childJo.getTargetKeyPairVid(), JO_TARGET_KEY_PAIR);
                    addToMap(vidMap, childJo.getTargetVmFolderVid(), JO_TARGET_FOLDER);

                    if (includeCurrentInfo) {
                        addToMap(vidMap, childJo.getTargetLuCurrentVid(), JO_TARGET_LU_CURRENT);
                        addToMap(vidMap, childJo.getTargetStorageCurrentVid(), JO_TARGET_STORAGE_CURRENT);
                        addToMap(vidMap, childJo.getTargetVmFolderCurrentVid(), JO_TARGET_FOLDER_CURRENT);
                    }
                }
                for (ComponentMapping cm : childJo.getComponentMappings()) {
                    if (all || sourcesOnly) {
                        addToMap(vidMap, cm.getSourceVid(), CM_SOURCE);
                    }
                    if (all || targetsOnly) {
                        addToMap(vidMap, cm.getTargetVid(), CM_TARGET);
                        addToMap(vidMap, cm.getAvailabilityZoneVid(), CM_TARGET_AZ);

                        for (String sgVid : cm.getSecurityGroupVidList()) {
                            addToMap(vidMap, sgVid, CM_TARGET_SG);
                        }

                        if (includeCurrentInfo) {
                            addToMap(vidMap, cm.getTargetCurrentVid(), CM_TARGET_CURRENT);
                            addToMap(vidMap, cm.getAvailabilityZoneCurrentVid(), CM_TARGET_AZ_CURRENT);

                            for (String sgVid : cm.getSecurityGroupCurrentVidList()) {
                                addToMap(vidMap, sgVid, CM_TARGET_SG_CURRENT);
                            }
                        }
                    }
                }

            }
        }

        // Single test over everything gathered. The callback, if any, sees every VID of this map.
        Pair<Boolean, List<String>> checkResult = isVidUsed(vidToCheck, vidMap, callback);
        if (checkResult != null) {
            return checkResult;
        }

        return new ImmutablePair<>(false, null);
    }

    /**
     * Unlike the job content, each action gets its own map and is tested as soon as it is filled.
     * The first matching action ends the loop, and only its labels are returned. Failover and
     * failback actions contribute containers, objects and component mappings. Start/stop actions
     * contribute only source containers and objects. Run/stop job actions contribute their jobs'
     * VIDs, and repository actions the repository VID. Any other type adds nothing from the
     * switch, but its options are still checked.
     */
    private Pair<Boolean, List<String>> containsSiteRecoveryActionReferencesTo(List<SiteRecoveryAction> actions, String vidToCheck,
                                                                               Job.FILTER_TYPE filter, @N ExecuteClosure2 callback) throws SiteRecoveryActionServiceException {
        boolean sourcesOnly = Job.FILTER_TYPE.SOURCES.equals(filter);
        boolean targetsOnly = Job.FILTER_TYPE.TARGETS.equals(filter);
        boolean all = Job.FILTER_TYPE.ALL.equals(filter);

        for (SiteRecoveryAction action : actions) {
            Map<String, List<String>> vidMap = new HashMap<>(30);

            switch (action.getType()) {
                case VMWARE_FAILOVER:
                case HYPERV_FAILOVER:
                case AWS_FAILOVER:
                case VMWARE_FAILBACK:
                case HYPERV_FAILBACK:
                case AWS_FAILBACK:
                    // Contents are fetched from the service rather than read off the action.
                    List<? extends SourceContainer> sourceContainers = siteRecoveryActionService.getActionContainers(action);
                    List<? extends SourceObject> sourceObjects = siteRecoveryActionService.getActionObjects(action);

                    for (SourceContainer container : sourceContainers) {
                        if (all || sourcesOnly) {
                            addToMap(vidMap, container.getSourceVid(), SOURCE_LU);
                        }
                    }
                    for (SourceObject object : sourceObjects) {
                        if (all || sourcesOnly) {
                            addToMap(vidMap, object.getSourceVid(), AO_SOURCE_VM);
                            addToMap(vidMap, object.getSavepointVid(), AO_SOURCE_SAVEPOINT);
                            addToMap(vidMap, object.getCredentialVid(), AO_CREDENTIALS);
                            // The re-IP credential shares the AO_CREDENTIALS label. A VID used
                            // both as credential and as re-IP credential is therefore listed with
                            // that label twice.
                            addToMap(vidMap, object.getReipCredentialVid(), AO_CREDENTIALS);
                        }
                        if (all || targetsOnly) {
                            addToMap(vidMap, object.getTargetVid(), AO_TARGET);
                            addToMap(vidMap, object.getTargetLuVid(), AO_TARGET_LU);
                            addToMap(vidMap, object.getTargetStorageVid(), AO_TARGET_STORAGE);
                            addToMap(vidMap, object.getTargetVpcVid(), AO_TARGET_VPC);
                            addToMap(vidMap, object.getTargetKeyPairVid(), AO_TARGET_KEY_PAIR);
                        }

                        // No current-value fields are gathered for actions; this method has no
                        // includeCurrentInfo parameter.
                        for (ComponentMapping cm : object.getComponentMappings()) {
                            if (all || sourcesOnly) {
                                addToMap(vidMap, cm.getSourceVid(), CM_SOURCE);
                            }
                            if (all || targetsOnly) {
                                addToMap(vidMap, cm.getTargetVid(), CM_TARGET);
                                addToMap(vidMap, cm.getAvailabilityZoneVid(), CM_TARGET_AZ);

                                for (String sgVid : cm.getSecurityGroupVidList()) {
                                    addToMap(vidMap, sgVid, CM_TARGET_SG);
                                }
                            }
                        }
                    }
                    break;

                case VMWARE_START_VM:
                case VMWARE_STOP_VM:
                case HYPERV_START_VM:
                case HYPERV_STOP_VM:
                case AWS_START_INSTANCE:
                case AWS_STOP_INSTANCE:
                    // Start/stop actions only contribute sources, so under TARGETS the switch adds
                    // nothing for them.
                    for (SourceContainer container : siteRecoveryActionService.getActionContainers(action)) {
                        if (all || sourcesOnly) {
                            addToMap(vidMap, container.getSourceVid(), SOURCE_LU);
                        }
                    }
                    for (SourceObject object : siteRecoveryActionService.getActionObjects(action)) {
                        if (all || sourcesOnly) {
                            addToMap(vidMap, object.getSourceVid(), AO_SOURCE_VM);
                        }
                    }
                    break;
                case RUN_JOB:
                case STOP_JOB:
                    // action is replaced by the detailed instance. That replacement is also the
                    // one whose options and job are read after the switch.
                    action = siteRecoveryActionService.getWithDetails(action);
                    List<Job> jobs = action.getSiteRecoveryRunStopJobActionDetails().getJobs();
                    for (Job job : jobs) {
                        if (all || sourcesOnly) {
                            // Each job is turned into a VID through InventoryTypeService.toVid
                            // before being filed.
                            addToMap(vidMap, InventoryTypeService.toVid(job), AO_SOURCE_JOB);
                        }
                    }
                    break;
                case ATTACH_REPOSITORY:
                case DETACH_REPOSITORY:
                    action = siteRecoveryActionService.getWithDetails(action);
                    // The repository VID is read from the detailed instance and is filed only
                    // under SOURCES or ALL.
                    String repositoryVid = action.getSiteRecoveryAttachDetachRepoActionDetails().getRepositoryVid();
                    if (all || sourcesOnly) {
                        addToMap(vidMap, repositoryVid, AO_SOURCE_REPOSITORY);
                    }
                    break;
            }

            // Options are optional for actions. When present, they are collected with the action's
            // job, which the storage snapshot lookup needs.
            if (action.getOptions() != null) {
                collectContainingReferenceJobOptions(action.getJob(), action.getOptions(), filter, vidMap);
            }

            // The callback can thus run once per action, on each action's own VID set, as well as
            // for the content and options maps.
            Pair<Boolean, List<String>> checkResult = isVidUsed(vidToCheck, vidMap, callback);
            if (checkResult != null) {
                return checkResult;
            }
        }

        return new ImmutablePair<>(false, null);
    }

    /**
     * Cleans the map and tests it against vidToCheck. A direct match returns true with every label
     * recorded for that VID, in the order added and with duplicates kept. Only when there is no
     * direct match is the callback asked. It receives the live key set and must return
     * Boolean.TRUE to count as a hit; any other value, including null, counts as no. A null result
     * means no hit at all.
     */
    private Pair<Boolean, List<String>> isVidUsed(String vidToCheck, Map<String, List<String>> vidMap, ExecuteClosure2 callback) {

        // The null key, created by addToMap for unset fields, is dropped before removeIf so the
        // validator is never handed null. Keys that ValidationUtils.isValidVid rejects are then
        // removed, so they can neither match nor reach the callback.
        vidMap.remove(null);
        vidMap.keySet().removeIf(it -> !ValidationUtils.isValidVid(it));

        for (String vid : vidMap.keySet()) {
            // With a non-empty map, a null vidToCheck throws NullPointerException here, which run
            // wraps in JobServiceException.
            if (vidToCheck.equals(vid)) {
                // Example: with filter ALL, a VID that is the source VM of one object and the
                // target of another yields the JO_SOURCE_VM and JO_TARGET labels, in that order.
                return new ImmutablePair<>(true, vidMap.get(vid));
            }
        }

        if (callback != null && Boolean.TRUE.equals(callback.execute(vidMap.keySet()))) {
            return new ImmutablePair<>(true, CollectionUtils.arl(CUSTOM_CALLBACK));
        }

        return null;
    }

    /**
     * Appends the label to the VID's list, creating the list on first use. A null VID becomes a
     * null key, which HashMap accepts. Repeated VID/label pairs are kept as duplicates.
     */
    private void addToMap(Map<String, List<String>> vidMap, String vid, String location) {
        List<String> locationList = vidMap.computeIfAbsent(vid, k -> new ArrayList<>());
        locationList.add(location);
    }

    /**
     * Adds references held by job options to the given map, and jobOptions must be non-null. Proxy
     * transporter, encryption credential, re-IP rules, network mappings, scan server, verification
     * host and storage, and storage snapshot storage are added under every filter. Source and
     * target transporters, including custom ones from transporter mappings, follow SOURCES,
     * TARGETS or ALL. The transporter pool is added only under ALL.
     */
    private void collectContainingReferenceJobOptions(Job job, JobOptions jobOptions,
                                                      Job.FILTER_TYPE filter, Map<String, List<String>> vidMap) {
        if (jobOptions.getProxyTransporterHost() != null) {
            addToMap(vidMap, InventoryTypeService.toVid(jobOptions.getProxyTransporterHost()), PROXY_TRANSPORTER);
        }

        // The credential id becomes a VID of the credential resource type before it is filed.
        if (hasReferenceEncryptionCredential(jobOptions)) {
            addToMap(vidMap, InventoryTypeService
                    .toVid(ResourceConstants.TYPE.CREDENTIAL.getValue(), jobOptions.getEncryptionPasswordId()), ENCRYPTION_CREDENTIALS);
        }

        if (Job.FILTER_TYPE.SOURCES.equals(filter) || Job.FILTER_TYPE.ALL.equals(filter)) {
            if (jobOptions.getSourceTransporterHost() != null) {
                addToMap(vidMap, InventoryTypeService.toVid(jobOptions.getSourceTransporterHost()), SOURCE_TRANSPORTER);
            }

            if (jobOptions.getSourceReplacementTransporterHost() != null) {
                addToMap(vidMap, InventoryTypeService.toVid(jobOptions.getSourceReplacementTransporterHost()), SOURCE_REPLACEMENT_TRANSPORTER);
            }
        }

        if (Job.FILTER_TYPE.TARGETS.equals(filter) || Job.FILTER_TYPE.ALL.equals(filter)) {
            if (jobOptions.getTargetTransporterHost() != null) {
                addToMap(vidMap, InventoryTypeService.toVid(jobOptions.getTargetTransporterHost()), TARGET_TRANSPORTER);
            }

            if (jobOptions.getTargetReplacementTransporterHost() != null) {
                addToMap(vidMap, InventoryTypeService.toVid(jobOptions.getTargetReplacementTransporterHost()), TARGET_REPLACEMENT_TRANSPORTER);
            }
        }

        if (Job.FILTER_TYPE.ALL.equals(filter)) {
            if (jobOptions.getTransporterPool() != null) {
                addToMap(vidMap, InventoryTypeService.toVid(jobOptions.getTransporterPool()), TRANSPORTER_POOL);
            }
        }

        // Each mapping can be filed as source, target or both, depending on isSourceKind and
        // isTargetKind, each under its own custom label. Under ALL, a mapping of both kinds
        // records its host twice.
        if (jobOptions.getTransporterMapping() != null) {
            for (TransporterMapping tm : jobOptions.getTransporterMapping()) {
                if (Job.FILTER_TYPE.SOURCES.equals(filter) || Job.FILTER_TYPE.ALL.equals(filter)) {
                    if (tm.isSourceKind()) {

                        if (tm.getTransporterHost() != null) {
                            addToMap(vidMap, InventoryTypeService.toVid(tm.getTransporterHost()), CUSTOM_SOURCE_TRANSPORTER);
                        }

                        if (tm.getReplacementTransporterHost() != null) {
                            addToMap(vidMap, InventoryTypeService.toVid(tm.getReplacementTransporterHost()), CUSTOM_SOURCE_REPLACEMENT_TRANSPORTER);
                        }
                    }
                }

                if (Job.FILTER_TYPE.TARGETS.equals(filter) || Job.FILTER_TYPE.ALL.equals(filter)) {
                    if (tm.isTargetKind()) {

                        if (tm.getTransporterHost() != null) {
                            addToMap(vidMap, InventoryTypeService.toVid(tm.getTransporterHost()), CUSTOM_TARGET_TRANSPORTER);
                        }

                        if (tm.getReplacementTransporterHost() != null) {
                            addToMap(vidMap, InventoryTypeService.toVid(tm.getReplacementTransporterHost()), CUSTOM_TARGET_REPLACEMENT_TRANSPORTER);
                        }
                    }
                }
            }
        }

        if (jobOptions.getReIpRuleVidList() != null) {
            jobOptions.getReIpRuleVidList().forEach(it -> addToMap(vidMap, it, RE_IP));
        }

        if (jobOptions.getNetworkMappingVidList() != null) {
            jobOptions.getNetworkMappingVidList().forEach(it -> addToMap(vidMap, it, NETWORK_MAPPING));
        }


        // An id of 0 is treated like no scan server. If the lookup fails, the error is reported
        // and the remaining options are still collected.
        if (jobOptions.getScanServerId() != null && jobOptions.getScanServerId() != 0) {
            try {
                ScanServer scanServer = scanServerService.getScanServer(jobOptions.getScanServerId());
                addToMap(vidMap, InventoryTypeService.toVid(scanServer), SCAN_SERVER);
            } catch (ScanServerServiceException e) {
                alerter.error(e);
            }
        }

        if (jobOptions.getVmVerificationTargetVid() != null) {
            addToMap(vidMap, jobOptions.getVmVerificationTargetVid(), SCREENSHOT_VERIFICATION_TARGET_HOST);
        }

        if (jobOptions.getVmVerificationStorageVid() != null) {
            addToMap(vidMap, jobOptions.getVmVerificationStorageVid(), SCREENSHOT_VERIFICATION_TARGET_STORAGE);
        }

        // A null mode or NONE skips the storage snapshot lookup. Otherwise the integration is
        // picked by the job's hv type, and its storage VID is added only when the response reports
        // a storage mapping.
        if (jobOptions.getBackupFromStorageSnapshotMode() != null && !JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE.equals(jobOptions.getBackupFromStorageSnapshotMode())) {
            StorageSnapshotServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(job.getHvType());
            GetSupportedStorageSnapshotResponse response = integration.getSupportedStorageSnapshot(job, null);
            if (response.hasStorageMapping()) {
                addToMap(vidMap, response.getStorageVid(), STORAGE_SNAPSHOT);
            }
        }
    }

    /**
     * True only when backup encryption is enabled and an encryption password id is present; both
     * are needed to build the credential VID.
     */
    private boolean hasReferenceEncryptionCredential(JobOptions jobOptions) {
        return jobOptions.isUseBackupEncryption() && jobOptions.getEncryptionPasswordId() != null;
    }
}
