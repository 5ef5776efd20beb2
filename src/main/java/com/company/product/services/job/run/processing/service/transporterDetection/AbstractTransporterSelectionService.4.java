package com.company.product.services.job.run.processing.service.transporterDetection;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.BackupRepositoryTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError12;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTransporterSelectionService
        implements TransporterSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired protected GenericResolver gr;

    @Autowired protected EventRenderingService eventRenderingService;

    @Autowired protected BackupRepositoryService backupRepositoryService;

    /**
     * Pins a host to a transporter through resolveProxyTransporter; null means the host is not
     * pinned.
     */
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        return resolveProxyTransporter(virtualHost);
    }

    /**
     * Overridable hook. The default pins nothing on a VM, and a null here means the caller leaves
     * the source free.
     */
    protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return null;
    }

    /**
     * Overridable hook. The default returns no proxy for a host, so proxyTransporterFixed stays
     * false.
     */
    protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
        return null;
    }

    protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return null;
    }

    /**
     * Only transporters created by deployment carry a proxy in their deployment info; for all
     * others this returns null.
     */
    protected TransporterHost getFixedProxyTransporterByTransporter(TransporterHost transporter) throws Exception {
        if (transporter.isFromDeployment()) {
            return transporter.getProxyTransporterFromDeploymentInfo(gr);
        }
        return null;
    }

    /**
     * Gate for every proxy lookup below. With the default false, no proxy is ever resolved and
     * every transporter check runs with a null proxy.
     */
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        return false;
    }

    /**
     * Used for backup sources that are neither on a host nor a VM. The default null leaves the
     * source unpinned.
     */
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        return null;
    }

    // Returns an empty response as soon as a fixed transporter is found to be unavailable.
    protected DetectFixedTransportersResponse detectFixedTransporters(Job job,
                                                                      @N SiteRecoveryAction siteRecoveryAction,
                                                                      Job.TYPE jobType, CommonConstants.HvType hvType, EventConstants.ACTIVITY activity,
                                                                      SourceObject sourceObject, TapeCartridge sourceCartridge, TransporterHost sourceCartridgeTransporter,
                                                                      String targetStorageVid)
            throws Exception {

        // The source must exist in the inventory. The target LU is looked up with get, and its
        // host may be null, which every targetHost use guards against.
        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        Identifiable  targetLuObject = (Identifiable) InventoryUtils.get(gr, sourceObject.getTargetLuVid());

        VirtualHost sourceHost = getSourceHost(sourceItem);
        VirtualHost targetHost = getTargetHost(targetLuObject);

        TransporterHost sTransporterHost = null;
        boolean sTransporterFixed = false;

        TransporterHost tTransporterHost = null;
        boolean tTransporterFixed = false;

        TransporterHost proxyTransporterHost = null;
        TransporterHost proxyTargetTransporterHost = null;

        boolean proxyTransporterFixed = false;
        boolean proxyTargetTransporterFixed = false;

        boolean isTargetTransporterSame = false;

   if (jobType.equals(Job.TYPE.REPLICATION) || jobType.equals(Job.TYPE.REPLICA_FAILBACK) || jobType.equals(Job.TYPE.REAL_TIME_REPLICATION)) {
            // br stays null unless the source is a backup. Only the from-backup alarm path reads
            // it.
            BackupRepository br = null;
            // Replicating from a backup pins the source to the transporter of the repository that
            // holds the savepoint. Otherwise the source host's fixed transporter is used, if it
            // has one.
            boolean isReplicationFromBackup = sourceItem instanceof BackupObject;
            if (isReplicationFromBackup) {
                br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
                sTransporterHost = br.getTransporterHost();

                if (isFixedProxyTransporter(sTransporterHost))
                {
                    proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
                    proxyTransporterFixed = proxyTransporterHost != null;
                }
            } else {
                if (sourceHost != null) {
                    sTransporterHost = getFixedTransporterOnHost(sourceHost);

                    if (isFixedProxyTransporter(sourceHost))
                    {
                        proxyTransporterHost = getFixedProxyTransporterOnHost(sourceHost);
                        proxyTransporterFixed = proxyTransporterHost != null;
                    }
                }
            }
            if (targetHost != null) {
                // The target host's pin is taken even when the source came from a backup.
                tTransporterHost = getFixedTransporterOnHost(targetHost);

                if (isFixedProxyTransporter(targetHost))
                {
                    proxyTargetTransporterHost = getFixedProxyTransporterOnHost(targetHost);
                    proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
                }
            }

             // Proxies are checked with no proxy of their own (null), before the transporters that
             // route through them.
             if (proxyTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTransporterHost.getName()});
                 if (!isTransporterAlive(proxyTransporterHost, null)) {
                     alarm(new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceObject,
                             describe(activity, hvType, sourceObject.getSourceVid())));
                     return new DetectFixedTransportersResponse();
                 }
             }

            if (proxyTargetTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.source.fixed",
                        new Object[]{proxyTargetTransporterHost.getName()});
                if (!isTransporterAlive(proxyTargetTransporterHost, null)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, proxyTargetTransporterHost, sourceObject,
                            describe(activity, hvType, sourceObject.getSourceVid())));
                    return new DetectFixedTransportersResponse();
                }
            }

            // The fixed flags are derived only after both proxy checks pass. A non-null
            // transporter counts as fixed.
            sTransporterFixed = sTransporterHost != null;
            tTransporterFixed = tTransporterHost != null;
            if (sTransporterFixed && tTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.source.target.fixed",
                        new Object[]{sTransporterHost.getName(), tTransporterHost.getName()});
            } else if (sTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.source.fixed",
                        new Object[]{sTransporterHost.getName()});
            } else if (tTransporterFixed) {
                alerter.l7info("services.transporter.selection.vm.target.fixed",
                        new Object[]{tTransporterHost.getName()});
            }
            // The alarm type follows the source kind. A backup source reports its repository; a
            // host source reports the item.
            if (sTransporterFixed && !isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
                if (isReplicationFromBackup) {
                    alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, br, sTransporterHost, sourceItem,
                            describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
                } else {
                    alarm(new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceItem,
                            describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
                }
                return new DetectFixedTransportersResponse();
            }
            if (tTransporterFixed && !isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                alarm(new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceItem,
                        describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
                return new DetectFixedTransportersResponse();
            }
        } else if (jobType.equals(Job.TYPE.BACKUP) || jobType.equals(Job.TYPE.FILE_LEVEL)) {
           // Backup source order: the host's pin first, then the VM's own pin, then a generic pin
           // for other item types.
           if (sourceHost != null) {
               sTransporterHost = getFixedTransporterOnHost(sourceHost);

               if (isFixedProxyTransporter(sourceItem))
               {
                   // Reaching this cast requires isFixedProxyTransporter to be true only for
                   // VirtualMachine items. Any other item type would throw ClassCastException
                   // here.
                   proxyTransporterHost = getFixedProxyTransporterOnVm((VirtualMachine) sourceItem);
                   proxyTransporterFixed = proxyTransporterHost != null;
               }

           } else if (sourceItem instanceof VirtualMachine) {
               sTransporterHost = getFixedTransporterOnVm((VirtualMachine) sourceItem);

               if (isFixedProxyTransporter(sourceItem))
               {
                   proxyTransporterHost = getFixedProxyTransporterOnVm((VirtualMachine) sourceItem);
                   proxyTransporterFixed = proxyTransporterHost != null;
               }

            } else {
            sTransporterHost = getFixedTransporterForSourceItem(sourceItem);
        }

        if (proxyTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.source.fixed",
                    new Object[]{proxyTransporterHost.getName()});
            if (!isTransporterAlive(proxyTransporterHost, null)) {
                alarm(new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }

        // Recomputed from whichever source branch ran above.
        sTransporterFixed = sTransporterHost != null;

           if (sTransporterFixed) {
               alerter.l7info("services.transporter.selection.vm.source.fixed",
                       new Object[]{sTransporterHost.getName()});
               // For backups the source transporter must also be accessible, not just alive. When
               // the VM reports its own proxy transporter, the failure is raised as EventError12
               // instead of EventJoex29.
               if (!isTransporterAlive(sTransporterHost, proxyTransporterHost) || !sTransporterHost.isAccessible()) {
                   TransporterHost proxyTransporter = null;
                   if (sourceItem instanceof ProxyTransporterAware) {
                       proxyTransporter = ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
                   }
                   if (Objects.nonNull(proxyTransporter)) {
                       alarm(new EventError12(job, sourceItem, sTransporterHost, eventRenderingService.describe(activity, hvType, sourceObject.getSourceVid())));
                   } else {
                       alarm(new EventJoex29(job, siteRecoveryAction, sTransporterHost, sourceObject,
                               describe(activity, hvType, sourceObject.getSourceVid())));
                   }
                   return new DetectFixedTransportersResponse();
               }
           }

        // For backup and file-level jobs the target is always the repository's transporter.
        // targetStorageVid must name an existing BackupRepository, because the cast and
        // getTransporterHost have no null guard.
        BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
        tTransporterHost = br.getTransporterHost();

            if (isFixedProxyTransporter(tTransporterHost))
            {
                proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
                proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
            }

        // Set without a null check because the repository always decides the target. A null
        // transporter would fail at getName below instead.
        tTransporterFixed = true;
        alerter.l7info("services.transporter.selection.vm.target.fixed",
                new Object[]{tTransporterHost.getName()});
        if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost) || !tTransporterHost.isAccessible()) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, br, tTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }
    } else if (jobType.equals(Job.TYPE.BACKUP_COPY)) {
        // A backup copy reads from one repository and writes to another. Both ends are therefore
        // always fixed, and source is checked before target.
        BackupRepository sourceStorage = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
        BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
        sTransporterHost = sourceStorage.getTransporterHost();
        sTransporterFixed = true;
        tTransporterHost = targetStorage.getTransporterHost();
        tTransporterFixed = true;

        if (isFixedProxyTransporter(sTransporterHost))
        {
            proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
            proxyTransporterFixed = proxyTransporterHost != null;
        }

        if (isFixedProxyTransporter(tTransporterHost))
        {
            proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
            proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
        }

        alerter.l7info("services.transporter.selection.vm.source.target.fixed",
                new Object[]{sTransporterHost.getName(), tTransporterHost.getName()});
        if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, sourceStorage, sTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }
        if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, targetStorage, tTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }
    } else if (jobType.equals(Job.TYPE.FLASH_BOOT)) {
        BackupRepository br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
        // Flash boot runs source and target on the same repository transporter.
        // isTargetTransporterSame tells the caller that both fields hold one host.
        sTransporterHost = tTransporterHost = br.getTransporterHost();
        isTargetTransporterSame = true;
        sTransporterFixed = tTransporterFixed = true;

        if (isFixedProxyTransporter(sTransporterHost))
        {
            proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
            proxyTransporterFixed = proxyTransporterHost != null;
        }

        // This logs the source-and-target message key with a single name, since both ends are the
        // same host.
        alerter.l7info("services.transporter.selection.vm.source.target.fixed",
                new Object[]{sTransporterHost.getName()});
        if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, br, sTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }
    } else if (jobType.equals(Job.TYPE.RECOVERY_VMS)) {
        // Only backups can be recovered to VMs. Any other source type is rejected before any
        // repository lookup.
        if (!(sourceItem instanceof BackupObject)) {
            throw new FeatureNotSupportedException();
        }
        BackupRepository br = backupRepositoryService.getActualBackupRepository((BackupObject) sourceItem, sourceObject.getSavepointVid());
        sTransporterHost = br.getTransporterHost();
        sTransporterFixed = true;

        // The proxy is looked up from the repository transporter, not from the VM.
        if (isFixedProxyTransporter(sTransporterHost))
        {
            proxyTransporterHost = getFixedProxyTransporterByTransporter(sTransporterHost);
            proxyTransporterFixed = proxyTransporterHost != null;
        }

        alerter.l7info("services.transporter.selection.vm.source.fixed",
                new Object[]{sTransporterHost.getName()});
        // A dead source ends the run here, before the target host's transporter is resolved.
        if (!isTransporterAlive(sTransporterHost, proxyTransporterHost)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, br, sTransporterHost, sourceItem,
                    describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
            return new DetectFixedTransportersResponse();
        }

        if (targetHost != null) {
            tTransporterHost = getFixedTransporterOnHost(targetHost);

            if (isFixedProxyTransporter(targetHost))
            {
                proxyTargetTransporterHost = getFixedProxyTransporterOnHost(targetHost);
                proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
            }
        }

        if (proxyTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.source.fixed",
                    new Object[]{proxyTransporterHost.getName()});
            if (!isTransporterAlive(proxyTransporterHost, null)) {
                alarm(new EventJoex29(job, siteRecoveryAction, proxyTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }

        if (proxyTargetTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.source.fixed",
                    new Object[]{proxyTargetTransporterHost.getName()});
            if (!isTransporterAlive(proxyTargetTransporterHost, null)) {
                alarm(new EventJoex29(job, siteRecoveryAction, proxyTargetTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }

        tTransporterFixed = tTransporterHost != null;
        if (tTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.target.fixed",
                    new Object[]{tTransporterHost.getName()});
            if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                alarm(new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }
    } else if (job.isRecoveryTapeBackup() ) {
        if (!(sourceItem instanceof BackupObject)) {
            throw new FeatureNotSupportedException();
        }
        // The source is the transporter of the given cartridge rather than of a repository. It is
        // checked for liveness before it is logged or marked fixed.
        sTransporterHost = sourceCartridgeTransporter;
        if (!isTransporterAlive(sTransporterHost, null)) {
            alarm(new BackupRepositoryTransporterNotAvailableAlarm(job, sourceCartridge, sTransporterHost, sourceItem,
                    describe(activity, hvType)));
            return new DetectFixedTransportersResponse();
        }
        sTransporterFixed = true;
        alerter.l7info("services.transporter.selection.vm.source.fixed",
                new Object[]{sTransporterHost.getName()});

        if (targetHost != null) {
            tTransporterHost = getFixedTransporterOnHost(targetHost);

            // The proxy is looked up from the target transporter itself, which may be null here;
            // the default hook returns false for it.
            if (isFixedProxyTransporter(tTransporterHost))
            {
                proxyTargetTransporterHost = getFixedProxyTransporterByTransporter(tTransporterHost);
                proxyTargetTransporterFixed = proxyTargetTransporterHost != null;
            }
        }

        tTransporterFixed = tTransporterHost != null;

        if (tTransporterFixed) {
            alerter.l7info("services.transporter.selection.vm.target.fixed",
                    new Object[]{tTransporterHost.getName()});
            if (!isTransporterAlive(tTransporterHost, proxyTargetTransporterHost)) {
                alarm(new EventJoex29(job, siteRecoveryAction, tTransporterHost, sourceObject,
                        describe(activity, hvType, sourceObject.getSourceVid())));
                return new DetectFixedTransportersResponse();
            }
        }
    } else {
        // Any job type not handled above is unsupported.
        throw new FeatureNotSupportedException();
    }
     // Each fixed flag is true exactly when its transporter was pinned and passed the checks.
     // Non-fixed ends are null.
     return new DetectFixedTransportersResponse(sTransporterHost, tTransporterHost, proxyTransporterHost, proxyTargetTransporterHost,
            sTransporterFixed, tTransporterFixed, proxyTransporterFixed, proxyTargetTransporterFixed, isTargetTransporterSame);
 }

 }
