/*
 * Keeps a VM's stored savepoints in step with the snapshots that a Nutanix server holds for it. It
 * creates, reverts and deletes snapshots, imports server snapshots as savepoints, and flags stored
 * savepoints as corrupted or neutral depending on whether the server still lists them. Each
 * server-side change submits a request, blocks in NutanixUtils.waitForTask on the returned task,
 * and treats any final status other than SUCCEEDED as a failure. Access to the stored VM goes
 * through gr.read or gr.write lambdas that reattach the VM first, while server calls run outside
 * those lambdas. Every public method wraps any Throwable from its body in
 * SnapshotServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.snapshot;

import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.call.RemoveRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.api.SnapshotsApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoAcropolisSnapshotCreateDTO;
import io.swagger.client.model.CreateDtoAcropolisSnapshotSpecDTO;
import io.swagger.client.model.CreateDtoAcropolisVMRestoreDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisSnapshotInfoDTOgt;
import io.swagger.client.model.GetDtoAcropolisSnapshotInfoDTO;
import io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import nutanix.v2.ApiClient2;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("NutanixSnapshotService")
public class SnapshotService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Used for every persistence step here: reattach, read, write, get and save.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualDiskService virtualDiskService;

    @Autowired
    private VirtualNicService virtualNicService;


    /**
     * Deletes the requested savepoints on the server one by one, drops the deleted uuids from the
     * VM's stored list, and returns those uuids. For example, with a request for A and C, both
     * stored and both on the server: if A is deleted first and C then fails, only A is returned
     * and removed from the list.
     */
    public List<String> remove(RemoveRequest request) throws SnapshotServiceException {
        try {
            // The VM carried by the request is reattached before its savepoints and connection
            // data are read.
            VirtualMachine vm = gr.reattach(request.getVm());

            List<Savepoint> savepoints = request.getSavepoints();
            List<String> removedUuids = new ArrayList<>(savepoints.size());

            // The client is built from the VM through the resolver and is shared by the filtering
            // step and each deletion.
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);
            // Errors from filtering or from building the loop end up in the inner catch, where
            // they are only logged. The method then carries on and returns whatever was collected,
            // which is empty if filtering failed.
            try {
                //Keep only savepoints of the removal plan that are known to the vm and present on hypervisor side
                Set<String> candidateUuids = filterSnapshotListToRemove(savepoints, vm, apiClient);

                //If no snapshot of the removal plan is left on hypervisor side,
                //mark all savepoints as removed without touching the nutanix server
                if (candidateUuids.isEmpty()) {
                    // Every uuid in the request is reported as removed here, even ones the VM does
                    // not hold. The later removeIf simply finds no match for those. Collecting
                    // into a set reports duplicate request entries once.
                    removedUuids.addAll(savepoints.stream().map(Savepoint::getUuid).collect(Collectors.toSet()));

                } else {
                    //Remove all savepoints that are present at Hypervisor side
                    for (String spUuid : candidateUuids) {
                        // The candidates are a HashSet, so deletions do not follow the order of
                        // the request.
                        try {
                            //Stop chain removal on first error
                            remove(vm, spUuid, apiClient, request.getStopListener());
                        } catch (Throwable t) {
                            alerter.error(t);
                            // After a failure the loop breaks, so the remaining candidates are
                            // neither deleted nor reported. The failed uuid is not reported
                            // either, because the add comes after the call.
                            break;
                        }

                        //Add to removed list only if service successfully acknowledged that savepoint was removed
                        removedUuids.add(spUuid);
                    }
                }

            } catch (Throwable t) {
                alerter.error(t);
            }

            // Skips the write entirely when nothing was removed, for instance when the first
            // deletion failed.
            if (!removedUuids.isEmpty()) {
                // The VM is reattached again inside the write lambda instead of reusing the object
                // reattached at the start.
                gr.write(() -> {
                    //reattach vm object
                    VirtualMachine localVm = gr.reattach(vm);

                    //remove marked savepoints from list
                    localVm.getSavepoints().removeIf(sp -> removedUuids.contains(sp.getUuid()));

                    //persist changes
                    gr.save(localVm);
                });
            }

            return removedUuids;
        } catch (Throwable t) {
            // Also catches failures of the stored-list update, so a caller can get an exception
            // even after server snapshots were deleted.
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Marks each stored savepoint CORRUPTED when the server no longer lists its uuid, and resets
     * it to NEUTRAL when a corrupted one reappears. The state is saved and logged only on such a
     * change, so repeated calls with no change write nothing. All changed savepoints share one
     * checked timestamp.
     */
    public void update(VirtualMachine vm, ApiClient2 apiClient) throws SnapshotServiceException {
        try {

            //Read actual vm-snapshot linkage
            Map<String, Long> savepointUuidToId = new HashMap<>();
            gr.read(() -> {
                //reattach vm object
                VirtualMachine localVm = gr.reattach(vm);

                //Read uuid-id pairs
                List<Savepoint> savepoints = localVm.getSavepoints();
                // Collectors.toMap throws IllegalStateException if two stored savepoints share a
                // uuid, which surfaces as SnapshotServiceException.
                savepointUuidToId.putAll(savepoints.stream()
                        .collect(Collectors.toMap(Savepoint::getUuid, Savepoint::getId)));
            });

            // A VM with no stored savepoints needs no server call.
            if (savepointUuidToId.isEmpty()) {
                return;
            }

            //Read snapshots from Nutanix API
            SnapshotsApi snapshotsApi = new SnapshotsApi(apiClient);
            GetBaseEntityCollectionltgetDtoAcropolisSnapshotInfoDTOgt snapshotResponse =
                    snapshotsApi.getSnapshots(vm.getUuid());
            // A null entity list aborts the update with a localized message naming the VM, before
            // any savepoint state is touched.
            if (snapshotResponse.getEntities() == null) {
                throw new SnapshotServiceException(Lang.get("nutanix.services.savepoint.update.read.fail",
                        vm.getName()));
            }

            //Map actual snapshots by uuid
            Map<String, GetDtoAcropolisSnapshotInfoDTO> existingSnapshots =
                    new HashMap<>(snapshotResponse.getEntities().size());
            // Keyed by snapshot uuid so that each stored savepoint needs only a containsKey
            // lookup. Duplicate server uuids would make toMap throw.
            existingSnapshots.putAll(snapshotResponse.getEntities().stream()
                    .collect(Collectors.toMap(GetDtoAcropolisSnapshotInfoDTO::getUuid, Function.identity())));


            //Update snapshots actual state
            DateTime now = DatetimeUtils.getCurrentDatetime();
            for (String savepointUuid : savepointUuidToId.keySet()) {
                // Each savepoint is loaded by the id captured in the read lambda, outside that
                // lambda, and is saved on its own.
                Savepoint savepoint = gr.get(Savepoint.class, savepointUuidToId.get(savepointUuid));

                //ignore savepoints that no longer exist
                if (savepoint == null) {
                    continue;
                }

                // Example: a stored savepoint that is CORRUPTED and present on the server goes
                // back to NEUTRAL with an info message. A NEUTRAL one that is missing becomes
                // CORRUPTED with a warning. The other two combinations are left as they are.
                if (existingSnapshots.containsKey(savepointUuid)) {
                    if (Savepoint.CHECK_STATE.CORRUPTED.equals(savepoint.getCheckState())) {
                        //snapshot is present again, reset check state to neutral
                        savepoint.setChecked(now).setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
                        gr.save(savepoint);

                        alerter.l7info(Options.prefixedBy(vm), "nutanix.services.savepoint.found.back",
                                savepoint.getUuid());
                    }
                } else {
                    if (!Savepoint.CHECK_STATE.CORRUPTED.equals(savepoint.getCheckState())) {
                        savepoint.setChecked(now).setCheckState(Savepoint.CHECK_STATE.CORRUPTED);
                        gr.save(savepoint);

                        alerter.l7warn(Options.prefixedBy(vm), "nutanix.services.savepoint.not.found",
                                savepoint.getUuid());
                    }
                }
            }

        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Imports server snapshots whose name starts with "Recovery point" in any letter case and
     * whose uuid the VM does not already store. Each one gets a savepoint dated from its own
     * creation time.
     */
    public void discoverSnapshots(VirtualMachine vm, ApiClient2 apiClient) throws SnapshotServiceException {
        try {
            alerter.l7info("nutanix.services.savepoint.discovery.start1", vm.getName());

            //read existing uuids from vm (to avoid double-import of snapshots)
            Set<String> existingSavepointUuids = new HashSet<>();
            // The stored uuids are read first so that snapshots already imported are filtered out
            // before any savepoint is built.
            gr.read(() -> {
                //reattach vm object
                VirtualMachine localVm = gr.reattach(vm);

                existingSavepointUuids.addAll(localVm.getSavepoints().stream()
                        .map(Savepoint::getUuid)
                        .collect(Collectors.toList()));
            });

            //Read snapshots for our vm from nutanix server
            SnapshotsApi snapshotsApi = new SnapshotsApi(apiClient);
            GetBaseEntityCollectionltgetDtoAcropolisSnapshotInfoDTOgt snapshotResponse =
                    snapshotsApi.getSnapshots(vm.getUuid());
            if (snapshotResponse.getEntities() == null) {
                throw new SnapshotServiceException(Lang.get("nutanix.services.savepoint.discover.read.fail",
                        vm.getName()));
            }

            // The null-name filter must run first, because the next filter calls toLowerCase on
            // the name. "recovery POINT 3" passes the prefix test, while "Nightly" or a nameless
            // snapshot is dropped.
            List<GetDtoAcropolisSnapshotInfoDTO> foundSnapshots = snapshotResponse.getEntities().stream()
                    .filter(snapshotInfo1 -> snapshotInfo1.getSnapshotName() != null)
                    .filter(snapshotInfo1 -> snapshotInfo1.getSnapshotName().toLowerCase()
                            .startsWith("Recovery point".toLowerCase()))
                    .filter(snapshotInfo1 -> !existingSavepointUuids.contains(snapshotInfo1.getUuid()))
                    .collect(Collectors.toList());

            if (!foundSnapshots.isEmpty()) {
                //map snapshot uuid to Savepoint
                Map<String, Savepoint> foundSavepoints = new HashMap<>(foundSnapshots.size());
                for (GetDtoAcropolisSnapshotInfoDTO snapshotInfo : foundSnapshots) {
                    // A null add date makes createSavepoint use the snapshot's own creation time.
                    // A null result from a failed build stays in the map and is skipped when
                    // savepoints are added.
                    Savepoint savepoint = createSavepoint(snapshotInfo, null);
                    foundSavepoints.put(snapshotInfo.getUuid(), savepoint);
                }

                //Add all found savepoints to vm
                addSavepointsToVm(vm, foundSavepoints);
            }

        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Imports the listed snapshot uuids whatever their names are. A non-null savepointAddDate
     * replaces each snapshot's creation time as the savepoint's created date. Uuids the server
     * does not list are warned about and skipped.
     */
    public void discover(VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate, ApiClient2 apiClient) throws SnapshotServiceException {
        try {
            // StringUtils.join on an array concatenates the uuids with no separator between them.
            alerter.l7info("nutanix.services.savepoint.discovery.start2", vm.getName(), StringUtils.join(savepointUuids));

            //Read specified snapshots from nutanix server
            Map<String, Savepoint> foundSavepoints = findSavepoints(vm, savepointUuids, savepointAddDate, apiClient);

            //add all found savepoints to vm
            addSavepointsToVm(vm, foundSavepoints);

        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Requests one snapshot of the VM and returns its uuid. The uuid is generated here and sent in
     * the spec, so the caller gets it without reading it back from the task. The call blocks until
     * the task ends, and stopListener may be null.
     */
    public String create(VirtualMachine vm, ApiClient2 apiClient, @N StopListener stopListener) throws SnapshotServiceException {
        try {
            alerter.l7info("nutanix.services.savepoint.create", vm.getName());

            SnapshotsApi snapshotsApi = new SnapshotsApi(apiClient);
            CreateDtoAcropolisSnapshotCreateDTO createRequest = new CreateDtoAcropolisSnapshotCreateDTO();
            List<CreateDtoAcropolisSnapshotSpecDTO> specs = new ArrayList<>();
            CreateDtoAcropolisSnapshotSpecDTO snapshotSpec = new CreateDtoAcropolisSnapshotSpecDTO();
            String snapshotUuid = UUID.randomUUID().toString();
            snapshotSpec.setUuid(snapshotUuid);
            snapshotSpec.setVmUuid(vm.getUuid());
            specs.add(snapshotSpec);
            createRequest.setSnapshotSpecs(specs);

            CreateDtoAcropolisReturnValueDTOTaskIdDTO createResponse =
                    snapshotsApi.createSnapshot(createRequest);
            GetDtoErgonTaskDTO waitResponse =
                    NutanixUtils.waitForTask(createResponse.getTaskUuid(), stopListener, apiClient);

            // The failure reason is logged first. The exception thrown next is caught by the outer
            // catch and wrapped a second time, so callers see a nested SnapshotServiceException.
            if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                alerter.l7error("nutanix.services.savepoint.create.fail2", vm.getName(),
                        NutanixUtils.getTaskFailReason(waitResponse));
                throw new SnapshotServiceException(Lang.get("nutanix.services.savepoint.create.fail", vm.getName()));
            }

            return snapshotUuid;
        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Restores the VM to the given snapshot uuid and waits for the task, failing when it does not
     * end SUCCEEDED.
     */
    public void revert(VirtualMachine vm, String uuid, ApiClient2 apiClient, @N StopListener stopListener) throws SnapshotServiceException {
        try {
            alerter.l7info("nutanix.services.savepoint.revert", uuid, vm.getName());

            //Revert to Savepoint in nutanix VM

            VmsApi vmsApi = new VmsApi(apiClient);
            CreateDtoAcropolisVMRestoreDTO restoreRequest = new CreateDtoAcropolisVMRestoreDTO();
            restoreRequest.setSnapshotUuid(uuid);
            // Passes false for restoring the network configuration, so the restore is asked not to
            // include it.
            restoreRequest.setRestoreNetworkConfiguration(false);
            restoreRequest.setUuid(vm.getUuid());
            CreateDtoAcropolisReturnValueDTOTaskIdDTO restoreResponse =
                    vmsApi.restoreVM(vm.getUuid(), restoreRequest);
            GetDtoErgonTaskDTO waitResponse =
                    NutanixUtils.waitForTask(restoreResponse.getTaskUuid(), stopListener, apiClient);

            if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                alerter.l7error("nutanix.services.savepoint.revert.fail2", uuid, vm.getName(),
                        NutanixUtils.getTaskFailReason(waitResponse));
                throw new SnapshotServiceException(Lang.get("nutanix.services.savepoint.revert.fail", uuid, vm.getName()));
            }

            alerter.l7info("nutanix.services.savepoint.revert.success", uuid, vm.getName());

        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }

    /**
     * Deletes a single snapshot by uuid and waits for the task. The chain removal above relies on
     * the exception thrown here when the task does not succeed, which is what stops its loop.
     */
    public void remove(VirtualMachine vm, String uuid, ApiClient2 apiClient, @N StopListener stopListener) throws SnapshotServiceException {
        try {
            alerter.l7info("nutanix.services.savepoint.remove", uuid, vm.getName());

            //Remove Savepoint from nutanix VM
            SnapshotsApi snapshotsApi = new SnapshotsApi(apiClient);
            DeleteDtoAcropolisReturnValueDTOTaskIdDTO deleteResponse =
                    snapshotsApi.deleteSnapshot(uuid, null);
            GetDtoErgonTaskDTO waitResponse =
                    NutanixUtils.waitForTask(deleteResponse.getTaskUuid(), stopListener, apiClient);

            if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                alerter.l7error("nutanix.services.savepoint.remove.fail2", vm.getName(),
                        NutanixUtils.getTaskFailReason(waitResponse));
                throw new SnapshotServiceException(Lang.get("nutanix.services.savepoint.remove.fail", uuid, vm.getName()));
            }

            alerter.l7info("nutanix.services.savepoint.remove.success", uuid, vm.getName());

        } catch (Throwable t) {
            throw new SnapshotServiceException(t);
        }
    }


    //========= Private Helper Methods ==============

    private Map<String, Savepoint> findSavepoints(VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate, ApiClient2 apiClient) throws Exception {
        //read all snapshots from Nutanix API
        SnapshotsApi snapshotsApi = new SnapshotsApi(apiClient);
        // Reads every snapshot of the VM, then picks out the requested uuids locally.
        GetBaseEntityCollectionltgetDtoAcropolisSnapshotInfoDTOgt snapshotResponse =
                snapshotsApi.getSnapshots(vm.getUuid());
        if (snapshotResponse.getEntities() == null) {
            throw new SnapshotServiceException(Lang.get("nutanix.services.savepoint.find.read.fail",
                    vm.getName()));
        }

        //checkout our savepoints
        Map<String, Savepoint> foundSavepoints = new HashMap<>(savepointUuids.length);
        // Collectors.toMap throws if the server returns two snapshots with the same uuid.
        Map<String, GetDtoAcropolisSnapshotInfoDTO> foundSnapshots =
                snapshotResponse.getEntities().stream()
                        .collect(Collectors.toMap(GetDtoAcropolisSnapshotInfoDTO::getUuid, Function.identity()));
        // Results are keyed by the requested uuid, so a uuid repeated in the array builds its
        // savepoint again and overwrites the earlier one.
        for (String savepointUuid : savepointUuids) {
            GetDtoAcropolisSnapshotInfoDTO snapshotInfo = foundSnapshots.get(savepointUuid);
            if (snapshotInfo == null) {
                alerter.l7warn("nutanix.services.savepoint.cannot.find", savepointUuid, vm.getName());
                continue;
            }

            // May store null when building fails, and addSavepointsToVm skips such entries.
            Savepoint savepoint = createSavepoint(snapshotInfo, savepointAddDate);
            foundSavepoints.put(savepointUuid, savepoint);
        }

        return foundSavepoints;
    }

    /**
     * Builds an unsaved FULL savepoint from the snapshot's VM create spec, with disks and NICs
     * linked back to it. Core count is cores per vCPU times vCPUs, so 2 × 4 gives 8. Any
     * Throwable, such as a missing spec or list, is logged and null is returned, so a single bad
     * snapshot does not abort a whole import.
     */
    private Savepoint createSavepoint(GetDtoAcropolisSnapshotInfoDTO snapshot,
                                        @N DateTime savepointAddDate) {

        try {
            GetDtoUhuraVmConfigDTO nutanixVm = snapshot.getVmCreateSpec();
            Long creationTime = snapshot.getCreatedTime();

            Savepoint sp = new Savepoint()
                    .setUuid(snapshot.getUuid())
                    .setType(Savepoint.TYPE.FULL)
                    .setName(snapshot.getSnapshotName())
                    .setHwVersion(0L)
                    .setHwUuid(null)
                    .setCoreCount(nutanixVm.getNumCoresPerVcpu().intValue() * nutanixVm.getNumVcpus().intValue())
                    .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                    .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                    .setChecked(null)
                    .setMemorySize(nutanixVm.getMemoryMb())
                    .setCreated(savepointAddDate == null ? new DateTime(creationTime) : savepointAddDate)
                    .setVirtualDisks(new ArrayList<>(5))
                    .setVirtualNics(new ArrayList<>(5))
                    .setMetadata(null);


            //Add Disks
            for (GetDtoUhuraVmDiskInfoDTO diskInfo : nutanixVm.getVmDiskInfo()) {
                // Disks for which the disk service returns null are left out. Each disk that is
                // kept points back to this savepoint.
                Disk disk = virtualDiskService.getDiskInfo(diskInfo);
                if (disk != null) {
                    disk.setSavepoint(sp);
                    sp.getVirtualDisks().add(disk);
                }
            }

            //NICs
            for (GetDtoAcropolisVMNicSpecDTO nicInfo : nutanixVm.getVmNics()) {
                // NICs follow the same rule as disks: null results are skipped, and kept ones are
                // linked back to this savepoint.
                Nic nic = virtualNicService.getNicInfo(nicInfo);
                if (nic != null) {
                    nic.setSavepoint(sp);
                    sp.getVirtualNics().add(nic);
                }
            }

            return sp;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Appends the given savepoints to the reattached VM's list inside a write. Uuids the list
     * already holds are checked again at write time, because the list can change between an
     * earlier read and this write. Null savepoints are skipped.
     */
    private void addSavepointsToVm(VirtualMachine vm, Map<String, Savepoint> savepointMap) throws Exception {
        gr.write(() -> {
            //reattach vm object
            VirtualMachine localVm = gr.reattach(vm);

            //Read existing savepoints from vm
            Set<String> existingSavepoints = localVm.getSavepoints().stream()
                    .map(Savepoint::getUuid)
                    .collect(Collectors.toSet());

            for (String savepointUuid : savepointMap.keySet()) {
                // The skip covers both a duplicate uuid and a savepoint that failed to build.
                if (existingSavepoints.contains(savepointUuid) || savepointMap.get(savepointUuid) == null) {
                    //ignore if already exists
                    continue;
                }
                localVm.getSavepoints().add(savepointMap.get(savepointUuid));
            }
        });
    }

    /**
     * Returns the uuids that are in the removal request, in the VM's stored list and also on the
     * server. Example: request {A,B,C}, stored {A,B}, server {B,C} gives {B}.
     */
    private Set<String> filterSnapshotListToRemove(List<Savepoint> savepoints, VirtualMachine vm, ApiClient2 apiClient) throws Exception {
        Set<String> candidateUuids = new HashSet<>();
        // The stored-list intersection is taken inside the read lambda, and the server is queried
        // only after it.
        gr.read(() -> {
            //reattach vm object
            VirtualMachine localVm = gr.reattach(vm);

            //filter candidates for removal
            Set<String> existingSavepointUuids = new HashSet<>(localVm.getSavepoints().size());
            existingSavepointUuids.addAll(localVm.getSavepoints().stream()
                    .map(Savepoint::getUuid)
                    .collect(Collectors.toSet()));

            candidateUuids.addAll(savepoints.stream()
                    .filter(sp -> existingSavepointUuids.contains(sp.getUuid()))
                    .map(Savepoint::getUuid)
                    .collect(Collectors.toSet()));
        });

        //read existing savepoints on nutanix server
        SnapshotsApi snapshotsApi = new SnapshotsApi(apiClient);
        GetBaseEntityCollectionltgetDtoAcropolisSnapshotInfoDTOgt snapshotResponse =
                snapshotsApi.getSnapshots(vm.getUuid());
        // A null entity list throws rather than producing an empty candidate set. An empty set
        // would otherwise make the caller report every requested savepoint as removed.
        if (snapshotResponse.getEntities() == null) {
            throw new SnapshotServiceException(Lang.get("nutanix.services.savepoint.read.fail",
                    vm.getName()));
        }

        //Keep only candidates that exist on Hypervisor side
        Set<String> existingSnapshotUuids = new HashSet<>(snapshotResponse.getEntities().size());
        existingSnapshotUuids.addAll(snapshotResponse.getEntities().stream()
                .map(GetDtoAcropolisSnapshotInfoDTO::getUuid)
                .collect(Collectors.toSet()));

        // Drops candidates the server no longer lists, leaving only uuids that both sides know.
        candidateUuids.removeIf(spUuid -> !existingSnapshotUuids.contains(spUuid));

        return candidateUuids;
    }

}
