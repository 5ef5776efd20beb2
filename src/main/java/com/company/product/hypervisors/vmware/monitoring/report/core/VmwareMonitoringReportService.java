/*
 * Builds and stores VMware monitoring reports. The create and edit methods persist a report
 * definition together with its containers, objects, excluded vids and optional schedule. The three
 * process methods recompute a report's stored results from inventory and live vSphere data. Each
 * process method first deletes the rows an earlier run left for the same report id and then
 * rebuilds them, so a rerun replaces results instead of adding to them. Infrastructure and
 * datastore processing open a vSphere session per host or datastore and read properties through
 * PropertyCollectorUtil, while protection processing reads only the database. Every public method
 * wraps any Throwable in VmwareMonitoringReportServiceException, so callers see a single checked
 * exception type.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportProtectionHostDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.report.core.dao.MonitoringReportDao;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportDatastoreCapacity;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportGroup;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportProtectionHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportScheduleOperation;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.events.MonitoringReportSavedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields hold only injected collaborators; all working state of a call lives
 * in locals, so nothing carries over between reports or calls.
 */
@Service
public class VmwareMonitoringReportService {

    /**
     * Monitoring alerter through which create and edit publish MonitoringReportSavedEvent after a
     * report is stored.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Shared resolver used for every read, save, remove and reattach of report rows and inventory
     * entities in this class.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the protected VM vids and the per-host allocation rows used by
     * processProtectionReport.
     */
    @Autowired
    private MonitoringReportDao monitoringReportDao;

    /**
     * Decides in processProtectionReport whether licences are counted per VM or per host socket.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Registers a report's schedule after it is saved, and unregisters it when edit drops the
     * schedule.
     */
    @Autowired
    private VmwareMonitoringReportScheduleOperation vmwareMonitoringReportScheduleOperation;

    /**
     * Resolves a source vid to its VMware discovery item when containers and objects are created.
     */
    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    /**
     * Gives the ESX hosts under a vCenter, used to expand a vCenter container into hosts.
     */
    @Autowired
    private EsxHostService esxHostService;

    /**
     * Counts and lists the VMs of an ESX host for host rows and report totals.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Its cluster list for a vCenter sets the cluster count on the vCenter row and in the summary.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Its datacenter list for a vCenter sets the datacenter count on the vCenter row and feeds the
     * datacenter total.
     */
    @Autowired
    private DatacenterService datacenterService;

    /**
     * Looks a report up by its inventory vid through InventoryUtils.getExisting; whatever that
     * lookup throws reaches the caller wrapped in the service exception.
     */
    public MonitoringReport getByVid(String vid) throws VmwareMonitoringReportServiceException {
        try {
            return InventoryUtils.getExisting(gr, vid);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the vCenter rows the last infrastructure run stored for this report id, or an empty
     * result if no run has stored any yet.
     */
    public List<MonitoringReportInfrastructureVCenter> getReportInfrastructureVCenter(Long reportId) throws VmwareMonitoringReportServiceException {
        try {
            return gr.getMultipleByAttribute(MonitoringReportInfrastructureVCenter.class, null, new Object[]{"reportId", reportId});
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the host rows that processInfrastructureReport last stored for this report id.
     */
    public List<MonitoringReportInfrastructureHost> getReportInfrastructureHost(Long reportId) throws VmwareMonitoringReportServiceException {
        try {
            return gr.getMultipleByAttribute(MonitoringReportInfrastructureHost.class, null, new Object[]{"reportId", reportId});
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the per-VM host allocation rows that processProtectionReport last stored for this
     * report id.
     */
    public List<MonitoringReportProtectionHost> getReportProtectionHost(Long reportId) throws VmwareMonitoringReportServiceException {
        try {
            return gr.getMultipleByAttribute(MonitoringReportProtectionHost.class, null, new Object[]{"reportId", reportId});
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the datastore rows that processDatastoreReport last stored for this report id.
     */
    public List<MonitoringReportDatastoreCapacity> getReportDatastoreCapacity(Long reportId) throws VmwareMonitoringReportServiceException {
        try {
            return gr.getMultipleByAttribute(MonitoringReportDatastoreCapacity.class, null, new Object[]{"reportId", reportId});
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Loads a report by its numeric id straight from the resolver, without going through the vid
     * lookup that getByVid uses.
     */
    public MonitoringReport getById(Long id) throws VmwareMonitoringReportServiceException {
        try {
            return gr.get(MonitoringReport.class, id);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Rebuilds the infrastructure results of a report: one host row per connected host, one
     * vCenter row per vCenter container with at least one reached host, and one summary holding
     * the report-wide totals. Any failure, including an unreachable vSphere endpoint, aborts the
     * run after the old rows were already removed.
     */
    public void processInfrastructureReport(MonitoringReport report) throws VmwareMonitoringReportServiceException {
        try {
            Long reportId = report.getId();
            // hReport is rebuilt for each connected host, and vcReport is reassigned for each
            // container, so neither value leaks from one container into the next.
            MonitoringReportInfrastructureHost hReport = null;
            MonitoringReportInfrastructureVCenter vcReport = null;
            MonitoringReportSummary rSummary;
            List<MonitoringReportInfrastructureHost> hostReports = gr.getMultipleByAttribute(MonitoringReportInfrastructureHost.class, null, new Object[]{"reportId", reportId});
            List<MonitoringReportInfrastructureVCenter> vcenterReports = gr.getMultipleByAttribute(MonitoringReportInfrastructureVCenter.class, null, new Object[]{"reportId", reportId});
            // The previous summary and rows for this report id are fetched first so they can be
            // deleted before the new ones are built.
            rSummary = gr.getSingleByAttribute(MonitoringReportSummary.class, null, new Object[]{"reportId", reportId});

            // Removing the old summary and resetting the local to null lets the first reached
            // container below create a fresh one.
            if (rSummary != null) {
                gr.remove(rSummary);
                rSummary = null;
            }

            // The old rows are deleted and the lists replaced with empty ones, which then collect
            // the rebuilt rows saved at the end.
            if (!hostReports.isEmpty()) {
                gr.remove(hostReports);
                hostReports = new ArrayList<>();
            }
            if (!vcenterReports.isEmpty()) {
                gr.remove(vcenterReports);
                vcenterReports = new ArrayList<>();
            }
            // Only containers flagged as monitored are read. As create and edit set that flag,
            // such a container is a vCenter or an ESX source, which is why any type other than
            // VMWARE_VC is cast to EsxHost below.
            List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(MonitoringReportContainer.class, null, new Object[]{"reportId", reportId, "isMonitored", true});
            // Report-wide totals, summed over all containers and written to the summary after the
            // loop.
            int hostCount = 0, dataCenterCount = 0;
            int vmCount = 0;
            for (MonitoringReportContainer container : containers) {
                // The type part of the vid must name a VmwareConstants.TYPE constant; valueOf
                // throws for any other name, which ends the whole run.
                Pair<String, Long> typeId = InventoryTypeService.fromVid(container.getSourceVid());
                VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
                VmwareDiscoveryItem di = null;
                TransporterHost proxyTransporter = null;

                List<EsxHost> esxHosts = new ArrayList<>();
                boolean hostReached = false;
                // A vCenter container covers every ESX host under it whose condition is NORMAL.
                // Hosts in any other condition are left out of both the counts and the rows.
                if (VmwareConstants.TYPE.VMWARE_VC.equals(sourceType)) {
                    VirtualCenter vc = (VirtualCenter) InventoryUtils.get(gr, container.getSourceVid());
                    esxHosts = esxHostService.getByVc(vc);
                    esxHosts = esxHosts.stream().filter(item -> Hierarchical.CONDITION.NORMAL.equals(item.getCondition())).collect(Collectors.toList());
                    List<Cluster> clusters = clusterService.getByVc(vc);
                    List<Datacenter> datacenters = datacenterService.getByVc(vc);

                    // The new vCenter row starts with zero CPU, memory and capacity, and the host
                    // loop below adds to these values.
                    vcReport = new MonitoringReportInfrastructureVCenter();
                    int vcVmCount = 0;
                    // The first value of countByEsxHost, called with false, is added both to the
                    // report total and to this vCenter's own VM count. This happens before any
                    // host is contacted.
                    for (EsxHost host : esxHosts) {
                        Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(host, false);
                        vmCount += countResult.getOne();
                        vcVmCount += countResult.getOne();
                    }

                    vcReport.setVcName(vc.getName())
                            .setReportId(reportId)
                            .setCountDataCenters(datacenters.size())
                            .setCountClusters(clusters.size())
                            .setCountHosts(esxHosts.size())
                            .setCountVms(vcVmCount)
                            .setCpuGHz(0.0)
                            .setMemoryGB(0L)
                            .setCapacityTB(0L);

                    // Hosts and datacenters are counted from inventory, so a host that later turns
                    // out to be disconnected still counts toward these totals.
                    hostCount += esxHosts.size();
                    dataCenterCount += datacenters.size();
                } else {
                    // ESX branch: the host itself is the only candidate. It counts as one host and
                    // one datacenter only when its condition is NORMAL; otherwise esxHosts stays
                    // empty and the container adds nothing.
                    vcReport = null;
                    EsxHost esxHost = (EsxHost) InventoryUtils.get(gr, container.getSourceVid());
                    if (Hierarchical.CONDITION.NORMAL.equals(esxHost.getCondition())) {
                        esxHosts.add(esxHost);
                        hostCount++;
                        dataCenterCount++;
                        Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(esxHost, false);
                        vmCount += countResult.getOne();
                    }
                }

                // Each host gets its own vSphere session, opened through the discovery item of its
                // datacenter and that item's proxy transporter, and the try-with-resources closes
                // it before the next host.
                for (int i = 0; i < esxHosts.size(); i++) {
                    EsxHost esxHost = esxHosts.get(i);
                    // The datacenter and its discovery item are reattached to the resolver before
                    // their fields are read for the session.
                    Datacenter dc = gr.reattach(esxHost.getDatacenter());
                    // The host's own VM count, stored on its row; it is the same figure already
                    // added to the totals above.
                    Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(esxHost, false);
                    di = gr.reattach(dc.getDiscoveryItem());
                    proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);

                    try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(di, proxyTransporter)) {
                        // The host is bound in this session by its managed object reference from
                        // inventory.
                        ManagedEntity entity = VmwareUtils.createHostSystem(esxHost.getMorId(), si);
                        HostSystem host = (HostSystem) entity;

                        HostRuntimeInfo runtimeInfo = host.getRuntime();
                        // A host with no runtime info or a disconnected state gets no host row.
                        // The continue also keeps this host from counting as reached, and the
                        // session is closed by the try block.
                        if (runtimeInfo == null || HostSystemConnectionState.disconnected.equals(runtimeInfo.getConnectionState())) {
                            continue;
                        }

                        // The summary's hardware part supplies the core count here and, for
                        // vCenter containers, the clock speed and memory size.
                        HostListSummary summary = host.getSummary();
                        HostHardwareSummary hardware = summary.getHardware();
                        // VMs whose condition is NOT_FOUND are dropped. The remaining VMs are
                        // bound as managed objects so that all their CPU counts can be read in a
                        // single property collector call.
                        Collection<VirtualMachine> virtualMachines = virtualMachineService.getByEsxHost(esxHost, false, VirtualMachine.VM_TYPE_FILTER.VM);
                        virtualMachines = virtualMachines.stream().filter(item -> !Hierarchical.CONDITION.NOT_FOUND.equals(item.getCondition())).collect(Collectors.toList());

                        List<ManagedObject> hostVms = new ArrayList<>();
                        for (VirtualMachine vm : virtualMachines) {
                            hostVms.add(VmwareUtils.createVm(vm.getMorId(), si));
                        }
                        // For a vCenter container the row gets the vSphere host name and a vCenter
                        // name taken from vcReport. For an ESX container it gets the discovery
                        // item's name and no vCenter name.
                        hReport = new MonitoringReportInfrastructureHost()
                                .setReportId(reportId)
                                .setVcName(VmwareConstants.TYPE.VMWARE_VC.equals(sourceType) ? vcReport.getName() : null)
                                .setHostname(VmwareConstants.TYPE.VMWARE_VC.equals(sourceType) ? host.getName() : di.getName())
                                .setCpuCores((int) hardware.getNumCpuCores())
                                .setCountVms(countResult.getOne())
                                .setCountCpus(0);

                        // Each returned table holds one VM's CPU count under the metric name, and
                        // a null value counts as zero. Example: VMs with 2, 4 and no value give a
                        // countCpus of 6.
                        Hashtable[] propertiesArrays = PropertyCollectorUtil.retrieveProperties(hostVms.toArray(new ManagedObject[]{}), VirtualMachine.class.getSimpleName(), new String[]{VmwareMntConstants.METRIC.VM_NUM_CPU.getMetricName()});
                        for (Hashtable property : propertiesArrays) {
                            for (Object key : property.keySet()) {
                                Object value = property.get(key);
                                hReport.setCountCpus((hReport.getCountCpus()) + (value != null ? (Integer) value : 0));
                            }
                        }

                        // Both ratios are rounded to two decimals and are 0.0 when the divisor is
                        // zero. Example: 6 vCPUs on 4 cores gives round(600/4)/100 = 1.5, and 7
                        // vCPUs over 3 VMs gives round(233.33)/100 = 2.33.
                        Double cpuPerCores = hReport.getCpuCores() != 0 ? Math.round((double) (hReport.getCountCpus() * 100) / hReport.getCpuCores()) / 100.0 : 0.0;
                        Double cpuPerVMs = hReport.getCountVms() != 0 ? Math.round((double) (hReport.getCountCpus() * 100) / hReport.getCountVms()) / 100.0 : 0.0;
                        hReport.setCpuPerCores(cpuPerCores).setCpuPerVMs(cpuPerVMs);

                        // Only vCenter containers add up hardware. CPU adds MHz times cores
                        // divided by 1000, so 2400 MHz with 8 cores adds 19.2; memory adds the
                        // host's memory size exactly as vSphere reports it.
                        if (vcReport != null) {
                            vcReport.setCpuGHz(vcReport.getCpuGHz() + ((hardware.getCpuMhz() * hardware.getNumCpuCores()) / 1000.0D)).setMemoryGB(vcReport.getMemoryGB() + hardware.getMemorySize());
                        }

                        // Datastores are read once per container, only while handling the host at
                        // index 0, using that host's datacenter and session. If that host is
                        // skipped by the continue above, no datastore is read for the container.
                        if (i == 0) {
                            // Only datastores of that datacenter whose condition is NORMAL are
                            // bound and queried.
                            List<Datastore> dss = gr.getMultipleByAttribute(Datastore.class, null, new Object[]{"datacenter", dc});
                            dss = dss.stream().filter(item -> Hierarchical.CONDITION.NORMAL.equals(item.getCondition())).collect(Collectors.toList());

                            List<ManagedObject> objDss = new ArrayList<>();
                            for (Datastore ds : dss) {
                                objDss.add(VmwareUtils.createDs(ds.getMorId(), si));
                            }

                            // Capacity and free space come back in one call for all datastores,
                            // but only a vCenter container uses them.
                            propertiesArrays = PropertyCollectorUtil.retrieveProperties(objDss.toArray(new ManagedObject[]{}), Datastore.class.getSimpleName(), new String[]{VmwareMntConstants.METRIC.DS_CAPACITY.getMetricName(), VmwareMntConstants.METRIC.DS_INFO_FREESPACE.getMetricName()});
                            if (vcReport != null) {
                                for (Hashtable property : propertiesArrays) {
                                    Object capacityValue = property.get(VmwareMntConstants.METRIC.DS_CAPACITY.getMetricName());
                                    Object freeSpaceValue = property.get(VmwareMntConstants.METRIC.DS_INFO_FREESPACE.getMetricName());
                                    // A datastore adds its capacity only when its free-space value
                                    // is present and non-zero, and an absent capacity adds zero.
                                    // Example: capacities 500 and 300 with free space 100 and 0
                                    // add 500.
                                    if (freeSpaceValue != null && (long) freeSpaceValue != 0) {
                                        vcReport.setCapacityTB(vcReport.getCapacityTB() + (capacityValue != null ? (long) capacityValue : 0));
                                    }
                                }
                            }
                        }

                        // A row is collected only for a connected host, since the continue above
                        // skips this line for the others.
                        hostReports.add(hReport);
                    }
                    // Reaching this line means the host's row was built, which lets the vCenter
                    // row and the summary below be written. An exception from the session or from
                    // property reads is not caught here and ends the run.
                    hostReached = true;
                }

                // GHz is rounded to two decimals once, after all hosts were added. Example: 19.2 +
                // 23.456 = 42.656 becomes 42.66.
                if (hostReached && vcReport != null) {
                    vcReport.setCpuGHz(Math.round(vcReport.getCpuGHz() * 100.0D) / 100.0D);
                    vcenterReports.add(vcReport);
                }

                // The first container with a reached host creates the summary. A vCenter
                // container seeds the vCenter and cluster values; an ESX container seeds zeros.
                // VMs are added from vmCount when the summary is saved.
                if (hostReached && rSummary == null) {
                    // The summary is created on the first container that has a reached host, so
                    // each run stores at most one summary.
                    rSummary = MonitoringReportSummary.create(reportId);
                    if (vcReport != null) {
                        rSummary.addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VC_COUNT, 1d)
                                .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.CLUSTER_COUNT, vcReport.getCountClusters())
                                .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VM_COUNT, 0d);
                    } else {
                        rSummary.addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VC_COUNT, 0d)
                                .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.CLUSTER_COUNT, 0d)
                                .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VM_COUNT, 0d);
                    }
                } else if (hostReached) {
                    if (vcReport != null) {
                        rSummary.addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VC_COUNT, 1)
                                .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.CLUSTER_COUNT, vcReport.getCountClusters());
                    }
                }
            }

            // If no container reached a host, an empty summary is still created, so the
            // datacenter, host and VM totals are saved even when all of them are zero.
            if (rSummary == null) {
                rSummary = MonitoringReportSummary.create(reportId);
            }
            // The totals are written after the loop, once every container has been counted,
            // including hosts counted from inventory that were disconnected.
            rSummary.addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.DC_COUNT, dataCenterCount)
                    .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.HOST_COUNT, hostCount)
                    .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VM_COUNT, vmCount);
            // The summary is saved on every run, while the row lists are saved only when they are
            // not empty.
            gr.save(rSummary);

            if (!hostReports.isEmpty()) {
                gr.save(hostReports);
            }

            if (!vcenterReports.isEmpty()) {
                gr.save(vcenterReports);
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Rebuilds the protection results. The non-template report objects are compared with the VMs
     * covered by VMware backup jobs, giving a summary of protected and unprotected counts and
     * licences plus one row per VM-host allocation entry.
     */
    public void processProtectionReport(MonitoringReport report) throws VmwareMonitoringReportServiceException {
        try {
            Long reportId = report.getId();
            // The old summary and rows for this report id are loaded so they can be deleted before
            // the rebuild.
            MonitoringReportSummary summary = gr.getSingleByAttribute(MonitoringReportSummary.class, null, new Object[]{"reportId", reportId});
            List<MonitoringReportProtectionHost> protectionHostInfos = gr.getMultipleByAttribute(MonitoringReportProtectionHost.class, null, new Object[]{"reportId", reportId});

            if (summary != null) {
                gr.remove(summary);
            }

            // Deleted rows are replaced by an empty list, which collects the new allocation rows
            // built below.
            if (!protectionHostInfos.isEmpty()) {
                gr.remove(protectionHostInfos);
                protectionHostInfos = new ArrayList<>();
            }

            // Only non-template objects count. Their source vids are treated as VM vids, and their
            // numeric ids drive the allocation query.
            List<MonitoringReportObject> reportObjects = gr.getMultipleByAttribute(MonitoringReportObject.class, null, new Object[]{"reportId", reportId, "isTemplate", false});
            List<String> vmVids = reportObjects.stream().map(item -> item.getSourceVid()).collect(Collectors.toList());
            List<Long> vmIds = vmVids.stream().map(item -> InventoryTypeService.getIdFromVid(item)).collect(Collectors.toList());

            // Every VMware backup job is passed to the DAO, not only jobs tied to this report.
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null, new Object[]{"hvType", CommonConstants.HvType.VMWARE, "type", Job.TYPE.BACKUP});
            List<Long> jobIds = jobs.stream().map(item -> item.getId()).collect(Collectors.toList());
            // VM vids from the report that the DAO finds covered by those jobs.
            List<String> protectedVmVids = monitoringReportDao.getProtectedVmVids(jobIds, vmVids);

            // Unprotected is the report size minus the protected size. Example: 10 report VMs with
            // 7 protected give 7 protected and 3 unprotected.
            int countProtectedVms = protectedVmVids.size();
            int countUnprotectedVms = vmVids.size() - protectedVmVids.size();

            // Under a workload licence each protected VM uses one licence and each unprotected VM
            // counts as one available, so the licence values equal the VM counts. The
            // IS_WORKLOAD_LICENSE value is 0 in this branch and 1 in the else branch.
            if (licensingService.isWorkloadLicense()) {
                summary = MonitoringReportSummary.create(reportId)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.USED_LICENSES, countProtectedVms)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.AVAILABLE_LICENSES, countUnprotectedVms)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.PROTECTED_VMS, countProtectedVms)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.UNPROTECTED_VMS, countUnprotectedVms)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.IS_WORKLOAD_LICENSE, 0d);
            } else {
                // In the else branch both licence values start at zero and are filled from host
                // socket counts further down.
                summary = MonitoringReportSummary.create(reportId)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.USED_LICENSES, 0d)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.AVAILABLE_LICENSES, 0d)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.PROTECTED_VMS, countProtectedVms)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.UNPROTECTED_VMS, countUnprotectedVms)
                        .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.IS_WORKLOAD_LICENSE, 1d);
            }

            // Socket counts keyed by host vid. Because put replaces, a host with several rows
            // keeps one socket count per map rather than a sum.
            Map<String, Integer> usedHostSocketCounts = new HashMap<>();
            Map<String, Integer> availableHostSocketCounts = new HashMap<>();

            // One allocation row per VM and host pair for the report's VM ids.
            List<MonitoringReportProtectionHostDto> dtos = monitoringReportDao.getHostAllocationLicenses(vmIds);
            MonitoringReportProtectionHost protectionHostInfo = null;
            for (MonitoringReportProtectionHostDto dto : dtos) {
                // With per-socket licensing, a host goes into the used map when the row's VM is
                // protected and into the available map otherwise, so a host with mixed VMs appears
                // in both maps.
                if (!licensingService.isWorkloadLicense()) {
                    if (protectedVmVids.contains(dto.getVmVid())) {
                        usedHostSocketCounts.put(dto.getHostVid(), dto.getSocketCount());
                    } else {
                        availableHostSocketCounts.put(dto.getHostVid(), dto.getSocketCount());
                    }
                }

                // A row is written for every allocation entry whatever the licence type, and it is
                // flagged licensed when its VM is protected.
                protectionHostInfo = new MonitoringReportProtectionHost()
                        .setReportId(reportId)
                        .setHostName(dto.getHostName())
                        .setHostVid(dto.getHostVid())
                        .setVmVid(dto.getVmVid())
                        .setVmName(dto.getVmName())
                        .setLicensed(protectedVmVids.contains(dto.getVmVid()))
                        .setSocketCount(dto.getSocketCount());
                protectionHostInfos.add(protectionHostInfo);
            }

            // Each host with any protected VM adds its sockets to used licences and is removed
            // from the available map; the remaining hosts add their sockets as available. Example:
            // host A with 2 sockets and VMs of both kinds, plus host B with 4 sockets and none
            // protected, give used 2 and available 4.
            if (!licensingService.isWorkloadLicense()) {
                for (Map.Entry<String, Integer> item : usedHostSocketCounts.entrySet()) {
                    summary.addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.USED_LICENSES, item.getValue());
                    if (availableHostSocketCounts.get(item.getKey()) != null) {
                        availableHostSocketCounts.remove(item.getKey());
                    }
                }

                for (Map.Entry<String, Integer> item : availableHostSocketCounts.entrySet()) {
                    summary.addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.AVAILABLE_LICENSES, item.getValue());
                }

            }

            //Save
            gr.save(summary);
            // The rows list is saved even when it is empty, unlike the other process methods,
            // which check first.
            gr.save(protectionHostInfos);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Rebuilds the datastore capacity results. Every report object, with no template filter, is
     * taken as a datastore, read live for capacity, free space and VM count, and added to a
     * summary.
     */
    public void processDatastoreReport(MonitoringReport report) throws VmwareMonitoringReportServiceException {
        try {
            Long reportId = report.getId();
            // The old rows and summary for this report id are fetched so they can be deleted
            // before the rebuild.
            List<MonitoringReportDatastoreCapacity> datastoreReports = gr.getMultipleByAttribute(MonitoringReportDatastoreCapacity.class, null, new Object[]{"reportId", reportId});
            MonitoringReportSummary rSummary = gr.getSingleByAttribute(MonitoringReportSummary.class, null, new Object[]{"reportId", reportId});

            if (rSummary != null) {
                gr.remove(rSummary);
                rSummary = null;
            }
            if (!datastoreReports.isEmpty()) {
                gr.remove(datastoreReports);
                datastoreReports = new ArrayList<>();
            }

            // All report objects are read here, so a non-datastore vid would fail the cast below
            // and abort the run.
            List<MonitoringReportObject> rObjects = gr.getMultipleByAttribute(MonitoringReportObject.class, null, new Object[]{"reportId", reportId});
            MonitoringReportDatastoreCapacity dcReport = null;
            // One timestamp is shared by every row of this run.
            DateTime dateNow = new DateTime();
            for (MonitoringReportObject rObject : rObjects) {
                Datastore ds = (Datastore) InventoryUtils.get(gr, rObject.getSourceVid());

                dcReport = new MonitoringReportDatastoreCapacity()
                        .setReportId(reportId)
                        .setDatastoreName(ds.getName())
                        .setAdded(dateNow);

                // Each datastore opens its own session through its datacenter's discovery item and
                // proxy transporter, and the session closes after the datastore is read.
                Datacenter dc = gr.reattach(ds.getDatacenter());
                VmwareDiscoveryItem di = gr.reattach(dc.getDiscoveryItem());
                TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);
                try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(di, proxyTransporter)) {
                    com.vmware.vim25.mo.Datastore vimDs = VmwareUtils.createDs(ds.getMorId(), si);
                    DatastoreSummary datastoreSummary = vimDs.getSummary();

                    // Capacity, free space and the number of VMs on the datastore all come from
                    // this single live read.
                    Long capacity = datastoreSummary.getCapacity();
                    dcReport.setCapacity(capacity).setCountVms(vimDs.getVms().length).setFreeSpace(datastoreSummary.getFreeSpace());

                    // The used percent keeps two decimals. Example: capacity 1000 and free 250
                    // give round(750*100*100/1000) = 7500, divided by 100 gives 75.0. Zero
                    // capacity leaves it null, and the value is stored through setUsedSpace.
                    Long usedSpace = capacity - datastoreSummary.getFreeSpace();
                    Double usedPercent = capacity != 0 ? (Math.round((usedSpace * 100.0 * 100) / capacity) / 100.0) : null;
                    dcReport.setUsedSpace(usedPercent);

                    datastoreReports.add(dcReport);

                    // The summary is created only once a datastore has been read, so a report with
                    // no objects stores no summary at all.
                    if (rSummary == null) {
                        rSummary = MonitoringReportSummary.create(reportId);
                    }

                    // Each datastore adds one to the count, plus its capacity and its VM count.
                    rSummary.addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_COUNT, 1)
                            .addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_CAPACITY, dcReport.getCapacity())
                            .addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_VM_COUNT, dcReport.getCountVms());
                }
            }

            // Both saves are skipped when nothing was read, leaving the report with no datastore
            // results after the old ones were removed.
            if (rSummary != null) {
                gr.save(rSummary);
            }

            if (!datastoreReports.isEmpty()) {
                gr.save(datastoreReports);
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Stores a new report definition and then its containers, objects, excluded vids and optional
     * schedule, after which it raises a saved event. The report is saved first because every child
     * row carries the report's id.
     */
    public void create(SaveMonitoringReportRequest request) throws VmwareMonitoringReportServiceException {
        try {
            DateTime dateTime = DatetimeUtils.getCurrentDatetime();

            MonitoringReport report = new MonitoringReport()
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setType(request.getType())
                    .setEmailAddress(request.getEmailAddress())
                    .setIsSentMail(request.getIsSentMail())
                    .setDateType(request.getDateType())
                    .setFromDate(request.getFromDate())
                    .setToDate(request.getToDate())
                    .setAdded(dateTime)
                    .setUpdated(dateTime)
                    .setGroupId(request.getGroupId());
            // validate runs before anything is stored, so a bad group id leaves no partial report
            // behind.
            validate(report);
            gr.save(report);

            //save container items
            List<MonitoringReportContainer> reportContainers = new ArrayList<>();
            VmwareDiscoveryItem discoveryItem;
            MonitoringReportContainer reportContainer = null;
            // The container type comes from its vid. Datastore-datacenter containers get no
            // discovery item, while every other type is resolved to one.
            for (MonitoringReportContainerDto reportContainerDto : request.getContainers()) {
                Pair<String, Long> typeId = InventoryTypeService.fromVid(reportContainerDto.getSourceVid());
                VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
                discoveryItem = null;
                if (!sourceType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER)) {
                    discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(reportContainerDto.getSourceVid());
                }

                reportContainer = new MonitoringReportContainer().setReportId(report.getId())
                        .setSourceVid(reportContainerDto.getSourceVid())
                        .setPosition(reportContainerDto.getPosition())
                        .setSourceType(sourceType)
                        .setAdded(dateTime);
                if (discoveryItem != null) {
                    reportContainer.setDiscoveryItemId(discoveryItem.getId());
                }
                // isMonitored decides from the report type and the source type whether the
                // infrastructure run reads this container.
                reportContainer.setMonitored(isMonitored(request.getType(), sourceType));
                reportContainers.add(reportContainer);
            }

            // Containers are saved before objects are built; objects are linked to these container
            // instances.
            if (!reportContainers.isEmpty()) {
                gr.save(reportContainers);
            }

            //save report object items
            List<MonitoringReportObject> reportObjects = new ArrayList<>();
            MonitoringReportObject reportObject = null;
            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                // An object is linked to the container whose vid equals its parent vid, or to none
                // when nothing matches; if vids repeat, the first match wins.
                MonitoringReportContainer container = reportContainers.stream().filter(item -> item.getSourceVid().equals(reportObjectDto.getParentContainerSourceVid())).findFirst().orElse(null);
                // Every object must resolve to a discovery item, since its id is read without a
                // null check.
                discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(reportObjectDto.getSourceVid());

                reportObject = new MonitoringReportObject()
                        .setReportId(report.getId())
                        .setSourceVid(reportObjectDto.getSourceVid())
                        .setDiscoveryItemId(discoveryItem.getId())
                        .setSourceParent(container)
                        .setPosition(reportObjectDto.getPosition())
                        .setTemplate(false)
                        .setAdded(dateTime);
                reportObjects.add(reportObject);
            }

            if (!reportObjects.isEmpty()) {
                gr.save(reportObjects);
            }

            //save excluded vid items
            saveMonitoringReportExcludeVid(request.getExcludedVid(), report.getId(), dateTime);

            //save schedule item
            if (request.getSchedule() != null) {
                // A schedule is stored only when the request carries one, and the saved instance
                // returned by save is the one handed to the scheduler.
                MonitoringReportScheduleProperties schedule = new MonitoringReportScheduleProperties()
                        .setReportId(report.getId());

                toMonitoringReportScheduleProperties(request.getSchedule(), schedule);
                schedule = gr.save(schedule);

                vmwareMonitoringReportScheduleOperation
                        .addToScheduler(report, schedule);
            }

            // Alerting
            alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringReportSavedEvent(report.getId(), CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Updates an existing report in place by comparing the request's containers and objects with
     * the stored ones by source vid: absent ones are deleted, matching ones updated, new ones
     * added. The saved event fires only when the date range or the set of containers or objects
     * changed, so a rename or position move alone raises none.
     */
    public void edit(SaveMonitoringReportRequest request) throws VmwareMonitoringReportServiceException {
        try {
            Boolean hasChanged = false;
            DateTime dateTime = DatetimeUtils.getCurrentDatetime();

            // The report is looked up by the request vid and overwritten below, so any value
            // compared with the request has to be read first.
            MonitoringReport report = InventoryUtils.get(gr, request.getVid());
            // The type comparison is taken before the report is overwritten, since afterwards both
            // sides would hold the request's type.
            boolean typeChanged = request.getType() != report.getType();

            // A different date type counts as a change. With the same CUSTOM type, a different
            // from or to instant also counts; other date types ignore the stored dates.
            if (!request.getDateType().equals(report.getDateType())) {
                hasChanged = true;
            } else if (MonitoringReport.REPORT_DATE_TYPE.CUSTOM.equals(report.getDateType())) {
                if (request.getFromDate().getMillis() != report.getFromDate().getMillis() || request.getToDate().getMillis() != report.getToDate().getMillis()) {
                    hasChanged = true;
                }
            }

            report.setName(request.getName())
                    .setDescription(request.getDescription())
                    .setType(request.getType())
                    .setEmailAddress(request.getEmailAddress())
                    .setIsSentMail(request.getIsSentMail())
                    .setDateType(request.getDateType())
                    .setFromDate(request.getFromDate())
                    .setToDate(request.getToDate())
                    .setUpdated(dateTime)
                    .setGroupId(request.getGroupId());
            validate(report);
            gr.save(report);

            // save container items
            List<MonitoringReportContainer> reportContainers = gr.getMultipleByAttribute(MonitoringReportContainer.class, null, new Object[]{"reportId", report.getId()});
            // Request containers are indexed by vid, so a repeated vid keeps the last dto.
            Map<String, MonitoringReportContainerDto> reportContainerDtoMap = new HashMap<>(2);
            List<MonitoringReportContainer> deleteContainerItems = new ArrayList<>();
            List<MonitoringReportContainer> editContainerItems = new ArrayList<>();
            List<MonitoringReportContainer> addContainerItems = new ArrayList<>();

            for (MonitoringReportContainerDto containerDto : request.getContainers()) {
                reportContainerDtoMap.put(containerDto.getSourceVid(), containerDto);
            }

            for (MonitoringReportContainer reportContainer : reportContainers) {
                MonitoringReportContainerDto reportDto = reportContainerDtoMap.get(reportContainer.getSourceVid());
                // A HOST report drops every stored container whatever the request holds. Nothing
                // is kept, so the loop below re-adds every request container as a new one.
                if (MonitoringReport.REPORT_TYPE.HOST.equals(report.getType())) {
                    deleteContainerItems.add(reportContainer);
                    continue;
                }

                // A stored container whose vid is not in the request is deleted.
                if (reportDto == null) {
                    deleteContainerItems.add(reportContainer);
                    continue;
                }

                reportContainer.setPosition(reportDto.getPosition());
                // A changed report type sets the monitored flag as create does for the new type.
                if (typeChanged) {
                    VmwareConstants.TYPE keptType = VmwareConstants.TYPE.valueOf(InventoryTypeService.fromVid(reportContainer.getSourceVid()).getOne());
                    reportContainer.setMonitored(isMonitored(request.getType(), keptType));
                }
                editContainerItems.add(reportContainer);
            }

            VmwareDiscoveryItem discoveryItem;
            MonitoringReportContainer reportContainer;
            for (MonitoringReportContainerDto reportContainerDto : request.getContainers()) {
                // A container is new when its vid is not among the kept ones. Kept containers keep
                // their type and discovery item; their position is updated, and their monitored
                // flag when the report type changed.
                reportContainer = editContainerItems.stream().filter(item -> item.getSourceVid().equals(reportContainerDto.getSourceVid())).findFirst().orElse(null);
                // A new container is built exactly as create builds one, including the discovery
                // item rule and the monitored flag.
                if (reportContainer == null) {
                    Pair<String, Long> typeId = InventoryTypeService.fromVid(reportContainerDto.getSourceVid());
                    VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
                    discoveryItem = null;
                    if (!sourceType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER)) {
                        discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(reportContainerDto.getSourceVid());
                    }

                    reportContainer = new MonitoringReportContainer().setReportId(report.getId())
                            .setSourceVid(reportContainerDto.getSourceVid())
                            .setPosition(reportContainerDto.getPosition())
                            .setSourceType(sourceType)
                            .setAdded(dateTime);
                    if (discoveryItem != null) {
                        reportContainer.setDiscoveryItemId(discoveryItem.getId());
                    }
                    reportContainer.setMonitored(isMonitored(request.getType(), sourceType));
                    addContainerItems.add(reportContainer);
                }
            }

            // Any added or deleted container counts as a change for the saved event.
            if (!deleteContainerItems.isEmpty() || !addContainerItems.isEmpty()) {
                hasChanged = true;
            }

            // Kept and new containers are saved together before objects are processed, because
            // objects are linked to these instances.
            editContainerItems.addAll(addContainerItems);
            gr.save(editContainerItems);

            // save report object items
            List<MonitoringReportObject> reportObjects = gr.getMultipleByAttribute(MonitoringReportObject.class, null, new Object[]{"reportId", report.getId()});
            // Request objects and kept stored objects are both indexed by vid, so that each side
            // can be looked up against the other.
            Map<String, MonitoringReportObjectDto> reportObjectDtoMap = new HashMap<>(2);
            Map<String, MonitoringReportObject> reportObjectMap = new HashMap<>(2);
            List<MonitoringReportObject> deleteObjectItems = new ArrayList<>();
            List<MonitoringReportObject> editObjectItems = new ArrayList<>();
            List<MonitoringReportObject> addObjectItems = new ArrayList<>();

            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                reportObjectDtoMap.put(reportObjectDto.getSourceVid(), reportObjectDto);
            }

            MonitoringReportContainer container;
            for (MonitoringReportObject reportObject : reportObjects) {
                MonitoringReportObjectDto reportDto = reportObjectDtoMap.get(reportObject.getSourceVid());

                // A stored object whose vid is not in the request is deleted.
                if (reportDto == null) {
                    deleteObjectItems.add(reportObject);
                    continue;
                }

                // A kept object gets its new position and is re-linked to a kept or new container,
                // or to none if its parent vid matches nothing.
                container = editContainerItems.stream().filter(item -> item.getSourceVid().equals(reportDto.getParentContainerSourceVid())).findFirst().orElse(null);
                reportObject.setPosition(reportDto.getPosition());
                reportObject.setSourceParent(container);
                editObjectItems.add(reportObject);
                reportObjectMap.put(reportObject.getSourceVid(), reportObject);
            }

            MonitoringReportObject reportObject;
            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                // An object is new when its vid was not among the kept stored objects, and it is
                // then built as create builds one.
                reportObject = reportObjectMap.get(reportObjectDto.getSourceVid());
                if (reportObject == null) {
                    container = editContainerItems.stream().filter(item -> item.getSourceVid().equals(reportObjectDto.getParentContainerSourceVid())).findFirst().orElse(null);
                    discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(reportObjectDto.getSourceVid());

                    reportObject = new MonitoringReportObject()
                            .setReportId(report.getId())
                            .setSourceVid(reportObjectDto.getSourceVid())
                            .setDiscoveryItemId(discoveryItem.getId())
                            .setSourceParent(container)
                            .setPosition(reportObjectDto.getPosition())
                            .setTemplate(false)
                            .setAdded(dateTime);
                    addObjectItems.add(reportObject);
                }
            }

            // Any added or deleted object counts as a change for the saved event.
            if (!deleteObjectItems.isEmpty() || !addObjectItems.isEmpty()) {
                hasChanged = true;
            }

            // Objects are removed, and kept ones re-linked, before the deleted containers go, so
            // by then no saved object refers to a removed container.
            if (!deleteObjectItems.isEmpty()) {
                gr.remove(deleteObjectItems);
            }

            editObjectItems.addAll(addObjectItems);
            gr.save(editObjectItems);

            if (!deleteContainerItems.isEmpty()) {
                gr.remove(deleteContainerItems);
            }

            //save excluded vid items
            saveMonitoringReportExcludeVid(request.getExcludedVid(), report.getId(), dateTime);

            //save schedule item
            if (request.getSchedule() != null) {
                // An existing schedule is updated in place; otherwise a new one is created. Either
                // way it is saved and then added to the scheduler again.
                MonitoringReportScheduleProperties schedule = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class, null, new Object[]{"reportId", report.getId()});
                if (schedule == null) {
                    schedule = new MonitoringReportScheduleProperties().setReportId(report.getId());
                }

                toMonitoringReportScheduleProperties(request.getSchedule(), schedule);
                schedule = gr.save(schedule);

                vmwareMonitoringReportScheduleOperation
                        .addToScheduler(report, schedule);
            } else {
                // A request without a schedule removes any stored one, first from the scheduler
                // and then from storage.
                MonitoringReportScheduleProperties schedule = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class, null, new Object[]{"reportId", report.getId()});
                if (schedule != null) {
                    vmwareMonitoringReportScheduleOperation
                            .removeFromScheduler(report, schedule);
                    gr.remove(schedule);
                }
            }

            // Alerting
            if (hasChanged) {
                alerter.eventInfo(EventConstants.SOURCE.MONITORING, new MonitoringReportSavedEvent(report.getId(), CommonConstants.HvType.VMWARE));
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Replaces the report's excluded vids: all stored rows are deleted, then one row is saved per
     * given vid with the shared timestamp. A null or empty array just clears the list, and a
     * repeated vid gives repeated rows.
     */
    private void saveMonitoringReportExcludeVid(String[] excludedVids, Long reportId, DateTime datetime) {
        List<MonitoringReportExcludedVid> reportExcludedVids = gr.getMultipleByAttribute(MonitoringReportExcludedVid.class, null, new Object[]{"reportId", reportId});

        if (reportExcludedVids != null && !reportExcludedVids.isEmpty()) {
            gr.remove(reportExcludedVids);
        }

        // A null array is treated as an empty list, so no rows are saved.
        List<String> excludedVidList = excludedVids == null ? new ArrayList<>() : CollectionUtils.arlm(excludedVids);
        if (excludedVidList.size() > 0) {
            reportExcludedVids = new ArrayList<>(excludedVidList.size());
            for (String vid : excludedVidList) {
                reportExcludedVids.add(new MonitoringReportExcludedVid()
                        .setReportId(reportId)
                        .setExcludedVid(vid)
                        .setAdded(datetime));
            }
            gr.save(reportExcludedVids);
        }
    }

    /**
     * Copies the schedule dto's fields onto the entity, converting the type through
     * DtoHelperService.convertTo into ScheduleConstants.ScheduleType. The caller saves the entity.
     */
    private void toMonitoringReportScheduleProperties(MonitoringReportScheduleDto scheduleDto, MonitoringReportScheduleProperties schedule) {
        schedule.setEnabled(scheduleDto.getEnabled())
                .setType(DtoHelperService.convertTo(ScheduleConstants.ScheduleType.class, scheduleDto.getType()))
                .setEvery(scheduleDto.getEvery())
                .setStartTime(scheduleDto.getStartTime())
                .setEndTime(scheduleDto.getEndTime())
                .setTimezone(scheduleDto.getTimezone())
                .setTimezoneOffsetMs(scheduleDto.getTimezoneOffsetMs())
                .setOn(scheduleDto.getOn());
    }

    /**
     * A null report passes unchecked. A non-null group id must load a group, or the exception
     * stops create or edit before the report is saved.
     */
    private void validate(MonitoringReport report) throws VmwareMonitoringReportServiceException {
        if (report == null) {
            return;
        }

        if (report.getGroupId() != null) {
            MonitoringReportGroup group = gr.get(MonitoringReportGroup.class, report.getGroupId());
            if (group == null) {
                throw new VmwareMonitoringReportServiceException("Report Group is not existed");
            }
        }
    }

    /**
     * Only ESX sources in HOST reports and vCenter or ESX sources in INFRASTRUCTURE reports are
     * monitored.
     */
    private static boolean isMonitored(MonitoringReport.REPORT_TYPE reportType, VmwareConstants.TYPE sourceType) {
        // Example: a vCenter source in a HOST report is not monitored, and a datastore-datacenter
        // container is never monitored for either report type.
        return (MonitoringReport.REPORT_TYPE.HOST.equals(reportType) && VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType)) ||
                (MonitoringReport.REPORT_TYPE.INFRASTRUCTURE.equals(reportType) && (VmwareConstants.TYPE.VMWARE_VC.equals(sourceType) || VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType)));
    }
}
