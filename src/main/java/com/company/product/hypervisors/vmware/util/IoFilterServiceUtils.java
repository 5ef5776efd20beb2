/*
 * Wraps vSphere IO filter management and SPBM storage-policy calls that set up a replication IO
 * filter on a cluster and attach a matching policy to virtual machines. The filter lifecycle
 * methods locate the cluster's filter through getClusterIoFilterInfo, pass its ID to
 * IoFilterManager and return the resulting vCenter Task. The policy methods each open a
 * short-lived SPBMService using the session cookie from the existing VIM connection and close it
 * when they finish. The NBR_STORAGE_POLICY policy, which createPbm creates when it is absent, must
 * exist before assignStoragePolicyToVirtualMachine can find it. The only shared state is LOCK,
 * which serializes the final check-and-create of that policy.
 */
package com.company.product.hypervisors.vmware.util;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.pbm.ArrayOfAnyType;
import com.vmware.pbm.PbmCapabilityConstraintInstance;
import com.vmware.pbm.PbmCapabilityDiscreteSet;
import com.vmware.pbm.PbmCapabilityInstance;
import com.vmware.pbm.PbmCapabilityMetadata;
import com.vmware.pbm.PbmCapabilityMetadataPerCategory;
import com.vmware.pbm.PbmCapabilityProfile;
import com.vmware.pbm.PbmCapabilityProfileCreateSpec;
import com.vmware.pbm.PbmCapabilityPropertyInstance;
import com.vmware.pbm.PbmCapabilityPropertyMetadata;
import com.vmware.pbm.PbmCapabilitySubProfile;
import com.vmware.pbm.PbmCapabilitySubProfileConstraints;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.service.SPBMService;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.InvalidArgumentFaultMsg;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskId;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineDefaultProfileSpec;
import com.vmware.vim25.VirtualMachineDefinedProfileSpec;
import com.vmware.vim25.VirtualMachineProfileSpec;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.IoFilterManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class IoFilterServiceUtils {
    /**
     * Name of the single storage policy that createPbm creates or reuses and that
     * assignStoragePolicyToVirtualMachine looks up.
     */
    public static final String NBR_STORAGE_POLICY = "NBR_storage_policy";
    /**
     * Static monitor, so it serializes policy creation across every caller in this JVM, not per
     * instance.
     */
    private static final Object LOCK = new Object();
    /**
     * Profile category passed to queryProfile so that the name lookup in getPbmProfileSpec only
     * sees requirement profiles.
     */
    public static final String CATEGORY_REQUIREMENT = "REQUIREMENT";
    /**
     * Suffix appended to the filter name to form the capability ID searched in the SPBM metadata.
     */
    public static final String REPLICATION = "@REPLICATION";
    /**
     * Metadata subcategory that getTagCategoryMeta must match before it inspects capabilities.
     */
    public static final String REPLICATION_SUB_CAT = "REPLICATION";
    /**
     * With a 2000 ms pause before every attempt after the first, 30 attempts sleep at most 29 × 2
     * s = 58 s in waitForTagCategory.
     */
    private static final int CAPABILITY_DISCOVERY_MAX_ATTEMPTS = 30;
    private static final long CAPABILITY_DISCOVERY_SLEEP_MILLIS = 2000;

    /**
     * Starts installing the VIB at vibUrl on the cluster and returns the vCenter task without
     * waiting for it.
     */
    public static Task installIoFilter(ServiceInstance si, ClusterComputeResource clusterComputeResource, String
            vibUrl) throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        return ioFilterManager.installIoFilter_Task(vibUrl, clusterComputeResource);
    }

    /**
     * Returns null instead of a task when no accepted filter with an ID is found, so callers must
     * handle null.
     */
    public static Task uninstallIoFilter(ServiceInstance si, ClusterComputeResource clusterComputeResource) throws
            RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        ClusterIoFilterInfo clusterIoFilterInfo = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        if (clusterIoFilterInfo != null && clusterIoFilterInfo.getId() != null) {
            return ioFilterManager.unInstallIoFilter_Task(clusterIoFilterInfo.getId(), clusterComputeResource);
        }
        return null;
    }

    /**
     * Unlike uninstall, this still calls the API when no filter is found and passes a null filter
     * ID.
     */
    public static Task resolveInstallationErrorsOnCluster(ServiceInstance si,
                                                          ClusterComputeResource clusterComputeResource) throws
            RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        String filterId = info == null ? null : info.getId();
        return ioFilterManager.resolveInstallationErrorsOnCluster_Task(filterId, clusterComputeResource);
    }

    public static Task resolveInstallationErrorsOnHost(ServiceInstance si, HostSystem host, String
            filterId) throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        return ioFilterManager.resolveInstallationErrorsOnHost_Task(filterId, host);
    }

    /**
     * When no accepted filter is found, this throws a RemoteException carrying a localized message
     * instead of returning null.
     */
    public static IoFilterQueryIssueResult queryIoFilterIssues(IoFilterManager ioFilterManager,
                                                               ClusterComputeResource clusterComputeResource) throws
            RemoteException {
        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        if (info != null && info.getId() != null) {
            return ioFilterManager.queryIoFilterIssues(info.getId(), clusterComputeResource);
        } else {
            throw new RemoteException(Lang.get("service.realtime.replication.setting.up.rtr.vib.null"));
        }
    }

    /**
     * Passes a null filter ID to the upgrade call when no accepted filter is found on the cluster.
     */
    public static Task upgradeIoFilter(ServiceInstance si, ClusterComputeResource clusterComputeResource, String
            vibUrl) throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        String filterId = info == null ? null : info.getId();
        return ioFilterManager.upgradeIoFilter_Task(filterId, clusterComputeResource, vibUrl);
    }

    /**
     * Returns null when no filter is found, which callers can tell apart from an empty array of
     * disks that use the filter.
     */
    public static VirtualDiskId[] checkDiskUseIoFilter(ServiceInstance si, ClusterComputeResource clusterComputeResource)
            throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        String filterId = info == null ? null : info.getId();

        if (filterId == null) {
            return null;
        }

        return ioFilterManager.queryDisksUsingFilter(filterId, clusterComputeResource);
    }

    /**
     * Returns the first filter entry that VmwareUtils.validateIoFilterDaemon accepts for its name
     * and operation type. It returns null when the manager is null, when the query returns
     * nothing, or when no entry is accepted.
     */
    public static ClusterIoFilterInfo getClusterIoFilterInfo(IoFilterManager ioFilterManager,
                                                             ClusterComputeResource container) throws RemoteException {
        if (ioFilterManager == null) {
            return null;
        }
        ClusterIoFilterInfo[] clusterIoFilterInfos = ioFilterManager.queryIoFilterInfo(container);
        if (clusterIoFilterInfos == null || clusterIoFilterInfos.length == 0) {
            return null;
        }
        for (ClusterIoFilterInfo info : clusterIoFilterInfos) {
            boolean validateIoFilter = VmwareUtils.validateIoFilterDaemon(info.getName(), info.getOpType());
            if (validateIoFilter) {
                return info;
            }
        }

        return null;
    }

    /**
     * Returns the first profile whose name equals storagePolicyName exactly, or null. Profiles are
     * fetched one ID per request, so the cost grows with the number of policies on the server.
     */
    public static PbmProfile findStoragePolicyByName(VmwareService service,
                                                     String storagePolicyName) throws Exception {
        String extractedCookie = getExtractedCookie(service);

        // Try-with-resources closes the SPBM session on every exit, including the early return.
        try (SPBMService spbmService = new SPBMService(service.getHost(), service.getPort(), extractedCookie)) {
            List<PbmProfileId> pbmProfileIdList = spbmService.getListProfileId();

            // Iterate over the list of IDs
            for(PbmProfileId profileId: pbmProfileIdList) {
                // For each profile, get the details
                List<PbmProfileId> profileIds = new ArrayList<>();
                profileIds.add(profileId);

                List<PbmProfile> pbmProfiles = spbmService.getListProfile(profileIds);
                for(PbmProfile pbmProfile: pbmProfiles) {
                    // Filter by profile name
                    if (storagePolicyName.equals(pbmProfile.getName())) {
                        return pbmProfile;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Fetch correct storage policy profile from the spbm service by name
     * @param name - storage policy name id
     * @param service - svc instance
     * @return profile spec referring to the found storage policy
     * @throws Exception
     */
    private static VirtualMachineDefinedProfileSpec getPbmProfileSpec(String name,
                                                                      VmwareService service) throws Exception {
        String extractedCookie = getExtractedCookie(service);

        try (SPBMService spbmService = new SPBMService(service.getHost(), service.getPort(), extractedCookie)) {
            //Get all user created storage policies
            //Filter on name to get the correct storage policy

            List<PbmProfileId> profileIds = spbmService.queryProfile(CATEGORY_REQUIREMENT);
            if (profileIds == null || profileIds.isEmpty()) {
                throw new RuntimeFaultFaultMsg("No storage Profiles exist.", null);
            }

            List<PbmProfile> pbmProfiles = spbmService.getListProfile(profileIds);
            for (PbmProfile pbmProfile : pbmProfiles) {
                if (pbmProfile.getName().equals(name)) {
                    //Fetch the storage policy by profile id and Set the profile spec
                    PbmCapabilityProfile profile = (PbmCapabilityProfile) pbmProfile;
                    VirtualMachineDefinedProfileSpec spbmProfile = new VirtualMachineDefinedProfileSpec();
                    spbmProfile.setProfileId(profile.getProfileId().getUniqueId());
                    return spbmProfile;
                }
            }

            throw new InvalidArgumentFaultMsg("Specified storage profile name does not exist.", null);
        }
    }

    /**
     * Keeps the value of the first cookie, meaning the text after its first '=' and before the
     * next one. For example, "k=v; Path=/" yields "v".
     */
    private static String getExtractedCookie(VmwareService service) throws Exception {
        String[] tokens = service.getServerConnection().getVimService().getWsc().getCookie().split(";");
        return tokens[0].split("=")[1];
    }

    /**
     * Does nothing and returns null if any disk already carries a product filter. Otherwise it
     * applies NBR_STORAGE_POLICY to the VM and its disks, and throws if that policy does not
     * exist.
     */
    public static Task assignStoragePolicyToVirtualMachine(VmwareService service, VirtualMachine vm) throws Exception {
        com.vmware.vim25.mo.VirtualMachine vmwareVm = Vm.newObject(vm.getMorId(), service);

        if (checkVmwareVmHasIoFilter(vmwareVm)) {
            return null;
        }

        VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
        VirtualMachineDefinedProfileSpec value = IoFilterServiceUtils.getPbmProfileSpec(NBR_STORAGE_POLICY, service);

        return reconfigStoragePolicy(vmwareVm, configSpec, value);
    }

    /**
     * Uses substring matching, so any filter name that contains either marker counts. A disk with
     * no filters yields false.
     */
    public static boolean hasProductIoFilterAttached(VirtualDisk disk) {
        if (disk.getIofilter() == null || disk.getIofilter().length == 0) {
            return false;
        }
        for (String ioFilter : disk.getIofilter()) {
            if (ioFilter.contains("nakfilter") || ioFilter.contains("nbrfilter")) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as one virtual disk has a product filter; other device types are skipped.
     */
    private static boolean checkVmwareVmHasIoFilter(com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        VirtualHardware hardware = vmwareVm.getConfig().getHardware();
        for (VirtualDevice device : hardware.getDevice()) {
            if (device instanceof VirtualDisk) {
                VirtualDisk vd = (VirtualDisk) device;
                if (hasProductIoFilterAttached(vd)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Puts the given profile on the VM home and adds an edit change for every virtual disk that
     * reuses the same one-element profile array, so one reconfigure task covers the whole VM.
     */
    private static Task reconfigStoragePolicy(com.vmware.vim25.mo.VirtualMachine vmwareVm,
                                              VirtualMachineConfigSpec configSpec,
                                              VirtualMachineProfileSpec value) throws RemoteException {
        VirtualMachineProfileSpec[] newVmProfiles = new VirtualMachineProfileSpec[1];
        newVmProfiles[0] = value;
        configSpec.setVmProfile(newVmProfiles);

        ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>();
        VirtualDevice[] devicesOfVm = vmwareVm.getConfig().getHardware().getDevice();
        for (VirtualDevice device : devicesOfVm) {
            if (device instanceof VirtualDisk) {
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                VirtualDisk targetDisk = (VirtualDisk) device;
                spec.setDevice(targetDisk);
                spec.setProfile(newVmProfiles);
                spec.setOperation(VirtualDeviceConfigSpecOperation.edit);
                devices.add(spec);
            }
        }
        configSpec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[devices.size()]));

        return vmwareVm.reconfigVM_Task(configSpec);
    }

    public static Task removeStoragePolicyFromVirtualMachine(VmwareService service,
                                                             com.vmware.vim25.mo.VirtualMachine vmwareVm,
                                                             ClusterComputeResource
                                                                     clusterComputeResource) throws
            Exception {

        // Mirrors the assign path: if no disk carries a product filter there is nothing to remove,
        // so this returns null.
        if (!checkVmwareVmHasIoFilter(vmwareVm)) {
            return null;
        }

        VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
        // A default profile spec in place of a defined one sets the VM and its disks back to the
        // datastore default policy.
        VirtualMachineDefaultProfileSpec value = new VirtualMachineDefaultProfileSpec();

        return reconfigStoragePolicy(vmwareVm, configSpec, value);
    }

    /**
     * Returns the ID of NBR_STORAGE_POLICY, creating the policy first if it is absent. It waits
     * for the filter's replication capability to appear in the SPBM metadata, then builds one rule
     * set that requires that capability with all its allowed tag values.
     */
    public static PbmProfileId createPbm(VmwareService service) throws Exception {
        String extractedCookie = getExtractedCookie(service);

        try (SPBMService spbmService = new SPBMService(service.getHost(), service.getPort(), extractedCookie)) {
            // If policy with matching name is found, return its ID, so we always have one such policy
            PbmProfileId existing = findExistingProfileId(spbmService, NBR_STORAGE_POLICY);
            if (existing != null) {
                return existing;
            }

            // Find IDs and other attributes for the matching tag category
            String tagCategoryName = "nakfilter"+ REPLICATION;
            // Capability metadata may appear only some time after the filter is installed, so this
            // polls instead of reading once.
            PbmCapabilityMetadata tag = waitForTagCategory(spbmService, tagCategoryName);
            if (tag == null) {
                throw new Exception(Lang.get("service.real.time.replication.setting.up.rtr.not.tag.category.info", tagCategoryName));
            }

            // Find metadata for the matching tag category (specifically, metadataList)
            List<PbmCapabilityPropertyMetadata> propMetaList = tag.getPropertyMetadata();
            if (propMetaList == null || propMetaList.isEmpty()) {
                throw new Exception(Lang.get("service.real.time.replication.setting.up.rtr.not.capability.metadata", tagCategoryName));
            }
            // Only the first property of the metadata list is used
            PbmCapabilityPropertyMetadata propMeta = propMetaList.get(0);

            // Calculate data for tag category
            PbmCapabilityPropertyInstance prop = new PbmCapabilityPropertyInstance();
            prop.setId(propMeta.getId());

            // Flattens the values of every discrete set among the allowed values into one set, so
            // the rule lists every allowed tag. A null allowed-value list leaves the set empty.
            ArrayOfAnyType tagSetMeta = (ArrayOfAnyType)propMeta.getAllowedValue();
            PbmCapabilityDiscreteSet tagSet = new PbmCapabilityDiscreteSet();
            if (tagSetMeta != null) {
                for(Object dataList: tagSetMeta.getAnyType()) {
                    PbmCapabilityDiscreteSet set = (PbmCapabilityDiscreteSet) dataList;
                    if (set.getValues() != null) {
                        for (Object obj : set.getValues()) {
                            tagSet.getValues().add(obj);
                        }
                    }
                }
            }
            prop.setValue(tagSet);

            // Fill rule of policy
            PbmCapabilityConstraintInstance rule = new PbmCapabilityConstraintInstance();
            rule.getPropertyInstance().add(prop);

            PbmCapabilityInstance capability = new PbmCapabilityInstance();
            capability.setId(tag.getId());
            capability.getConstraint().add(rule);

            PbmCapabilitySubProfile ruleSet = new PbmCapabilitySubProfile();
            ruleSet.getCapability().add(capability);

            // Create storage policy (PBM = policy based management)
            PbmCapabilitySubProfileConstraints constraints = new PbmCapabilitySubProfileConstraints();
            // The sub-profile list is still empty at this point, so the localized rule-set name
            // receives 1.
            ruleSet.setName(Lang.get("service.realtime.replication.create.pbm.rule.set.name", constraints.getSubProfiles().size() + 1));
            constraints.getSubProfiles().add(ruleSet);

            PbmCapabilityProfileCreateSpec spec = new PbmCapabilityProfileCreateSpec();
            spec.setName(NBR_STORAGE_POLICY);
            spec.setDescription(Lang.get("service.realtime.replication.create.pbm.description", tagCategoryName, VersionService.getProductVersion().getProductName()));

            spec.setResourceType(spbmService.getStorageResourceType());

            spec.setConstraints(constraints);

            // Re-checks under the lock because another caller may have created the policy after
            // the earlier unlocked check. Without this, two concurrent calls could create
            // duplicate policies with the same name.
            synchronized (LOCK) {
                PbmProfileId again = findExistingProfileId(spbmService, NBR_STORAGE_POLICY);
                if (again != null) {
                    return again;
                }

                return spbmService.createPbm(spec);
            }
        } //End of try
    }

    /**
     * Polls up to CAPABILITY_DISCOVERY_MAX_ATTEMPTS times for metadata that has at least one
     * property. It returns on the first hit. If all attempts fail, it throws the first exception
     * seen, or returns null when no attempt threw.
     */
    private static PbmCapabilityMetadata waitForTagCategory(SPBMService spbmService,
                                                            String tagCategoryName) throws Exception {
        Exception firstException = null;

        for (int attempt = 1; attempt <= CAPABILITY_DISCOVERY_MAX_ATTEMPTS; attempt++) {
            try {
                if (attempt > 1) {
                    Thread.sleep(CAPABILITY_DISCOVERY_SLEEP_MILLIS);
                }

                List<PbmCapabilityMetadataPerCategory> metadata = spbmService.pbmFetchCapabilityMetadata();
                PbmCapabilityMetadata meta = getTagCategoryMeta(tagCategoryName, metadata);

                if (meta != null && meta.getPropertyMetadata() != null && !meta.getPropertyMetadata().isEmpty()) {
                    return meta;
                }
            } catch (Exception ex) {
                // Only the first failure is kept for rethrowing, and later failures are just
                // printed. An attempt that fails after an earlier one succeeded cannot happen,
                // because success returns at once.
                if (firstException == null) {
                    firstException = ex;
                } else {
                    ex.printStackTrace();
                }
            }
        }

        if (firstException != null) {
            throw firstException;
        }

        return null;
    }

    /**
     * This method checks for the profileId of the input profile.
     * @param spbmService, name - name of profile.
     * We pass the name of profile, if exist then it returns the corresponding profile id.
     */
    private static PbmProfileId findExistingProfileId(SPBMService spbmService, String name) throws Exception {
        List<PbmProfileId> ids = spbmService.getListProfileId();
        for (PbmProfileId id : ids) {
            List<PbmProfileId> single = new ArrayList<PbmProfileId>();
            single.add(id);

            List<PbmProfile> profiles = spbmService.getListProfile(single);
            for (PbmProfile p : profiles) {
                if (name.equals(p.getName())) {
                    return p.getProfileId();
                }
            }
        }

        return null;
    }

    /**
     * Searches only categories whose subcategory is REPLICATION_SUB_CAT and compares each
     * capability's inner ID string with tagCategoryName. Capabilities with a null ID are skipped,
     * and null is returned when nothing matches.
     */
    private static PbmCapabilityMetadata getTagCategoryMeta(String tagCategoryName,
                                                            List<PbmCapabilityMetadataPerCategory> schema) {
        // Search data for our specific category (REPLICATION)
        for (PbmCapabilityMetadataPerCategory cat: schema) {
            if (REPLICATION_SUB_CAT.equals(cat.getSubCategory())) {
                // Search data for our specific tag category, "nakfilter@REPLICATION"
                for (PbmCapabilityMetadata cap: cat.getCapabilityMetadata()) {
                    if (cap.getId() != null && tagCategoryName.equals(cap.getId().getId())) {
                        return cap;
                    }
                }
            }
        }

        return null;
    }
}
