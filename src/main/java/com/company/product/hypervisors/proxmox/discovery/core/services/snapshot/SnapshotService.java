/*
 * Keeps a VM's stored savepoints in step with the Proxmox snapshots of that VM. discoverSnapshots
 * lists the VM's snapshots, picks names with a fixed prefix that are not yet stored, and hands
 * them to proxmoxDiscoveryService.accountSavepoints. discover looks up the given names on the
 * host, builds a Savepoint for each match from its snapshot config, and adds those not already on
 * the VM. remove deletes snapshots on the host, then drops from the VM's stored list only the ones
 * that were deleted. Every public method wraps any Throwable in SnapshotServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.snapshot;

import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.Snapshot;
import com.company.product.libs.proxmox.model.SnapshotConfig;
import com.company.product.libs.proxmox.model.VirtualDisk;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("ProxmoxSnapshotService")
public class SnapshotService {
  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter alerter;
  @Autowired
  private GenericResolver gr;
  @Autowired
  private ProxmoxDiscoveryService proxmoxDiscoveryService;

  public SnapshotService() {}

  public void discoverSnapshots(ProxmoxService proxmoxService, VirtualMachine vm) throws SnapshotServiceException {
    try {
      // The sets are filled inside the gr.read lambda, and locals used in a lambda must be
      // effectively final, so they are changed in place rather than reassigned.
      final Set<String> existingSavepointUuids = new HashSet<>(10);
      final Set<String> foundUuids = new HashSet<>();

      gr.read(() -> {
        VirtualMachine localVm = gr.reattach(vm);
        existingSavepointUuids.addAll(localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toList()));
      });

      final ProxmoxHost proxmoxHost = vm.getHost();
      // The VM id is passed as a string; here the host and id come from the vm argument itself,
      // while findSavepoints takes them from the VM returned by gr.reattach.
      final List<Snapshot> snapshots = proxmoxService.getVmSnapshots(proxmoxHost.getApiHostId(), vm.getVmId().toString());
      if (snapshots != null && !snapshots.isEmpty()) {
        for (Snapshot snapshot : snapshots) {
          final String name = snapshot.getName();
          // A name is collected only if it is non-null, starts with the fixed prefix once both
          // sides are lower-cased, and is not already a stored savepoint uuid; snapshot names
          // serve as savepoint uuids, so a prefix in any mix of case matches.
          if (name != null && name.toLowerCase().startsWith("NKV_REC_".toLowerCase()) && !existingSavepointUuids.contains(name)) {
            foundUuids.add(name);
          }
        }
      }
      // With no new names, accountSavepoints is not called at all.
      if (!foundUuids.isEmpty()) {
        // The new names go in as an array, with null as the last argument.
        final AccountSavepointsRequest request = new AccountSavepointsRequest(proxmoxService, vm, foundUuids.toArray(new String[foundUuids.size()]), null);
        proxmoxDiscoveryService.accountSavepoints(request);
      }
    } catch (Throwable t) {
      // Any failure, including one from the host call, surfaces as SnapshotServiceException with
      // the original kept as cause.
      throw new SnapshotServiceException(t);
    }
  }

  /**
   * Names that match no snapshot on the host never enter the map, so they are left out without a
   * warning. When savepointAddDate is null, each savepoint's creation time is taken from the
   * snapshot itself.
   */
  public void discover(ProxmoxService proxmoxService, VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) throws SnapshotServiceException {
    try {
      alerter.l7info("proxmox.services.discovery.savepoint.start", new Object[]{vm.getName()});
      final Map<String, Savepoint> foundSavepoints = findSavepoints(proxmoxService, vm, savepointUuids, savepointAddDate);
      addSavepointsToVm(vm, foundSavepoints);
    } catch (Throwable t) {
      throw new SnapshotServiceException(t);
    }
  }

  /**
   * Returns the uuids actually deleted on the host, which may be fewer than requested: candidates
   * not stored on the VM are dropped first, and a failure partway through the loop stops further
   * deletes but keeps those already done. Only the returned uuids are removed from the VM's stored
   * savepoints.
   */
  public List<String> remove(VirtualMachine vm, List<Savepoint> savepoints) throws SnapshotServiceException {
    try {
      final List<String> removedUuids = new ArrayList<>(savepoints.size());
      try {
        final Set<String> candidateUuids = savepoints.stream().map(Savepoint::getUuid).collect(Collectors.toSet());
        gr.read(() -> {
          final VirtualMachine localVm = gr.reattach(vm);
          final Set<String> actualUuids = localVm.getSavepoints() == null ? Collections.emptySet() : localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toSet());
          // retainAll keeps only the requested uuids still stored on the VM; for example,
          // requesting {a, b} when the VM stores {b, c} leaves {b}. A null savepoint list leaves
          // nothing to delete.
          candidateUuids.retainAll(actualUuids);
        });

        // The service is opened for this call and closed by try-with-resources even when a delete
        // throws.
        try (final ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, vm)) {
          final ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
          for (final String uuid : candidateUuids) {
            alerter.l7info("proxmox.services.job.execution.savepoint.remove", new Object[]{uuid, vm.getName()});
            // The uuid is recorded only after the delete call returns, so a uuid whose delete
            // fails is not in the result.
            proxmoxService.deleteVmSnapshot(proxmoxHost.getApiHostId(), vm.getVmId().toString(), uuid, true);
            removedUuids.add(uuid);
            alerter.l7info("proxmox.services.job.execution.savepoint.task.success", new Object[]{uuid, vm.getName()});
          }
        }
      } catch (Throwable t) {
        // Logging instead of rethrowing lets execution fall through to the database step, with
        // removedUuids holding only the uuids deleted before the failure.
        this.alerter.error(t);
        // Just write successfully removed snapshots to the database
      }
      // The write is skipped when nothing was deleted, for example when no candidates survived or
      // the first delete failed.
      if (!removedUuids.isEmpty()) {
        gr.write(() -> {
          final VirtualMachine localVm = gr.reattach(vm);
          if (localVm.getSavepoints() != null) {
            localVm.getSavepoints().removeIf(savepoint -> removedUuids.contains(savepoint.getUuid()));
            gr.save(localVm);
          }
        });
      }
      return removedUuids;
    } catch (Throwable t) {
      throw new SnapshotServiceException(t);
    }
  }

  /**
   * Builds a map from snapshot name to Savepoint for each host snapshot whose name is in
   * savepointUuids, fetching that snapshot's config for every match. A matched snapshot whose
   * conversion fails is stored with a null value, and duplicate names in the input collapse to one
   * key.
   */
  private Map<String, Savepoint> findSavepoints(ProxmoxService proxmoxService, VirtualMachine vm, String[] savepointUuids, @N DateTime savepointAddDate) throws Exception {
    final Map<String, Savepoint> foundSavepoints = new HashMap<>(savepointUuids.length);
    final List<String> savepointList = Arrays.asList(savepointUuids);

    vm = gr.reattach(vm);
    final ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
    final List<Snapshot> snapshots = proxmoxService.getVmSnapshots(proxmoxHost.getApiHostId(), vm.getVmId().toString());
    if (snapshots != null && !snapshots.isEmpty()) {
      for (final Snapshot snapshot : snapshots) {
        if (savepointList.contains(snapshot.getName())) {
          final SnapshotConfig snapshotConfig = proxmoxService.getVmSnapshotConfig(proxmoxHost.getApiHostId(), vm.getVmId().toString(), snapshot.getName());
          final Savepoint savepoint = createSavepoint(snapshot, snapshotConfig, savepointAddDate);
          foundSavepoints.put(snapshot.getName(), savepoint);
        }
      }
    }
    return foundSavepoints;
  }

  /**
   * Converts one snapshot and its config into a Savepoint with its disks and NICs, each child
   * pointing back to it. Any exception is logged and null is returned, which addSavepointsToVm
   * later reports as a savepoint it cannot find.
   */
  private Savepoint createSavepoint(Snapshot snapshot, SnapshotConfig snapshotConfig, @N DateTime savepointAddDate) {
    try {
      // Core count is cores times sockets; for example, 2 and 4 give 8.
      final int coreCount = snapshotConfig.getCores() * snapshotConfig.getSockets();
      final long memoryMb = snapshotConfig.getMemory();
      // Snapshot time in epoch seconds
      final int creationTime = snapshot.getSnaptime();

      final String hwUuid = snapshotConfig.getUuid();

      // A non-null add date overrides the snapshot time; otherwise the epoch seconds are
      // multiplied by 1000L in long arithmetic, so the product cannot overflow int, and for
      // example 90 seconds becomes 90000 ms.
      final Savepoint sp = new Savepoint()
          .setUuid(snapshot.getName())
          .setType(Savepoint.TYPE.FULL)
          .setName(snapshotConfig.getName())
          .setHwVersion(0L)
          .setHwUuid(hwUuid)
          .setCoreCount(coreCount)
          .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
          .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
          .setChecked(null)
          .setMemorySize(memoryMb)
          .setCreated(savepointAddDate == null ? new DateTime(creationTime * 1000L) : savepointAddDate)
          .setVirtualDisks(new ArrayList<>(5))
          .setVirtualNics(new ArrayList<>(5))
          .setMetadata(null);

      for (VirtualDisk virtualDisk : snapshotConfig.getDisks()) {
        final Disk disk = new Disk()
            .setIdentifier(virtualDisk.getUuid())
            .setName(virtualDisk.getName())
            .setCapacityInKb(virtualDisk.getSize())
            .setSavepoint(sp);
        sp.getVirtualDisks().add(disk);
      }
      // NICs are identified by their MAC address.
      for (VirtualNic virtualNic : snapshotConfig.getNetworks()) {
        final Nic nic = new Nic()
            .setName(virtualNic.getName())
            .setIdentifier(virtualNic.getMac())
            .setSavepoint(sp);
        sp.getVirtualNics().add(nic);
      }
      return sp;
    } catch (Throwable t) {
      this.alerter.error(t);
      return null;
    }
  }

  /**
   * Adds each savepoint from the map to the VM returned by gr.reattach inside the gr.write lambda.
   * Uuids the VM already stores are skipped, so repeated runs add no duplicates, and entries with
   * a null value get a warning instead.
   */
  private void addSavepointsToVm(VirtualMachine vm, Map<String, Savepoint> savepointMap) throws Exception {
    gr.write(() -> {
      final VirtualMachine localVm = gr.reattach(vm);
      final Set<String> existingSavepoints = new HashSet<>();
      if (localVm.getSavepoints() != null) {
        existingSavepoints.addAll(localVm.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toList()));
      }
      for (String savepointUuid : savepointMap.keySet()) {
        if (existingSavepoints.contains(savepointUuid)) {
          continue;
        }
        final Savepoint foundSavepoint = savepointMap.get(savepointUuid);
        // A null value here comes from createSavepoint failing for that snapshot.
        if (foundSavepoint == null) {
          alerter.l7warn("proxmox.services.discovery.savepoint.cannot.find", new Object[]{savepointUuid, vm.getName()});
          continue;
        }
        localVm.getSavepoints().add(foundSavepoint);
      }
    });
  }

}
