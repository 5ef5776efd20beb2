/*
 * Collects, through Spring field injection, many beans that implement the same integration
 * interfaces, and once injection is done files them into a two-level lookup. The first level is
 * keyed by the interface's class literal. The second is keyed by an enum discriminator, such as
 * HvType, Activity.TYPE, TransporterHost.TYPE, a global search category, a package key or a
 * database type. The @PostConstruct method builds the lookup once and is the only place that
 * assigns metadataMap, so every lookup depends on injection having finished before it runs.
 * Callers ask getIntegrations for an IntegrationHolder over one interface's inner map, or ask get
 * for a single bean by interface and key. An interface class that init did not register makes both
 * methods throw FeatureNotSupportedException, and the set of keys differs from one interface to
 * the next.
 */
package com.company.product.services.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmagent.core.integration.VmAgentTransporterTenantDiscoveryIntegration;
import com.company.product.hypervisors.vmware.discovery.core.operations.DatastoreMappingRemoveOperation;
import com.company.product.services.activity.core.integration.ActivityServiceIntegration;
import com.company.product.services.activity.core.integration.repository.ActivityBackupRepoMigrationServiceIntegration;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.facade.integration.ActivityFacadeIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegration;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.mining.integration.EventDataMiningIntegration;
import com.company.product.services.event.rendering.integration.EventRenderingIntegration;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.services.globalsearch.mining.physicalmachineagent.GlobalSearchPhysicalMachineAgentMiningIntegration;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.HypervisorTransporterTenantDiscoveryIntegration;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.policy.PolicyFilterIntegration;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionService;
import com.company.product.services.job.run.processing.strategy.job.integration.JobRunStrategyIntegration;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.licensing.allocation.integration.ResourceUsageInfoManagementIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegration;
import com.company.product.services.monitoring.report.core.integration.MonitoringReportServiceIntegration;
import com.company.product.services.msptenantdata.tenantagenda.core.mining.integration.TenantAgendaDataMiningIntegration;
import com.company.product.services.msptenantdata.tenantevent.core.mining.integration.TenantEventDataMiningIntegration;
import com.company.product.services.msptenantdata.tenantstatistic.mining.integration.TenantStatisticDataMiningIntegration;
import com.company.product.services.multitenancy.socket.receive.handler.ReceiveRequestFromRemoteTenantIntegration;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.productusage.core.integration.DefaultProductUsageIntegration;
import com.company.product.services.productusage.core.integration.ProductUsageIntegration;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.scanserver.core.integration.AntivirusScanIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.facade.integration.TransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.operation.DownloadActiveDirectConnectPackageIntegration;
import com.company.product.services.transporter.storage.operation.DownloadTransporterPackageIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A centralized holder class holding each integration for each hypervisor type and replying with the corresponding bean
 */
@Service
public class IntegrationLocatorService
{


    // @Formatter:off
    //
    // DEFAULT
    //
    @Autowired
    private InventoryCollector                         defaultInventoryCollector;
    /**
     * Spring resolves each field of this class by type. Several beans here share a type, such as
     * the InventoryNodeFactory beans, so Spring then matches the field name against bean names.
     * Renaming a field can therefore change which bean is injected or stop the context from
     * starting. This field fills the HvType.NONE slot of the InventoryNodeFactory map.
     */
    @Autowired
    private InventoryNodeFactory                       defaultInventoryNodeFactory;
    /**
     * Fills HvType.NONE for IctServiceIntegration. Only some interfaces have an HvType.NONE entry.
     * LicensingIntegration, HypervisorDiscoveryIntegration and ConfigurationInfoIntegration, for
     * example, have none, so a lookup there with HvType.NONE finds no bean.
     */
    @Autowired
    private IctServiceIntegration                      defaultIctServiceIntegration;
    /**
     * Fills HvType.NONE for JobManagementIntegration, a map with ten further HvType entries. Its
     * HvType.ORACLERMAN slot is filled by oracleJobManagementIntegration, whose name lacks the
     * Rman part.
     */
    @Autowired
    private JobManagementIntegration                   defaultJobManagementIntegration;
    /**
     * Fills HvType.NONE for JobSummaryIntegration. That map's HvType.PROXMOX slot is filled by a
     * field declared among the NAS fields.
     */
    @Autowired
    private JobSummaryIntegration                      defaultJobSummaryIntegration;
    /**
     * Fills HvType.NONE for PluginEventIntegration. That map holds ten keys and, unlike
     * EventRenderingIntegration, has no HvType.ORACLERMAN entry.
     */
    @Autowired
    private PluginEventIntegration                     defaultPluginEventIntegration;
    /**
     * Fills HvType.NONE for EventRenderingIntegration. Its eleven keys are the same as those of
     * IctServiceIntegration, JobManagementIntegration, JobSummaryIntegration, ReportingIntegration
     * and JobExecutionStepIntegration, so a type registered in one of these is registered in all
     * six.
     */
    @Autowired
    private EventRenderingIntegration                  defaultEventRenderingIntegration;
    /**
     * Fills HvType.NONE for VolatileObjectServiceIntegration. That map also covers HvType.HPE3PAR,
     * HPE_NIMBLE and NETAPP, but has no entry for OFFICE365, ORACLERMAN or NAS.
     */
    @Autowired
    private VolatileObjectServiceIntegration           defaultVolatileObjectServiceIntegration;
    @Autowired
    private ReportingIntegration                       defaultReportingIntegration;
    /**
     * Fills HvType.NONE for PolicyFilterIntegration. That map has only five keys: NONE, VMWARE,
     * AWS, HYPERV and PHYSICAL, so any other HvType finds no policy filter bean.
     */
    @Autowired
    private PolicyFilterIntegration                    defaultPolicyFilterIntegration;
    /**
     * Fills HvType.NONE for SavepointProcessingIntegration. That map has ten keys, including
     * VCLOUD but not ORACLERMAN.
     */
    @Autowired
    private SavepointProcessingIntegration             defaultSavepointProcessingIntegration;
    /**
     * Registered in TransporterServiceIntegration under two TransporterHost.TYPE keys, GENERIC and
     * VMAGENT, so a change to this bean reaches both host types. TransporterHost.TYPE.UNIVERSAL
     * has its own service bean.
     */
    @Autowired
    private TransporterServiceIntegration              genericTransporterServiceIntegration;
    /**
     * Registered for TransporterHost.TYPE.GENERIC, UNIVERSAL and VMAGENT in the
     * TransporterDtoHelperServiceIntegration map. That is one key more than the generic service
     * bean covers, because UNIVERSAL shares this DTO helper while it keeps a separate service
     * bean.
     */
    @Autowired
    private TransporterDtoHelperServiceIntegration     genericTransporterDtoHelperServiceIntegration;
    @Autowired
    private JobExecutionStepIntegration                defaultJobExecutionStepIntegration;
    /**
     * StorageSnapshotServiceIntegration has only this HvType.NONE entry and the HvType.VMWARE one,
     * so any other HvType finds no bean for that interface.
     */
    @Autowired
    private StorageSnapshotServiceIntegration          defaultStorageSnapshotServiceIntegration;
    /**
     * Keyed by CommonConstants.StorageSnapshotDeviceType.NONE, not HvType.NONE. Enum constants of
     * different types are never equal, so asking this interface with HvType.NONE matches no entry.
     */
    @Autowired
    private StorageSnapshotDeviceServiceIntegration    defaultStorageSnapshotDeviceServiceIntegration;
    /**
     * Declared with the DefaultProductUsageIntegration type rather than the
     * ProductUsageIntegration interface, yet filed under ProductUsageIntegration.class with
     * HvType.NONE. The field's type and name decide which bean Spring injects, while the map entry
     * decides how callers reach it.
     */
    @Autowired
    private DefaultProductUsageIntegration             defaultProductUsageIntegration;

    //
    // AWS
    //
    @Autowired
    private InventoryCollector                         awsInventoryCollector;
    /**
     * Fills HvType.AWS in ConfigurationInfoIntegration. Fields for that interface are mostly named
     * as discovery services. Callers reach them only through the map key, so the name matters for
     * injection but not for lookup.
     */
    @Autowired
    private ConfigurationInfoIntegration               awsDiscoveryService;
    @Autowired
    private InventoryNodeFactory                       awsInventoryNodeFactory;
    @Autowired
    private IctServiceIntegration                      awsIctIntegration;
    /**
     * HvType.AWS slot of LicensingIntegration. That map has ten keys and no HvType.NONE entry.
     */
    @Autowired
    private LicensingIntegration                       awsLicensingIntegration;
    /**
     * HvType.AWS slot of HypervisorDiscoveryIntegration. This map and ConfigurationInfoIntegration
     * share the same seventeen HvType keys, so a type registered in one is registered in the
     * other.
     */
    @Autowired
    private HypervisorDiscoveryIntegration             awsHypervisorDiscoveryIntegration;
    @Autowired
    private JobManagementIntegration                   awsJobManagementIntegration;
    @Autowired
    private JobSummaryIntegration                      awsJobSummaryIntegration;
    @Autowired
    private PluginEventIntegration                     awsPluginEventIntegration;
    @Autowired
    private EventRenderingIntegration                  awsEventRenderingIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           awsVolatileObjectServiceIntegration;
    @Autowired
    private ReportingIntegration                       awsReportingIntegration;
    /**
     * HvType.AWS slot of HypervisorRecoveryIntegration, an HvType map with seven keys. It is
     * separate from RecoveryIntegration, whose beans are keyed by FlrConstants.APP_TYPE instead.
     */
    @Autowired
    private HypervisorRecoveryIntegration              awsRecoveryIntegration;
    /**
     * HvType.AWS slot of JobRunStrategyIntegration, which has six keys: VMWARE, HYPERV, AWS,
     * NUTANIX, PHYSICAL and VCLOUD. HvType.OFFICE365, ORACLERMAN, NAS and PROXMOX appear only in
     * the JobObjectRunStrategyIntegration map.
     */
    @Autowired
    private JobRunStrategyIntegration                  awsJobRunStrategyIntegration;
    /**
     * HvType.AWS slot of JobObjectRunStrategyIntegration. That map has ten keys and no HvType.NONE
     * default.
     */
    @Autowired
    private JobObjectRunStrategyIntegration            awsJobObjectRunStrategyIntegration;
    @Autowired
    private PolicyFilterIntegration                    awsPolicyFilterIntegration;
    /**
     * Filed under TransporterHost.TYPE.AWS, not HvType.AWS. TransporterServiceIntegration is keyed
     * by transporter host type, so looking it up with HvType.AWS matches no entry.
     */
    @Autowired
    private TransporterServiceIntegration              awsTransporterServiceIntegration;
    /**
     * TransporterHost.TYPE.AWS slot of TransporterDtoHelperServiceIntegration. This map and
     * TransporterServiceIntegration have the same eight keys, but a different bean serves
     * UNIVERSAL in each.
     */
    @Autowired
    private TransporterDtoHelperServiceIntegration     awsTransporterDtoHelperServiceIntegration;
    /**
     * HvType.AWS slot of GlobalSearchHypervisorIntegration. Its companion
     * globalSearchAwsQueryBuilder sits in the GlobalSearchHypervisorQueryBuilder map. Both maps
     * hold the same ten HvType keys, and adding a key to one without the other leaves them out of
     * step.
     */
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchAwsIntegration;
    @Autowired
    private SavepointProcessingIntegration             awsSavepointProcessingIntegration;
    /**
     * HvType.AWS slot of SavepointFacadeIntegration. Unlike SavepointProcessingIntegration, this
     * map has no HvType.NONE entry, and it includes HvType.ORACLERMAN but not HvType.VCLOUD.
     */
    @Autowired
    private SavepointFacadeIntegration                 awsSavepointFacadeIntegration;
    /**
     * HvType.AWS slot of ResourceUsageInfoManagementIntegration. This map has the same ten keys as
     * LicensingIntegration and no HvType.NONE entry.
     */
    @Autowired
    private ResourceUsageInfoManagementIntegration     awsResourceUsageInfoManagementIntegration;
    @Autowired
    private JobExecutionStepIntegration                awsJobExecutionStepIntegration;
    /**
     * TransporterSelectionService is keyed by HvType, unlike the transporter service and DTO
     * helper maps, which are keyed by TransporterHost.TYPE. Its nine keys include HYPERV, VCLOUD,
     * OFFICE365, NAS and PROXMOX, none of which has a counterpart among the TransporterHost.TYPE
     * keys registered in those maps.
     */
    @Autowired
    private TransporterSelectionService                awsTransporterSelectionService;
    /**
     * HvType.AWS slot of ProductUsageIntegration. This thirteen-key map also includes
     * HvType.WASABI and HvType.NETAPP, so those types have product usage beans even though they
     * have no job management entry.
     */
    @Autowired
    private ProductUsageIntegration                    awsProductUsageIntegration;

    //
    // WASABI
    //
    @Autowired
    private InventoryCollector                         wasabiInventoryCollector;
    /**
     * HvType.WASABI appears only in the InventoryCollector, InventoryNodeFactory,
     * HypervisorDiscoveryIntegration, ConfigurationInfoIntegration and ProductUsageIntegration
     * maps, one per field in this group. Asking any other interface with HvType.WASABI finds no
     * entry.
     */
    @Autowired
    private InventoryNodeFactory                       wasabiInventoryNodeFactory;
    @Autowired
    private HypervisorDiscoveryIntegration             wasabiHypervisorDiscoveryIntegration;
    @Autowired
    private ConfigurationInfoIntegration               wasabiDiscoveryService;
    /**
     * AZURE, BACKBLAZE, S3_COMPATIBLE and WASABI share the same inventory and discovery maps, but
     * of the four only WASABI also has a ProductUsageIntegration bean.
     */
    @Autowired
    private ProductUsageIntegration                    wasabiProductUsageIntegration;

    //
    // VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE VMWARE
    //
    @Autowired
    private InventoryCollector                         vmwareInventoryCollector;
    @Autowired
    private ConfigurationInfoIntegration               vmwareDiscoveryService;
    @Autowired
    private HypervisorDiscoveryIntegration             vmwareHypervisorDiscoveryIntegration;
    @Autowired
    private InventoryNodeFactory                       vmwareInventoryNodeFactory;
    @Autowired
    private IctServiceIntegration                      vmwareIctIntegration;
    @Autowired
    private LicensingIntegration                       vmwareLicensingIntegration;
    @Autowired
    private JobManagementIntegration                   vmwareJobManagementIntegration;
    @Autowired
    private JobSummaryIntegration                      vmwareJobSummaryIntegration;
    @Autowired
    private PluginEventIntegration                     vmwarePluginEventIntegration;
    @Autowired
    private EventRenderingIntegration                  vmwareEventRenderingIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           vmwareVolatileObjectServiceIntegration;
    @Autowired
    private ReportingIntegration                       vmwareReportingIntegration;
    @Autowired
    private HypervisorRecoveryIntegration              vmwareRecoveryIntegration;
    @Autowired
    private JobRunStrategyIntegration                  vmwareJobRunStrategyIntegration;
    @Autowired
    private JobObjectRunStrategyIntegration            vmwareJobObjectRunStrategyIntegration;
    @Autowired
    private PolicyFilterIntegration                    vmwarePolicyFilterIntegration;
    /**
     * Serves two TransporterHost.TYPE keys in TransporterServiceIntegration, VMWARE and
     * VMWARE_IO_FILTER_DAEMON, so a change here affects both host types.
     */
    @Autowired
    private TransporterServiceIntegration              vmwareTransporterServiceIntegration;
    /**
     * Like the service bean above, registered for both TransporterHost.TYPE.VMWARE and
     * VMWARE_IO_FILTER_DAEMON, here in the DTO helper map.
     */
    @Autowired
    private TransporterDtoHelperServiceIntegration     vmwareTransporterDtoHelperServiceIntegration;
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchVmwareIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     vmwareResourceUsageInfoManagementIntegration;
    @Autowired
    private SavepointProcessingIntegration             vmwareSavepointProcessingIntegration;
    @Autowired
    private SavepointFacadeIntegration                 vmwareSavepointFacadeIntegration;
    @Autowired
    private JobExecutionStepIntegration                vmwareJobExecutionStepIntegration;
    /**
     * The only HvType-specific entry in StorageSnapshotServiceIntegration, alongside the
     * HvType.NONE default.
     */
    @Autowired
    private StorageSnapshotServiceIntegration          vmwareStorageSnapshotServiceIntegration;
    /**
     * HvType.VMWARE is the single key of HypervisorStorageReaderIntegration. The same holds for
     * MonitoringServiceIntegration, AlertTemplateServiceIntegration,
     * AlertHistoryServiceIntegration and MonitoringReportServiceIntegration, so any other HvType
     * finds no bean for those five interfaces.
     */
    @Autowired
    private HypervisorStorageReaderIntegration         vmwareStorageReaderIntegration;
    @Autowired
    private TransporterSelectionService                vmwareTransporterSelectionService;
    @Autowired
    private ProductUsageIntegration                    vmwareProductUsageIntegration;
    //
    // HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV HYPERV
    //
    @Autowired
    private ConfigurationInfoIntegration               hypervDiscoveryService;
    @Autowired
    private HypervisorDiscoveryIntegration             hypervHypervisorDiscoveryIntegration;
    @Autowired
    private IctServiceIntegration                      hypervIctIntegration;
    @Autowired
    private LicensingIntegration                       hypervLicensingIntegration;
    @Autowired
    private InventoryCollector                         hypervInventoryCollector;
    @Autowired
    private InventoryNodeFactory                       hypervInventoryNodeFactory;
    @Autowired
    private JobManagementIntegration                   hypervJobManagementIntegration;
    @Autowired
    private JobSummaryIntegration                      hypervJobSummaryIntegration;
    @Autowired
    private ReportingIntegration                       hypervReportingIntegration;
    @Autowired
    private PluginEventIntegration                     hypervPluginEventIntegration;
    @Autowired
    private EventRenderingIntegration                  hypervEventRenderingIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           hypervVolatileObjectServiceIntegration;
    @Autowired
    private HypervisorRecoveryIntegration              hypervRecoveryIntegration;
    @Autowired
    private JobRunStrategyIntegration                  hypervJobRunStrategyIntegration;
    @Autowired
    private JobObjectRunStrategyIntegration            hypervJobObjectRunStrategyIntegration;
    @Autowired
    private PolicyFilterIntegration                    hypervPolicyFilterIntegration;
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchHypervIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     hypervResourceUsageInfoManagementIntegration;
    @Autowired
    private SavepointProcessingIntegration             hypervSavepointProcessingIntegration;
    @Autowired
    private SavepointFacadeIntegration                 hypervSavepointFacadeIntegration;
    @Autowired
    private JobExecutionStepIntegration                hypervJobExecutionStepIntegration;
    /**
     * HvType.HYPERV has a TransporterSelectionService entry but no transporter service or DTO
     * helper bean. Those maps are keyed by TransporterHost.TYPE, and none of their registered keys
     * carries the HYPERV name.
     */
    @Autowired
    private TransporterSelectionService                hypervTransporterSelectionService;
    @Autowired
    private ProductUsageIntegration                    hypervProductUsageIntegration;

    //
    // PHYSICAL PHYSICAL PHYSICAL PHYSICAL PHYSICAL PHYSICAL PHYSICAL PHYSICAL PHYSICAL PHYSICAL PHYSICAL PHYSICAL
    //
    @Autowired
    private InventoryCollector                         physicalInventoryCollector;
    @Autowired
    private InventoryNodeFactory                       physicalInventoryNodeFactory;
    @Autowired
    private IctServiceIntegration                      physicalIctIntegration;
    @Autowired
    private LicensingIntegration                       physicalLicensingIntegration;
    @Autowired
    private HypervisorDiscoveryIntegration             physicalHypervisorDiscoveryIntegration;
    @Autowired
    private PluginEventIntegration                     physicalPluginEventIntegration;
    @Autowired
    private EventRenderingIntegration                  physicalEventRenderingIntegration;
    @Autowired
    private JobManagementIntegration                   physicalJobManagementIntegration;
    @Autowired
    private JobSummaryIntegration                      physicalJobSummaryIntegration;
    @Autowired
    private ReportingIntegration                       physicalReportingIntegration;
    /**
     * Declared late in the group. Declaration order has no effect on lookup, because init places
     * each bean under an explicit key.
     */
    @Autowired
    private ConfigurationInfoIntegration               physicalDiscoveryService;
    @Autowired
    private JobRunStrategyIntegration                  physicalJobRunStrategyIntegration;
    @Autowired
    private JobObjectRunStrategyIntegration            physicalJobObjectRunStrategyIntegration;
    @Autowired
    private HypervisorRecoveryIntegration              physicalRecoveryIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           physicalVolatileObjectServiceIntegration;
    /**
     * Filed under TransporterHost.TYPE.PHYSICAL in TransporterServiceIntegration. The same host
     * type key is used for physicalTransporterTenantDiscoveryIntegration further down.
     */
    @Autowired
    private TransporterServiceIntegration              physicalTransporterServiceIntegration;
    @Autowired
    private TransporterDtoHelperServiceIntegration     physicalTransporterDtoHelperServiceIntegration;
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchPhysicalIntegration;
    @Autowired
    private PolicyFilterIntegration                    physicalPolicyFilterIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     physicalResourceUsageInfoManagementIntegration;
    @Autowired
    private SavepointProcessingIntegration             physicalSavepointProcessingIntegration;
    @Autowired
    private SavepointFacadeIntegration                 physicalSavepointFacadeIntegration;
    @Autowired
    private JobExecutionStepIntegration                physicalJobExecutionStepIntegration;
    @Autowired
    private TransporterSelectionService                physicalTransporterSelectionService;
    @Autowired
    private ProductUsageIntegration                    physicalProductUsageIntegration;

    //
    // NUTANIX NUTANIX NUTANIX NUTANIX NUTANIX NUTANIX NUTANIX NUTANIX
    //
    @Autowired
    private EventRenderingIntegration                  nutanixEventRenderingIntegration;
    @Autowired
    private PluginEventIntegration                     nutanixPluginEventIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           nutanixVolatileObjectServiceIntegration;
    @Autowired
    private HypervisorDiscoveryIntegration             nutanixHypervisorDiscoveryIntegration;
    @Autowired
    private InventoryNodeFactory                       nutanixInventoryNodeFactory;
    @Autowired
    private InventoryCollector                         nutanixInventoryCollector;
    @Autowired
    private ConfigurationInfoIntegration               nutanixDiscoveryService;
    @Autowired
    private JobSummaryIntegration                      nutanixJobSummaryIntegration;
    @Autowired
    private JobManagementIntegration                   nutanixJobManagementIntegration;
    @Autowired
    private IctServiceIntegration                      nutanixIctIntegration;
    @Autowired
    private ReportingIntegration                       nutanixReportingIntegration;
    @Autowired
    private JobRunStrategyIntegration                  nutanixJobRunStrategyIntegration;
    @Autowired
    private JobObjectRunStrategyIntegration            nutanixJobObjectRunStrategyIntegration;
    @Autowired
    private HypervisorRecoveryIntegration              nutanixRecoveryIntegration;
    @Autowired
    private LicensingIntegration                       nutanixLicensingIntegration;
    /**
     * Filed under TransporterHost.TYPE.NUTANIX. Apart from VMWARE, AWS and PHYSICAL, NUTANIX is
     * the only HvType-named host type with its own transporter service bean. It has no transporter
     * tenant discovery entry.
     */
    @Autowired
    private TransporterServiceIntegration              nutanixTransporterServiceIntegration;
    @Autowired
    private TransporterDtoHelperServiceIntegration     nutanixTransporterDtoHelperServiceIntegration;
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchNutanixIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     nutanixResourceUsageInfoManagementIntegration;
    @Autowired
    private SavepointProcessingIntegration             nutanixSavepointProcessingIntegration;
    @Autowired
    private SavepointFacadeIntegration                 nutanixSavepointFacadeIntegration;
    @Autowired
    private JobExecutionStepIntegration                nutanixJobExecutionStepIntegration;
    @Autowired
    private TransporterSelectionService                nutanixTransporterSelectionService;
    @Autowired
    private ProductUsageIntegration                    nutanixProductUsageIntegration;

    //
    // NAS NAS NAS NAS NAS NAS NAS NAS NAS NAS NAS NAS NAS NAS NAS NAS
    //
    @Autowired
    private HypervisorDiscoveryIntegration             nasHypervisorDiscoveryIntegration;
    @Autowired
    private InventoryCollector                         nasInventoryCollector;
    @Autowired
    private InventoryNodeFactory                       nasInventoryNodeFactory;
    @Autowired
    private ConfigurationInfoIntegration               nasDiscoveryService;
    @Autowired
    private LicensingIntegration                       nasLicensingIntegration;
    @Autowired
    private JobManagementIntegration                   nasJobManagementIntegration;
    @Autowired
    private JobSummaryIntegration                      nasJobSummaryIntegration;
    /**
     * Declared among the NAS fields but registered under HvType.PROXMOX in JobSummaryIntegration,
     * so its position in the list has no effect. Because there are several JobSummaryIntegration
     * beans, Spring picks the one whose bean name matches this field name.
     */
    @Autowired
    private JobSummaryIntegration                      proxmoxJobSummaryIntegration;
    @Autowired
    private IctServiceIntegration                      nasIctIntegration;
    @Autowired
    private EventRenderingIntegration                  nasEventRenderingIntegration;
    @Autowired
    private PluginEventIntegration                     nasPluginEventIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     nasResourceUsageInfoManagementIntegration;
    @Autowired
    private SavepointProcessingIntegration             nasSavepointProcessingIntegration;
    @Autowired
    private SavepointFacadeIntegration                 nasSavepointFacadeIntegration;
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchNasIntegration;
    @Autowired
    private ReportingIntegration                       nasReportingIntegration;
    @Autowired
    private JobExecutionStepIntegration                nasJobExecutionStepIntegration;
    /**
     * HvType.NAS has a JobObjectRunStrategyIntegration entry but none in
     * JobRunStrategyIntegration, as is also true of OFFICE365, ORACLERMAN and PROXMOX.
     */
    @Autowired
    private JobObjectRunStrategyIntegration            nasJobObjectRunStrategyIntegration;
    @Autowired
    private TransporterSelectionService                nasTransporterSelectionService;
    @Autowired
    private ProductUsageIntegration                    nasProductUsageIntegration;

    //
    // OFFICE365
    //
    @Autowired
    private ConfigurationInfoIntegration               office365DiscoveryService;
    @Autowired
    private HypervisorDiscoveryIntegration             office365HypervisorDiscoveryIntegration;
    @Autowired
    private LicensingIntegration                       office365LicensingIntegration;
    @Autowired
    private InventoryCollector                         office365InventoryCollector;
    @Autowired
    private InventoryNodeFactory                       office365InventoryNodeFactory;
    @Autowired
    private JobManagementIntegration                   office365JobManagementIntegration;
    @Autowired
    private JobSummaryIntegration                      office365JobSummaryIntegration;
    @Autowired
    private EventRenderingIntegration                  office365EventRenderingIntegration;
    @Autowired
    private IctServiceIntegration                      office365IctIntegration;
    @Autowired
    private PluginEventIntegration                     office365PluginEventIntegration;
    /**
     * HvType.OFFICE365 slot of GlobalSearchHypervisorIntegration. HvType.OFFICE365 has no entry in
     * VolatileObjectServiceIntegration, HypervisorRecoveryIntegration, JobRunStrategyIntegration,
     * PolicyFilterIntegration or HypervisorCollectorServiceIntegration.
     */
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchOffice365Integration;
    @Autowired
    private ReportingIntegration                       office365ReportingIntegration;
    @Autowired
    private SavepointProcessingIntegration             office365SavepointProcessingIntegration;
    @Autowired
    private SavepointFacadeIntegration                 office365SavepointFacadeIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     office365ResourceUsageInfoManagementIntegration;
    @Autowired
    private JobExecutionStepIntegration                office365JobExecutionStepIntegration;
    @Autowired
    private TransporterSelectionService                office365TransporterSelectionService;
    @Autowired
    private JobObjectRunStrategyIntegration            office365JobObjectRunStrategyIntegration;
    @Autowired
    private ProductUsageIntegration                    office365ProductUsageIntegration;

    //
    // ORACLE RMAN
    //
    @Autowired
    private InventoryNodeFactory                       oracleRmanInventoryNodeFactory;
    @Autowired
    private HypervisorDiscoveryIntegration             oracleRmanHypervisorDiscoveryIntegration;
    @Autowired
    private ConfigurationInfoIntegration               oracleRmanDiscoveryService;
    @Autowired
    private InventoryCollector                         oracleRmanInventoryCollector;
    /**
     * HvType.ORACLERMAN slot of JobSummaryIntegration. The same key has no entry in
     * PluginEventIntegration, VolatileObjectServiceIntegration, HypervisorRecoveryIntegration,
     * JobRunStrategyIntegration, SavepointProcessingIntegration or TransporterSelectionService, so
     * lookups there with it find nothing.
     */
    @Autowired
    private JobSummaryIntegration                      oracleRmanJobSummaryIntegration;
    /**
     * Named without Rman yet registered under HvType.ORACLERMAN. Lookups by HvType.ORACLERMAN
     * reach it through the map entry, while Spring uses this field name to choose the bean.
     */
    @Autowired
    private JobManagementIntegration                   oracleJobManagementIntegration;
    @Autowired
    private LicensingIntegration                       oracleRmanLicensingIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     oracleRmanResourceUsageInfoManagementIntegration;
    @Autowired
    private EventRenderingIntegration                  oracleRmanEventRenderingIntegration;
    @Autowired
    private IctServiceIntegration                      oracleRmanIctIntegration;
    @Autowired
    private ReportingIntegration                       oracleRmanReportingIntegration;
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchOracleRmanIntegration;
    @Autowired
    private JobExecutionStepIntegration                oracleRmanJobExecutionStepIntegration;
    /**
     * HvType.ORACLERMAN has a SavepointFacadeIntegration entry but no
     * SavepointProcessingIntegration one, and no field of the processing type is declared for it.
     */
    @Autowired
    private SavepointFacadeIntegration                 oracleRmanSavepointFacadeIntegration;
    @Autowired
    private ProductUsageIntegration                    oracleRmanProductUsageIntegration;
    @Autowired
    private JobObjectRunStrategyIntegration            oracleRmanJobObjectRunStrategyIntegration;

    //
    // HPE 3 PAR
    //
    @Autowired
    private InventoryCollector                         hpe3ParInventoryCollector;
    /**
     * HvType.HPE3PAR slot of HypervisorDiscoveryIntegration. This group has no
     * InventoryNodeFactory bean, and that map has no HPE3PAR, HPE_NIMBLE or NETAPP entry, although
     * the InventoryCollector map has all three.
     */
    @Autowired
    private HypervisorDiscoveryIntegration             hpe3ParHypervisorDiscoveryIntegration;
    @Autowired
    private ConfigurationInfoIntegration               hpe3ParDiscoveryService;
    /**
     * Filed under CommonConstants.StorageSnapshotDeviceType.HPE3PAR, not HvType.HPE3PAR. The two
     * constants share a name but belong to different enums, so each interface must be asked with
     * the enum type its map was built with.
     */
    @Autowired
    private StorageSnapshotDeviceServiceIntegration    hpe3ParStorageSnapshotDeviceServiceIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           hpe3ParVolatileObjectServiceIntegration;
    /**
     * DatastoreMappingRemoveOperation has three fields here, keyed by StorageSnapshotDeviceType
     * HPE3PAR, HPE_NIMBLE and NETAPP. With several beans of that type, this field's name selects
     * which one Spring injects.
     */
    @Autowired
    private DatastoreMappingRemoveOperation            hpe3ParVolumeVmwareDatastoreMappingService;

    //
    // HPE NIMBLE
    //
    @Autowired
    private InventoryCollector                         hpeNimbleInventoryCollector;
    @Autowired
    private HypervisorDiscoveryIntegration             hpeNimbleHypervisorDiscoveryIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           hpeNimbleVolatileObjectServiceIntegration;
    /**
     * Named as a configuration info integration rather than a discovery service, and still filed
     * under HvType.HPE_NIMBLE in ConfigurationInfoIntegration.
     */
    @Autowired
    private ConfigurationInfoIntegration               hpeNimbleConfigurationInfoIntegration;
    @Autowired
    private StorageSnapshotDeviceServiceIntegration    hpeNimbleStorageSnapshotDeviceServiceIntegration;
    @Autowired
    private DatastoreMappingRemoveOperation            hpeNimbleVolumeAndDataStoreMappingOperation;

    //
    // NetApp
    //
    @Autowired
    private InventoryCollector                         netAppInventoryCollector;
    @Autowired
    private HypervisorDiscoveryIntegration             netAppHypervisorDiscoveryIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           netAppVolatileObjectServiceIntegration;
    @Autowired
    private ConfigurationInfoIntegration               netAppDiscoveryService;
    @Autowired
    private StorageSnapshotDeviceServiceIntegration    netAppStorageSnapshotDeviceServiceIntegration;
    @Autowired
    private DatastoreMappingRemoveOperation            netAppLunAndDataStoreMappingOperation;
    /**
     * Of HPE3PAR, HPE_NIMBLE and NETAPP, only HvType.NETAPP has a ProductUsageIntegration entry.
     */
    @Autowired
    private ProductUsageIntegration                    netAppProductUsageIntegration;

    //
    // S3 Compatible
    //
    @Autowired
    private InventoryCollector                         s3CompatibleInventoryCollector;
    /**
     * HvType.S3_COMPATIBLE, like AZURE and BACKBLAZE, has entries only in the InventoryCollector,
     * InventoryNodeFactory, HypervisorDiscoveryIntegration and ConfigurationInfoIntegration maps,
     * one per field in its group.
     */
    @Autowired
    private InventoryNodeFactory                       s3CompatibleInventoryNodeFactory;
    @Autowired
    private HypervisorDiscoveryIntegration             s3CompatibleHypervisorDiscoveryIntegration;
    @Autowired
    private ConfigurationInfoIntegration               s3CompatibleDiscoveryService;

    //
    // VCLOUD
    //
    @Autowired
    private InventoryCollector                         vcloudInventoryCollector;
    @Autowired
    private InventoryNodeFactory                       vcloudInventoryNodeFactory;
    @Autowired
    private ConfigurationInfoIntegration               vcloudDiscoveryService;
    @Autowired
    private HypervisorDiscoveryIntegration             vcloudHypervisorDiscoveryIntegration;
    @Autowired
    private LicensingIntegration                       vcloudLicensingIntegration;
    @Autowired
    private JobManagementIntegration                   vcloudJobManagementIntegration;
    @Autowired
    private JobSummaryIntegration                      vcloudJobSummaryIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     vcloudResourceUsageInfoManagementIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           vcloudVolatileObjectServiceIntegration;
    @Autowired
    private EventRenderingIntegration                  vcloudEventRenderingIntegration;
    @Autowired
    private IctServiceIntegration                      vcloudIctIntegration;
    @Autowired
    private PluginEventIntegration                     vcloudPluginEventIntegration;
    /**
     * HvType.VCLOUD has a SavepointProcessingIntegration entry but no SavepointFacadeIntegration
     * one, the reverse of HvType.ORACLERMAN.
     */
    @Autowired
    private SavepointProcessingIntegration             vcloudSavepointProcessingIntegration;
    @Autowired
    private JobExecutionStepIntegration                vcloudJobExecutionStepIntegration;
    @Autowired
    private JobRunStrategyIntegration                  vcloudJobRunStrategyIntegration;
    @Autowired
    private JobObjectRunStrategyIntegration            vcloudJobObjectRunStrategyIntegration;
    @Autowired
    private HypervisorRecoveryIntegration              vcloudRecoveryIntegration;
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchVcloudIntegration;
    @Autowired
    private ReportingIntegration                       vcloudReportingIntegration;
    /**
     * HvType.VCLOUD has a TransporterSelectionService bean but no
     * HypervisorVisualNotificationServiceIntegration or HypervisorCollectorServiceIntegration
     * entry.
     */
    @Autowired
    private TransporterSelectionService                vcloudTransporterSelectionService;
    @Autowired
    private ProductUsageIntegration                    vcloudProductUsageIntegration;

    //
    // AZURE
    //
    @Autowired
    private InventoryCollector                         azureInventoryCollector;
    @Autowired
    private InventoryNodeFactory                       azureInventoryNodeFactory;
    @Autowired
    private HypervisorDiscoveryIntegration             azureHypervisorDiscoveryIntegration;
    @Autowired
    private ConfigurationInfoIntegration               azureDiscoveryService;

    //
    // BACKBLAZE
    //
    @Autowired
    private InventoryCollector                         backblazeInventoryCollector;
    @Autowired
    private InventoryNodeFactory                       backblazeInventoryNodeFactory;
    @Autowired
    private HypervisorDiscoveryIntegration             backblazeHypervisorDiscoveryIntegration;
    @Autowired
    private ConfigurationInfoIntegration               backblazeDiscoveryService;

    //
    // PROXMOX
    //
    @Autowired
    private InventoryCollector                         proxmoxInventoryCollector;
    @Autowired
    private InventoryNodeFactory                       proxmoxInventoryNodeFactory;
    @Autowired
    private HypervisorDiscoveryIntegration             proxmoxHypervisorDiscoveryIntegration;
    @Autowired
    private ConfigurationInfoIntegration               proxmoxDiscoveryService;
    @Autowired
    private LicensingIntegration                       proxmoxLicensingIntegration;
    @Autowired
    private JobManagementIntegration                   proxmoxJobManagementIntegration;
    @Autowired
    private EventRenderingIntegration                  proxmoxEventRenderingIntegration;
    @Autowired
    private ResourceUsageInfoManagementIntegration     proxmoxResourceUsageInfoManagementIntegration;
    @Autowired
    private JobExecutionStepIntegration                proxmoxJobExecutionStepIntegration;
    @Autowired
    private IctServiceIntegration                      proxmoxIctIntegration;
    @Autowired
    private SavepointProcessingIntegration             proxmoxSavepointProcessingIntegration;
    @Autowired
    private SavepointFacadeIntegration                 proxmoxSavepointFacadeIntegration;
    @Autowired
    private PluginEventIntegration                     proxmoxPluginEventIntegration;
    @Autowired
    private VolatileObjectServiceIntegration           proxmoxVolatileObjectServiceIntegration;
    @Autowired
    private HypervisorRecoveryIntegration              proxmoxRecoveryIntegration;
    /**
     * HvType.PROXMOX has a JobObjectRunStrategyIntegration entry, but none in
     * JobRunStrategyIntegration or PolicyFilterIntegration.
     */
    @Autowired
    private JobObjectRunStrategyIntegration            proxmoxJobObjectRunStrategyIntegration;
    @Autowired
    private ReportingIntegration                       proxmoxReportingIntegration;
    @Autowired
    private GlobalSearchHypervisorIntegration          globalSearchProxmoxIntegration;
    @Autowired
    private ProductUsageIntegration                    proxmoxProductUsageIntegration;
    /**
     * HvType.PROXMOX slot of TransporterSelectionService. TransporterHost.TYPE has no
     * PROXMOX-named key among those registered, so there is no proxmox transporter service bean.
     */
    @Autowired
    private TransporterSelectionService                proxmoxTransporterSelectionService;

    //
    // GENERIC
    //
    @Autowired
    private TransporterServiceIntegration              universalTransporterServiceIntegration;
    
    //
    // GUEST FILE RESTORE (FLR)
    //
    @Autowired
    private RecoveryIntegration                        filesystemRecoveryIntegration;
    /**
     * APP_TYPE.EXCHANGE entry of RecoveryIntegration. That map's APP_TYPE.NONE key is filled by
     * filesystemRecoveryIntegration, so a lookup with APP_TYPE.NONE reaches the file system bean.
     */
    @Autowired
    private RecoveryIntegration                        exchangeRecoveryIntegration;
    @Autowired
    private RecoveryIntegration                        oneDriveRecoveryIntegration;
    @Autowired
    private RecoveryIntegration                        sharePointRecoveryIntegration;
    @Autowired
    private RecoveryIntegration                        office365GroupRecoveryIntegration;
    /**
     * The RecoveryIntegration map holds eight APP_TYPE keys, one per field in this group. An
     * APP_TYPE constant outside these eight has no recovery bean.
     */
    @Autowired
    private RecoveryIntegration                        office365TeamsRecoveryIntegration;
    @Autowired
    private RecoveryIntegration                        msAdRecoveryIntegration;
    @Autowired
    private RecoveryIntegration                        msSqlRecoveryIntegration;

    //
    // ACTIVITY FACADE
    @Autowired
    private ActivityFacadeIntegration                  activityRecoveryFacadeIntegration;
    /**
     * The ActivityFacadeIntegration and ActivityServiceIntegration maps use the same ten
     * Activity.TYPE keys, so each activity type has one facade bean and one service bean.
     */
    @Autowired
    private ActivityFacadeIntegration                  activityJobRunFacadeIntegration;
    @Autowired
    private ActivityFacadeIntegration                  activityBackupRepoMaintenanceFacadeIntegration;
    @Autowired
    private ActivityFacadeIntegration                  activityExportBackupFacadeIntegration;
    @Autowired
    private ActivityFacadeIntegration                  activityBackupObjectVerificationFacadeIntegration;
    /**
     * Registered under Activity.TYPE.BACKUP_SYSTEM, a key whose wording differs from the field's
     * selfBackup name.
     */
    @Autowired
    private ActivityFacadeIntegration                  activitySelfBackupFacadeIntegration;
    @Autowired
    private ActivityFacadeIntegration                  activityTapeFacadeIntegration;
    @Autowired
    private ActivityFacadeIntegration                  activityBmrFacadeIntegration;
    @Autowired
    private ActivityFacadeIntegration                  activitySetupRtrServiceFacadeIntegration;
    @Autowired
    private ActivityFacadeIntegration                  activityBackupRepoMigrationFacadeIntegration;

    //
    // ACTIVITY SERVICE
    @Autowired
    private ActivityServiceIntegration                 activityRecoveryServiceIntegration;
    @Autowired
    private ActivityServiceIntegration                 activityJobRunServiceIntegration;
    @Autowired
    private ActivityServiceIntegration                 activityBackupRepoMaintenanceServiceIntegration;
    @Autowired
    private ActivityServiceIntegration                 activityExportBackupServiceIntegration;
    @Autowired
    private ActivityServiceIntegration                 activityBackupObjectVerificationServiceIntegration;
    /**
     * Also under Activity.TYPE.BACKUP_SYSTEM, paired with activitySelfBackupFacadeIntegration.
     */
    @Autowired
    private ActivityServiceIntegration                 activitySelfBackupServiceIntegration;
    @Autowired
    private ActivityServiceIntegration                 activityTapeServiceIntegration;
    @Autowired
    private ActivityServiceIntegration                 activityBmrServiceIntegration;
    /**
     * Declared with the ActivityBackupRepoMigrationServiceIntegration type, yet filed under
     * ActivityServiceIntegration.class for Activity.TYPE.BACKUP_REPO_MIGRATION. Asking
     * getIntegrations for its declared class throws, because only the interface is a key.
     */
    @Autowired
    private ActivityBackupRepoMigrationServiceIntegration       activityBackupRepoMigrationServiceIntegration;
    @Autowired
    private ActivityServiceIntegration                 activitySetupRtrServiceServiceIntegration;

    //
    // HYPERVISOR TENANT DISCOVERY
    @Autowired
    private HypervisorTenantDiscoveryIntegration       vmwareTenantDiscoveryIntegration;
    /**
     * HypervisorTenantDiscoveryIntegration is keyed by HvType and holds only VMWARE, HYPERV and
     * PHYSICAL.
     */
    @Autowired
    private HypervisorTenantDiscoveryIntegration       hypervTenantDiscoveryIntegration;
    @Autowired
    private HypervisorTenantDiscoveryIntegration       physicalTenantDiscoveryIntegration;

    //
    //
    // TRANSPORTER TENANT DISCOVERY
    @Autowired
    private HypervisorTransporterTenantDiscoveryIntegration    genericTransporterTenantDiscoveryIntegration;
    /**
     * This group is keyed by TransporterHost.TYPE with six entries: GENERIC, UNIVERSAL, VMAGENT,
     * VMWARE, PHYSICAL and VMWARE_IO_FILTER_DAEMON. TransporterHost.TYPE.AWS and NUTANIX have
     * transporter service beans but no tenant discovery entry.
     */
    @Autowired
    private HypervisorTransporterTenantDiscoveryIntegration    universalTransporterTenantDiscoveryIntegration;
    @Autowired
    private HypervisorTransporterTenantDiscoveryIntegration    vmwareTransporterTenantDiscoveryIntegration;
    @Autowired
    private HypervisorTransporterTenantDiscoveryIntegration    physicalTransporterTenantDiscoveryIntegration;
    /**
     * Declared with the VmAgentTransporterTenantDiscoveryIntegration type but filed under
     * HypervisorTransporterTenantDiscoveryIntegration.class for TransporterHost.TYPE.VMAGENT. A
     * lookup by its own declared class throws, since only the interface is registered as a key.
     */
    @Autowired
    private VmAgentTransporterTenantDiscoveryIntegration       vmAgentTransporterTenantDiscoveryIntegration;
    /**
     * Has its own bean for TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON, whereas the transporter
     * service and DTO helper maps reuse the VMWARE beans for that host type.
     */
    @Autowired
    private HypervisorTransporterTenantDiscoveryIntegration    vmwareIoFilterDaemonTransporterTenantDiscoveryIntegration;

    //
    // CALENDAR SERVICES
    @Autowired
    private CalendarServiceIntegration                 jobCalendarServiceIntegration;
    /**
     * CalendarServiceIntegration is keyed by its own nested TYPE enum with four entries: JOB,
     * AUTO_UPDATE, REPO_MAINTENANCE and SELF_BACKUP.
     */
    @Autowired
    private CalendarServiceIntegration                 autoUpdateCalendarServiceIntegration;
    @Autowired
    private CalendarServiceIntegration                 repoMaintenanceCalendarServiceIntegration;
    @Autowired
    private CalendarServiceIntegration                 selfBackupCalendarServiceIntegration;

    // GLOBAL SEARCH INTEGRATIONS
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchBackupIntegration;
    /**
     * GlobalSearchCategoryIntegration is keyed by GlobalSearchConstants.CATEGORY and receives
     * thirteen entries. The file system, VM agent and physical machine agent fields are declared
     * further down, which does not change the map.
     */
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchReplicaIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchJobGroupIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchProtectedItemIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchUnProtectedItemIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchBackupRepositoryIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchTransporterIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchTapeDeviceIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchTapeCartridgeIntegration;
    /**
     * CATEGORY.SAVEPOINT entry. Every category in this map except FILE_SYSTEM also has a
     * GlobalSearchDataMining entry.
     */
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchSavepointIntegration;

    // GLOBAL SEARCH DATA MINING INTEGRATIONS
    @Autowired
    private GlobalSearchDataMining                     globalSearchJobGroupMiningIntegration;
    /**
     * GlobalSearchDataMining is keyed by the same CATEGORY enum as
     * GlobalSearchCategoryIntegration, with twelve entries and no FILE_SYSTEM key.
     */
    @Autowired
    private GlobalSearchDataMining                     globalSearchBackupMiningIntegration;
    @Autowired
    private GlobalSearchDataMining                     globalSearchTransporterMiningIntegration;
    @Autowired
    private GlobalSearchDataMining                     globalSearchVmAgentMiningIntegration;
    /**
     * Declared with the GlobalSearchPhysicalMachineAgentMiningIntegration type, not
     * GlobalSearchDataMining, and filed under GlobalSearchDataMining.class for
     * CATEGORY.PHYSICAL_MACHINE_AGENT.
     */
    @Autowired
    private GlobalSearchPhysicalMachineAgentMiningIntegration              globalSearchPhysicalMachineAgentMiningIntegration;
    @Autowired
    private GlobalSearchDataMining                     globalSearchRepositoryMiningIntegration;
    @Autowired
    private GlobalSearchDataMining                     globalSearchTapeCartridgeMiningIntegration;
    @Autowired
    private GlobalSearchDataMining                     globalSearchTapeDeviceMiningIntegration;
    /**
     * Filed under CATEGORY.PROTECTED_ITEM, while the unprotected bean below goes under
     * UNPROTECTED_ITEM.
     */
    @Autowired
    private GlobalSearchDataMining                     globalSearchProtectedMiningIntegration;
    @Autowired
    private GlobalSearchDataMining                     globalSearchUnProtectedMiningIntegration;
    @Autowired
    private GlobalSearchDataMining                     globalSearchReplicaMiningIntegration;
    @Autowired
    private GlobalSearchDataMining                     globalSearchSavepointMiningIntegration;

    // GLOBAL SEARCH QUERY SEARCH BUILDERS
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchAwsQueryBuilder;
    /**
     * GlobalSearchHypervisorQueryBuilder has no HvType.NONE entry, so a query builder lookup needs
     * one of its ten concrete HvType keys.
     */
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchHypervQueryBuilder;
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchNutanixQueryBuilder;
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchOffice365QueryBuilder;
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchOracleRmanQueryBuilder;
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchPhysicalQueryBuilder;
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchVcloudQueryBuilder;
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchVmwareQueryBuilder;
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchNasQueryBuilder;
    @Autowired
    private GlobalSearchHypervisorQueryBuilder         globalSearchProxmoxQueryBuilder;

    // GLOBAL SEARCH Additional
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchFileSystemIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchVmAgentIntegration;
    @Autowired
    private GlobalSearchCategoryIntegration            globalSearchPhysicalMachineAgentIntegration;

    //
    // Download Packages
    @Autowired
    private DownloadTransporterPackageIntegration      downloadTransporterDiskPackageIntegration;
    /**
     * Filed under PackageStorageConstants.KEY.TRANSPORTER_LINUX_OVA_x86_64. The disk bean declared
     * above takes TRANSPORTER_LINUX_DISK_x86_64.
     */
    @Autowired
    private DownloadTransporterPackageIntegration      downloadTransporterOvaPackageIntegration;
    /**
     * Serves three keys, AGENT_WINDOWS_INSTALLER_x86, AGENT_LINUX_INSTALLER_x86_64 and
     * AGENT_LINUX_INSTALLER_x86, so each of those package keys reaches this single bean.
     */
    @Autowired
    private DownloadTransporterPackageIntegration      downloadAgentPackageIntegration;
    /**
     * Only TRANSPORTER_JAVA_WINDOWS_ARCHIVE_7Z_x86_64 maps to this bean.
     */
    @Autowired
    private DownloadTransporterPackageIntegration      downloadTransporterJavaPackageIntegration;
    /**
     * Reached through TRANSPORTER_WINDOWS_ARCHIVE_7Z_x86_64 and
     * TRANSPORTER_PHYSICAL_WINDOWS_ARCHIVE_7Z_x86_64.
     */
    @Autowired
    private DownloadTransporterPackageIntegration      downloadTransporterWindowsPackageIntegration;
    /**
     * Reached through TRANSPORTER_LINUX_INSTALLER_x86_64 and
     * TRANSPORTER_AWS_LINUX_INSTALLER_x86_64.
     */
    @Autowired
    private DownloadTransporterPackageIntegration      downloadTransporterLinuxPackageIntegration;
    /**
     * Mapped to BARE_METAL_RECOVERY_IMAGE_LINUX_ISO_x86_64 only.
     */
    @Autowired
    private DownloadTransporterPackageIntegration      bmrDownloadTransporterPackageIntegration;
    /**
     * Declared with its own DownloadActiveDirectConnectPackageIntegration type, yet filed under
     * DownloadTransporterPackageIntegration.class for ACTIVE_TRANSPORTER_WINDOWS_INSTALLER_x86_64
     * and ACTIVE_TRANSPORTER_LINUX_INSTALLER_x86_64.
     */
    @Autowired
    private DownloadActiveDirectConnectPackageIntegration    downloadActiveDirectConnectPackageIntegration;

    //
    // Autoupdatable Scheduled Management
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  reportingScheduledManagementIntegration;
    /**
     * Filed under AutoupdateScheduledOperationManagementIntegration.TYPE.JOB. The reporting bean
     * above takes TYPE.EMAIL_REPORT.
     */
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  jobsScheduledManagementIntegration;
    /**
     * TYPE.TRANSPORTER_DISCOVERY entry. It is named as an operation rather than an integration but
     * is reached the same way, through its TYPE key.
     */
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  setupTransporterPeriodicDiscoveryOperation;
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  hypervisorDiscoveryPeriodicUpdateService;
    /**
     * Mapped to TYPE.BACKUP_REPOSITORY_DISCOVERY, and tapeEventHandlingService below to
     * TYPE.TAPE_DISCOVERY. The keys, not the field names, decide what a caller gets.
     */
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  backupRepositoryEventHandlingService;
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  tapeEventHandlingService;
    /**
     * TYPE.REPOSITORIES entry, separate from TYPE.BACKUP_REPOSITORY_DISCOVERY.
     */
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  repositoriesScheduledManagementIntegration;
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  selfBackupScheduledManagementIntegration;
    /**
     * Mapped to TYPE.SUPPORT_BUNDLE, a key name unlike the field name.
     */
    @Autowired
    private AutoupdateScheduledOperationManagementIntegration  eventBundleScheduledManagementIntegration;

    //
    // Tape
    @Autowired
    private TapeDeviceFacadeIntegration                tapeLibraryFacadeIntegration;
    /**
     * Tape beans are keyed by TapeConstants.DEVICE_TYPE. In both the facade map and the job
     * service map, TAPE_LIBRARY selects the library bean and TAPE_STANDALONE_DRIVE selects the
     * drive bean.
     */
    @Autowired
    private TapeDeviceFacadeIntegration                tapeDriveFacadeIntegration;
    @Autowired
    private TapeDeviceJobServiceIntegration            tapeLibraryJobServiceIntegration;
    @Autowired
    private TapeDeviceJobServiceIntegration            tapeDriveJobServiceIntegration;

    //
    // Hypervisor Collector Service (Aptare)
    @Autowired
    private HypervisorCollectorServiceIntegration      vmwareCollectorServiceIntegration;
    /**
     * HypervisorCollectorServiceIntegration holds six HvType keys: VMWARE, HYPERV, AWS, NUTANIX,
     * PHYSICAL and PROXMOX. VCLOUD, OFFICE365, ORACLERMAN and NAS have no entry.
     */
    @Autowired
    private HypervisorCollectorServiceIntegration      hypervCollectorServiceIntegration;
    @Autowired
    private HypervisorCollectorServiceIntegration      awsCollectorServiceIntegration;
    @Autowired
    private HypervisorCollectorServiceIntegration      nutanixCollectorServiceIntegration;
    @Autowired
    private HypervisorCollectorServiceIntegration      physicalCollectorServiceIntegration;
    @Autowired
    private HypervisorCollectorServiceIntegration      proxmoxCollectorServiceIntegration;

    //
    // Visual Notification Service Integration
    @Autowired
    private VisualNotificationServiceIntegration       jobVisualNotificationServiceIntegration;
    /**
     * VisualNotificationServiceIntegration is keyed by its own nested TYPE with seven entries:
     * JOB, TRANSPORTER, REPOSITORY, TAPE, LICENSE, ACTIVITY and MONITORING. It is separate from
     * the HvType-keyed HypervisorVisualNotificationServiceIntegration below.
     */
    @Autowired
    private VisualNotificationServiceIntegration       activityVisualNotificationServiceIntegration;
    @Autowired
    private VisualNotificationServiceIntegration       transporterVisualNotificationServiceIntegration;
    @Autowired
    private VisualNotificationServiceIntegration       repositoryVisualNotificationServiceIntegration;
    @Autowired
    private VisualNotificationServiceIntegration       tapeVisualNotificationServiceIntegration;
    @Autowired
    private VisualNotificationServiceIntegration       licenseVisualNotificationServiceIntegration;
    @Autowired
    private VisualNotificationServiceIntegration       monitoringVisualNotificationServiceIntegration;

    // Hypervisor Specific Notification
    @Autowired
    private HypervisorVisualNotificationServiceIntegration    vmwareVisualNotificationServiceIntegration;
    /**
     * HypervisorVisualNotificationServiceIntegration holds eight HvType keys, and HvType.VCLOUD
     * and HvType.NAS are not among them.
     */
    @Autowired
    private HypervisorVisualNotificationServiceIntegration    awsVisualNotificationServiceIntegration;
    @Autowired
    private HypervisorVisualNotificationServiceIntegration    hypervVisualNotificationServiceIntegration;
    @Autowired
    private HypervisorVisualNotificationServiceIntegration    nutanixVisualNotificationServiceIntegration;
    @Autowired
    private HypervisorVisualNotificationServiceIntegration    physicalVisualNotificationServiceIntegration;
    @Autowired
    private HypervisorVisualNotificationServiceIntegration    oracleRmanVisualNotificationServiceIntegration;
    @Autowired
    private HypervisorVisualNotificationServiceIntegration    office365VisualNotificationServiceIntegration;
    @Autowired
    private HypervisorVisualNotificationServiceIntegration    proxmoxVisualNotificationServiceIntegration;

    // Monitoring Service Integration
    @Autowired
    private MonitoringServiceIntegration               vmwareMonitoringServiceIntegration;

    //
    // Databases: H2 and PostgreSQL
    @Autowired
    private DatabaseTypeServiceIntegration             postgresqlServiceIntegration;
    /**
     * Filed under CommonConstants.DATABASE_TYPE.INTERNAL. Every field in this class whose name
     * starts with h2 takes DATABASE_TYPE.INTERNAL, and every one starting with postgre takes
     * DATABASE_TYPE.POSTGRESQL.
     */
    @Autowired
    private DatabaseTypeServiceIntegration             h2ServiceIntegration;

    // Receive requests from remote tenants
    @Autowired
    private ReceiveRequestFromRemoteTenantIntegration  pingHandler;
    /**
     * ReceiveRequestFromRemoteTenantIntegration holds two entries: TYPE.PING for pingHandler and
     * TYPE.LOGIN for this field.
     */
    @Autowired
    private ReceiveRequestFromRemoteTenantIntegration  loginHandler;

    // Data mining Integration Two types H2 and PostgreSQL
    @Autowired
    private EventDataMiningIntegration                 h2EventDataMiningDao;
    /**
     * Six interfaces here are keyed by CommonConstants.DATABASE_TYPE:
     * DatabaseTypeServiceIntegration plus the event, inventory, tenant statistic, tenant agenda
     * and tenant event mining ones. Each has one INTERNAL bean and one POSTGRESQL bean.
     */
    @Autowired
    private EventDataMiningIntegration                 postgreSqlEventDataMiningDao;
    @Autowired
    private InventoryMiningIntegration                 h2InventoryMiningDao;
    @Autowired
    private InventoryMiningIntegration                 postgreSqlInventoryMiningDao;

    // Antivirus Scan Services
    @Autowired
    private AntivirusScanIntegration                   windowsDefenderScanIntegration;
    /**
     * AntivirusScanIntegration is keyed by CommonConstants.ANTIVIRUS_TYPE with six entries, one
     * per field in this group.
     */
    @Autowired
    private AntivirusScanIntegration                   kasperskyScanIntegration;
    @Autowired
    private AntivirusScanIntegration                   esetScanIntegration;
    @Autowired
    private AntivirusScanIntegration                   sophosEndpointScanIntegration;
    @Autowired
    private AntivirusScanIntegration                   clamAvScanIntegration;
    @Autowired
    private AntivirusScanIntegration                   sophosProtectionScanIntegration;

    // Monitoring alert
    @Autowired
    private AlertTemplateServiceIntegration            vmwareAlertTemplateServiceIntegration;
    @Autowired
    private AlertHistoryServiceIntegration             vmwareAlertHistoryServiceIntegration;
    @Autowired
    private MonitoringReportServiceIntegration         vmwareMonitoringReportServiceIntegration;

    //
    // Tenant Statistics (MSP)
    @Autowired
    private TenantStatisticDataMiningIntegration       h2TenantStatisticDataMiningDao;
    @Autowired
    private TenantStatisticDataMiningIntegration       postgreSqlTenantStatisticDataMiningDao;

    // Tenant agendas (MSP)
    @Autowired
    private TenantAgendaDataMiningIntegration       h2TenantAgendaDataMiningDao;
    @Autowired
    private TenantAgendaDataMiningIntegration       postgreSqlTenantAgendaDataMiningDao;

    // Tenant events (MSP)
    @Autowired
    private TenantEventDataMiningIntegration       h2TenantEventDataMiningDao;
    @Autowired
    private TenantEventDataMiningIntegration       postgreSqlTenantEventDataMiningDao;

    // END OF SERVICES INJECTION
    // @Formatter:on

    private Map<Class, Map<Enum, Object>> metadataMap;

    /**
     * Builds the lookup from each integration interface to its beans, keyed by discriminator enum.
     */
    @PostConstruct
    private void init()
    {
        // Runs after Spring has injected the fields. Each outer entry pairs an interface class
        // literal with an inner map written as alternating key and bean arguments. Every inner map
        // is keyed by one enum type, chosen per interface, and because enum equality is identity,
        // callers must use that type. For example, InventoryCollector.class maps HvType.PROXMOX to
        // proxmoxInventoryCollector. Neither the outer Map<Class, Map<Enum, Object>> nor this call
        // checks that a bean implements the interface it is filed under.
        metadataMap = CollectionUtils.map(
                // Recovery
                //
                RecoveryIntegration.class, CollectionUtils.map(FlrConstants.APP_TYPE.NONE, filesystemRecoveryIntegration,
                        FlrConstants.APP_TYPE.EXCHANGE, exchangeRecoveryIntegration, //
                        FlrConstants.APP_TYPE.ONE_DRIVE, oneDriveRecoveryIntegration, FlrConstants.APP_TYPE.SHARE_POINT,
                        sharePointRecoveryIntegration, FlrConstants.APP_TYPE.O365_GROUP, office365GroupRecoveryIntegration,
                        FlrConstants.APP_TYPE.O365_TEAMS, office365TeamsRecoveryIntegration, FlrConstants.APP_TYPE.MS_AD,
                        msAdRecoveryIntegration, FlrConstants.APP_TYPE.MS_SQL, msSqlRecoveryIntegration),
                // Inventory Collector
                //
                InventoryCollector.class, CollectionUtils.map(HvType.NONE, defaultInventoryCollector, HvType.VMWARE,
                        vmwareInventoryCollector, HvType.AWS, awsInventoryCollector, HvType.HYPERV,
                        hypervInventoryCollector, HvType.PHYSICAL, physicalInventoryCollector, HvType.NUTANIX,
                        nutanixInventoryCollector, HvType.OFFICE365, office365InventoryCollector, HvType.ORACLERMAN,
                        oracleRmanInventoryCollector, HvType.VCLOUD, vcloudInventoryCollector, HvType.AZURE,
                        azureInventoryCollector, HvType.WASABI, wasabiInventoryCollector, HvType.NAS,
                        nasInventoryCollector, HvType.BACKBLAZE, backblazeInventoryCollector, HvType.HPE3PAR,
                        hpe3ParInventoryCollector, HvType.HPE_NIMBLE, hpeNimbleInventoryCollector, HvType.NETAPP,
                        netAppInventoryCollector, HvType.S3_COMPATIBLE, s3CompatibleInventoryCollector, HvType.PROXMOX,
                        proxmoxInventoryCollector),
                // Inventory Node Factory
                //
                InventoryNodeFactory.class,
                CollectionUtils.map(HvType.NONE, defaultInventoryNodeFactory, HvType.VMWARE, vmwareInventoryNodeFactory,
                        HvType.AWS, awsInventoryNodeFactory, HvType.HYPERV, hypervInventoryNodeFactory, HvType.PHYSICAL,
                        physicalInventoryNodeFactory, HvType.NUTANIX, nutanixInventoryNodeFactory, HvType.OFFICE365,
                        office365InventoryNodeFactory, HvType.ORACLERMAN, oracleRmanInventoryNodeFactory, HvType.VCLOUD,
                        vcloudInventoryNodeFactory, HvType.AZURE, azureInventoryNodeFactory, HvType.WASABI,
                        wasabiInventoryNodeFactory, HvType.NAS, nasInventoryNodeFactory, HvType.BACKBLAZE,
                        backblazeInventoryNodeFactory, HvType.S3_COMPATIBLE, s3CompatibleInventoryNodeFactory,
                        HvType.PROXMOX, proxmoxInventoryNodeFactory),
                // Discovery Integration
                //
                ConfigurationInfoIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareDiscoveryService, HvType.AWS, awsDiscoveryService, HvType.HYPERV,
                        hypervDiscoveryService, HvType.PHYSICAL, physicalDiscoveryService, HvType.NUTANIX,
                        nutanixDiscoveryService, HvType.OFFICE365, office365DiscoveryService, HvType.ORACLERMAN,
                        oracleRmanDiscoveryService, HvType.HPE3PAR, hpe3ParDiscoveryService, HvType.HPE_NIMBLE,
                        hpeNimbleConfigurationInfoIntegration, HvType.NETAPP, netAppDiscoveryService, HvType.VCLOUD,
                        vcloudDiscoveryService, HvType.NAS, nasDiscoveryService, HvType.BACKBLAZE,
                        backblazeDiscoveryService, HvType.S3_COMPATIBLE, s3CompatibleDiscoveryService, HvType.AZURE,
                        azureDiscoveryService, HvType.WASABI, wasabiDiscoveryService, HvType.PROXMOX, proxmoxDiscoveryService),
                // ICT Integration
                //
                IctServiceIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultIctServiceIntegration, HvType.VMWARE, vmwareIctIntegration,
                        HvType.AWS, awsIctIntegration, HvType.HYPERV, hypervIctIntegration, HvType.PHYSICAL,
                        physicalIctIntegration, HvType.NUTANIX, nutanixIctIntegration, HvType.OFFICE365,
                        office365IctIntegration, HvType.ORACLERMAN, oracleRmanIctIntegration, HvType.VCLOUD,
                        vcloudIctIntegration, HvType.NAS, nasIctIntegration, HvType.PROXMOX, proxmoxIctIntegration),
                // Licensing Integration
                //
                LicensingIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareLicensingIntegration, HvType.AWS, awsLicensingIntegration,
                        HvType.HYPERV, hypervLicensingIntegration, HvType.PHYSICAL, physicalLicensingIntegration,
                        HvType.NUTANIX, nutanixLicensingIntegration, HvType.OFFICE365, office365LicensingIntegration,
                        HvType.ORACLERMAN, oracleRmanLicensingIntegration, HvType.VCLOUD, vcloudLicensingIntegration,
                        HvType.NAS, nasLicensingIntegration, HvType.PROXMOX, proxmoxLicensingIntegration),
                // Hypervisor Discovery
                //
                HypervisorDiscoveryIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareHypervisorDiscoveryIntegration, HvType.AWS,
                        awsHypervisorDiscoveryIntegration, HvType.HYPERV, hypervHypervisorDiscoveryIntegration,
                        HvType.PHYSICAL, physicalHypervisorDiscoveryIntegration, HvType.NUTANIX,
                        nutanixHypervisorDiscoveryIntegration, HvType.OFFICE365, office365HypervisorDiscoveryIntegration,
                        HvType.ORACLERMAN, oracleRmanHypervisorDiscoveryIntegration, HvType.HPE3PAR,
                        hpe3ParHypervisorDiscoveryIntegration, HvType.HPE_NIMBLE, hpeNimbleHypervisorDiscoveryIntegration,
                        HvType.NETAPP, netAppHypervisorDiscoveryIntegration, HvType.VCLOUD,
                        vcloudHypervisorDiscoveryIntegration, HvType.AZURE, azureHypervisorDiscoveryIntegration,
                        HvType.WASABI, wasabiHypervisorDiscoveryIntegration, HvType.NAS, nasHypervisorDiscoveryIntegration,
                        HvType.BACKBLAZE, backblazeHypervisorDiscoveryIntegration, HvType.S3_COMPATIBLE,
                        s3CompatibleHypervisorDiscoveryIntegration, HvType.PROXMOX, proxmoxHypervisorDiscoveryIntegration),
                // Job Management
                //
                JobManagementIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultJobManagementIntegration, HvType.VMWARE,
                        vmwareJobManagementIntegration, HvType.AWS, awsJobManagementIntegration, HvType.HYPERV,
                        hypervJobManagementIntegration, HvType.PHYSICAL, physicalJobManagementIntegration, HvType.NUTANIX,
                        nutanixJobManagementIntegration, HvType.OFFICE365, office365JobManagementIntegration,
                        HvType.ORACLERMAN, oracleJobManagementIntegration, HvType.VCLOUD, vcloudJobManagementIntegration,
                        HvType.NAS, nasJobManagementIntegration, HvType.PROXMOX, proxmoxJobManagementIntegration),
                // Job Summary
                //
                JobSummaryIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultJobSummaryIntegration, HvType.VMWARE, vmwareJobSummaryIntegration,
                        HvType.AWS, awsJobSummaryIntegration, HvType.HYPERV, hypervJobSummaryIntegration, HvType.PHYSICAL,
                        physicalJobSummaryIntegration, HvType.NUTANIX, nutanixJobSummaryIntegration, HvType.OFFICE365,
                        office365JobSummaryIntegration, HvType.ORACLERMAN, oracleRmanJobSummaryIntegration, HvType.VCLOUD,
                        vcloudJobSummaryIntegration, HvType.NAS, nasJobSummaryIntegration, HvType.PROXMOX, proxmoxJobSummaryIntegration),
                // Plugin Event Integration
                //
                PluginEventIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultPluginEventIntegration, HvType.VMWARE, vmwarePluginEventIntegration,
                        HvType.AWS, awsPluginEventIntegration, HvType.HYPERV, hypervPluginEventIntegration, HvType.PHYSICAL,
                        physicalPluginEventIntegration, HvType.NUTANIX, nutanixPluginEventIntegration, HvType.OFFICE365,
                        office365PluginEventIntegration, HvType.VCLOUD, vcloudPluginEventIntegration, HvType.NAS,
                        nasPluginEventIntegration, HvType.PROXMOX, proxmoxPluginEventIntegration),
                // Event Rendering Integration
                //
                EventRenderingIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultEventRenderingIntegration, HvType.VMWARE,
                        vmwareEventRenderingIntegration, HvType.AWS, awsEventRenderingIntegration, HvType.HYPERV,
                        hypervEventRenderingIntegration, HvType.NUTANIX, nutanixEventRenderingIntegration, HvType.PHYSICAL,
                        physicalEventRenderingIntegration, HvType.OFFICE365, office365EventRenderingIntegration,
                        HvType.ORACLERMAN, oracleRmanEventRenderingIntegration, HvType.VCLOUD,
                        vcloudEventRenderingIntegration, HvType.NAS, nasEventRenderingIntegration, HvType.PROXMOX, proxmoxEventRenderingIntegration),
                // Volatile Storage Integration
                //
                VolatileObjectServiceIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultVolatileObjectServiceIntegration, HvType.VMWARE,
                        vmwareVolatileObjectServiceIntegration, HvType.AWS, awsVolatileObjectServiceIntegration, HvType.HYPERV,
                        hypervVolatileObjectServiceIntegration, HvType.PHYSICAL, physicalVolatileObjectServiceIntegration,
                        HvType.NUTANIX, nutanixVolatileObjectServiceIntegration, HvType.HPE3PAR,
                        hpe3ParVolatileObjectServiceIntegration, HvType.VCLOUD, vcloudVolatileObjectServiceIntegration,
                        HvType.HPE_NIMBLE, hpeNimbleVolatileObjectServiceIntegration, HvType.NETAPP,
                        netAppVolatileObjectServiceIntegration, HvType.PROXMOX, proxmoxVolatileObjectServiceIntegration),
                // Report Integration
                //
                ReportingIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultReportingIntegration, HvType.VMWARE, vmwareReportingIntegration,
                        HvType.AWS, awsReportingIntegration, HvType.HYPERV, hypervReportingIntegration, HvType.PHYSICAL,
                        physicalReportingIntegration, HvType.NUTANIX, nutanixReportingIntegration, HvType.OFFICE365,
                        office365ReportingIntegration, HvType.ORACLERMAN, oracleRmanReportingIntegration, HvType.VCLOUD,
                        vcloudReportingIntegration, HvType.NAS, nasReportingIntegration, HvType.PROXMOX, proxmoxReportingIntegration),
                // Activity Facade Integration
                ActivityFacadeIntegration.class,
                CollectionUtils.map(Activity.TYPE.RECOVERY, activityRecoveryFacadeIntegration, Activity.TYPE.JOB_RUN, activityJobRunFacadeIntegration,
                        Activity.TYPE.BACKUP_REPO_MAINTENANCE, activityBackupRepoMaintenanceFacadeIntegration, Activity.TYPE.BACKUP_OBJECT_VERIFICATION,
                        activityBackupObjectVerificationFacadeIntegration, Activity.TYPE.EXPORT_BACKUP, activityExportBackupFacadeIntegration,
                        Activity.TYPE.BACKUP_SYSTEM, activitySelfBackupFacadeIntegration, Activity.TYPE.TAPE, activityTapeFacadeIntegration,
                        Activity.TYPE.BMR, activityBmrFacadeIntegration, Activity.TYPE.BACKUP_REPO_MIGRATION, activityBackupRepoMigrationFacadeIntegration,
                        Activity.TYPE.SETUP_RTR_SERVICE, activitySetupRtrServiceFacadeIntegration),
                // Activity Service Integration
                ActivityServiceIntegration.class,
                CollectionUtils.map(Activity.TYPE.RECOVERY, activityRecoveryServiceIntegration, Activity.TYPE.JOB_RUN, activityJobRunServiceIntegration,
                        Activity.TYPE.BACKUP_REPO_MAINTENANCE, activityBackupRepoMaintenanceServiceIntegration, Activity.TYPE.BACKUP_OBJECT_VERIFICATION,
                        activityBackupObjectVerificationServiceIntegration, Activity.TYPE.EXPORT_BACKUP, activityExportBackupServiceIntegration,
                        Activity.TYPE.BACKUP_SYSTEM, activitySelfBackupServiceIntegration, Activity.TYPE.TAPE, activityTapeServiceIntegration,
                        Activity.TYPE.BMR, activityBmrServiceIntegration, Activity.TYPE.BACKUP_REPO_MIGRATION, activityBackupRepoMigrationServiceIntegration,
                        Activity.TYPE.SETUP_RTR_SERVICE, activitySetupRtrServiceServiceIntegration),

                // Hypervisor tenant discovery
                HypervisorTenantDiscoveryIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareTenantDiscoveryIntegration, HvType.HYPERV, hypervTenantDiscoveryIntegration,
                        HvType.PHYSICAL, physicalTenantDiscoveryIntegration),

                // Transporter tenant discovery
                HypervisorTransporterTenantDiscoveryIntegration.class,
                CollectionUtils.map(TransporterHost.TYPE.GENERIC, genericTransporterTenantDiscoveryIntegration, TransporterHost.TYPE.UNIVERSAL,
                        universalTransporterTenantDiscoveryIntegration, TransporterHost.TYPE.VMAGENT, vmAgentTransporterTenantDiscoveryIntegration,
                        TransporterHost.TYPE.VMWARE, vmwareTransporterTenantDiscoveryIntegration, TransporterHost.TYPE.PHYSICAL,
                        physicalTransporterTenantDiscoveryIntegration, TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON,
                        vmwareIoFilterDaemonTransporterTenantDiscoveryIntegration),

                // ------------------------------------------------------------------------------
                // Global Search Integration
                // ------------------------------------------------------------------------------
                GlobalSearchCategoryIntegration.class,
                CollectionUtils.map(GlobalSearchConstants.CATEGORY.BACKUP, globalSearchBackupIntegration,
                        GlobalSearchConstants.CATEGORY.REPLICA, globalSearchReplicaIntegration,
                        GlobalSearchConstants.CATEGORY.JOB_GROUP, globalSearchJobGroupIntegration,
                        GlobalSearchConstants.CATEGORY.PROTECTED_ITEM, globalSearchProtectedItemIntegration,
                        GlobalSearchConstants.CATEGORY.UNPROTECTED_ITEM, globalSearchUnProtectedItemIntegration,
                        GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY, globalSearchBackupRepositoryIntegration,
                        GlobalSearchConstants.CATEGORY.TRANSPORTER, globalSearchTransporterIntegration,
                        GlobalSearchConstants.CATEGORY.VM_AGENT, globalSearchVmAgentIntegration,
                        GlobalSearchConstants.CATEGORY.PHYSICAL_MACHINE_AGENT, globalSearchPhysicalMachineAgentIntegration,
                        GlobalSearchConstants.CATEGORY.TAPE_DEVICE, globalSearchTapeDeviceIntegration,
                        GlobalSearchConstants.CATEGORY.TAPE_CARTRIDGE, globalSearchTapeCartridgeIntegration,
                        GlobalSearchConstants.CATEGORY.FILE_SYSTEM, globalSearchFileSystemIntegration,
                        GlobalSearchConstants.CATEGORY.SAVEPOINT, globalSearchSavepointIntegration),

                GlobalSearchHypervisorIntegration.class,
                CollectionUtils.map(HvType.VMWARE, globalSearchVmwareIntegration, HvType.AWS, globalSearchAwsIntegration, HvType.HYPERV,
                        globalSearchHypervIntegration, HvType.PHYSICAL, globalSearchPhysicalIntegration, HvType.NUTANIX,
                        globalSearchNutanixIntegration, HvType.OFFICE365, globalSearchOffice365Integration, HvType.ORACLERMAN,
                        globalSearchOracleRmanIntegration, HvType.VCLOUD, globalSearchVcloudIntegration, HvType.NAS,
                        globalSearchNasIntegration, HvType.PROXMOX, globalSearchProxmoxIntegration),

                GlobalSearchDataMining.class,
                CollectionUtils.map(GlobalSearchConstants.CATEGORY.JOB_GROUP, globalSearchJobGroupMiningIntegration,
                        GlobalSearchConstants.CATEGORY.BACKUP, globalSearchBackupMiningIntegration,
                        GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY, globalSearchRepositoryMiningIntegration,
                        GlobalSearchConstants.CATEGORY.TRANSPORTER, globalSearchTransporterMiningIntegration,
                        GlobalSearchConstants.CATEGORY.VM_AGENT, globalSearchVmAgentMiningIntegration,
                        GlobalSearchConstants.CATEGORY.PHYSICAL_MACHINE_AGENT, globalSearchPhysicalMachineAgentMiningIntegration,
                        GlobalSearchConstants.CATEGORY.TAPE_CARTRIDGE, globalSearchTapeCartridgeMiningIntegration,
                        GlobalSearchConstants.CATEGORY.TAPE_DEVICE, globalSearchTapeDeviceMiningIntegration,
                        GlobalSearchConstants.CATEGORY.PROTECTED_ITEM, globalSearchProtectedMiningIntegration,
                        GlobalSearchConstants.CATEGORY.UNPROTECTED_ITEM, globalSearchUnProtectedMiningIntegration,
                        GlobalSearchConstants.CATEGORY.REPLICA, globalSearchReplicaMiningIntegration,
                        GlobalSearchConstants.CATEGORY.SAVEPOINT, globalSearchSavepointMiningIntegration),

                GlobalSearchHypervisorQueryBuilder.class,
                CollectionUtils.map(HvType.AWS, globalSearchAwsQueryBuilder, HvType.HYPERV, globalSearchHypervQueryBuilder, HvType.NUTANIX,
                        globalSearchNutanixQueryBuilder, HvType.OFFICE365, globalSearchOffice365QueryBuilder, HvType.ORACLERMAN,
                        globalSearchOracleRmanQueryBuilder, HvType.PHYSICAL, globalSearchPhysicalQueryBuilder, HvType.VCLOUD,
                        globalSearchVcloudQueryBuilder, HvType.VMWARE, globalSearchVmwareQueryBuilder, HvType.NAS,
                        globalSearchNasQueryBuilder, HvType.PROXMOX, globalSearchProxmoxQueryBuilder),

                // Hypervisor Recovery
                HypervisorRecoveryIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareRecoveryIntegration, HvType.HYPERV, hypervRecoveryIntegration, HvType.AWS,
                        awsRecoveryIntegration, HvType.PHYSICAL, physicalRecoveryIntegration, HvType.NUTANIX, nutanixRecoveryIntegration,
                        HvType.VCLOUD, vcloudRecoveryIntegration, HvType.PROXMOX, proxmoxRecoveryIntegration),

                // Job Run Strategy
                JobRunStrategyIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareJobRunStrategyIntegration, HvType.HYPERV, hypervJobRunStrategyIntegration, HvType.AWS,
                        awsJobRunStrategyIntegration, HvType.NUTANIX, nutanixJobRunStrategyIntegration, HvType.PHYSICAL,
                        physicalJobRunStrategyIntegration, HvType.VCLOUD, vcloudJobRunStrategyIntegration),

                // Job Object Run Strategy
                JobObjectRunStrategyIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareJobObjectRunStrategyIntegration, HvType.HYPERV, hypervJobObjectRunStrategyIntegration,
                        HvType.AWS, awsJobObjectRunStrategyIntegration, HvType.NUTANIX, nutanixJobObjectRunStrategyIntegration, HvType.OFFICE365,
                        office365JobObjectRunStrategyIntegration, HvType.ORACLERMAN, oracleRmanJobObjectRunStrategyIntegration, HvType.PHYSICAL,
                        physicalJobObjectRunStrategyIntegration, HvType.VCLOUD, vcloudJobObjectRunStrategyIntegration, HvType.NAS,
                        nasJobObjectRunStrategyIntegration, HvType.PROXMOX, proxmoxJobObjectRunStrategyIntegration),

                // Transporter Service (VMAGENT uses the generic one, IO filter daemon the VMware one)
                TransporterServiceIntegration.class,
                CollectionUtils.map(TransporterHost.TYPE.GENERIC, genericTransporterServiceIntegration, TransporterHost.TYPE.UNIVERSAL,
                        universalTransporterServiceIntegration, TransporterHost.TYPE.VMAGENT, genericTransporterServiceIntegration,
                        TransporterHost.TYPE.VMWARE, vmwareTransporterServiceIntegration, TransporterHost.TYPE.AWS, awsTransporterServiceIntegration,
                        TransporterHost.TYPE.PHYSICAL, physicalTransporterServiceIntegration, TransporterHost.TYPE.NUTANIX,
                        nutanixTransporterServiceIntegration, TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON, vmwareTransporterServiceIntegration),

                // Transporter Selection
                TransporterSelectionService.class,
                CollectionUtils.map(HvType.VMWARE, vmwareTransporterSelectionService, HvType.AWS, awsTransporterSelectionService, HvType.HYPERV,
                        hypervTransporterSelectionService, HvType.PHYSICAL, physicalTransporterSelectionService, HvType.NUTANIX,
                        nutanixTransporterSelectionService, HvType.VCLOUD, vcloudTransporterSelectionService, HvType.OFFICE365,
                        office365TransporterSelectionService, HvType.NAS, nasTransporterSelectionService, HvType.PROXMOX,
                        proxmoxTransporterSelectionService),

                // Transporter DTO Helper
                TransporterDtoHelperServiceIntegration.class,
                CollectionUtils.map(TransporterHost.TYPE.GENERIC, genericTransporterDtoHelperServiceIntegration, TransporterHost.TYPE.UNIVERSAL,
                        genericTransporterDtoHelperServiceIntegration, TransporterHost.TYPE.VMAGENT, genericTransporterDtoHelperServiceIntegration,
                        TransporterHost.TYPE.VMWARE, vmwareTransporterDtoHelperServiceIntegration, TransporterHost.TYPE.AWS,
                        awsTransporterDtoHelperServiceIntegration, TransporterHost.TYPE.PHYSICAL, physicalTransporterDtoHelperServiceIntegration,
                        TransporterHost.TYPE.NUTANIX, nutanixTransporterDtoHelperServiceIntegration, TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON,
                        vmwareTransporterDtoHelperServiceIntegration),

                // Policy Filter
                PolicyFilterIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultPolicyFilterIntegration, HvType.VMWARE, vmwarePolicyFilterIntegration, HvType.AWS,
                        awsPolicyFilterIntegration, HvType.HYPERV, hypervPolicyFilterIntegration, HvType.PHYSICAL, physicalPolicyFilterIntegration),

                // Download Packages
                DownloadTransporterPackageIntegration.class,
                CollectionUtils.map(PackageStorageConstants.KEY.TRANSPORTER_LINUX_OVA_x86_64, downloadTransporterOvaPackageIntegration,
                        PackageStorageConstants.KEY.TRANSPORTER_LINUX_DISK_x86_64, downloadTransporterDiskPackageIntegration,
                        PackageStorageConstants.KEY.TRANSPORTER_LINUX_INSTALLER_x86_64, downloadTransporterLinuxPackageIntegration,
                        PackageStorageConstants.KEY.AGENT_WINDOWS_INSTALLER_x86, downloadAgentPackageIntegration,
                        PackageStorageConstants.KEY.AGENT_LINUX_INSTALLER_x86_64, downloadAgentPackageIntegration,
                        PackageStorageConstants.KEY.AGENT_LINUX_INSTALLER_x86, downloadAgentPackageIntegration,
                        PackageStorageConstants.KEY.TRANSPORTER_JAVA_WINDOWS_ARCHIVE_7Z_x86_64, downloadTransporterJavaPackageIntegration,
                        PackageStorageConstants.KEY.TRANSPORTER_WINDOWS_ARCHIVE_7Z_x86_64, downloadTransporterWindowsPackageIntegration,
                        PackageStorageConstants.KEY.TRANSPORTER_PHYSICAL_WINDOWS_ARCHIVE_7Z_x86_64, downloadTransporterWindowsPackageIntegration,
                        PackageStorageConstants.KEY.BARE_METAL_RECOVERY_IMAGE_LINUX_ISO_x86_64, bmrDownloadTransporterPackageIntegration,
                        PackageStorageConstants.KEY.TRANSPORTER_AWS_LINUX_INSTALLER_x86_64, downloadTransporterLinuxPackageIntegration,
                        PackageStorageConstants.KEY.TRANSPORTER_WINDOWS_ARCHIVE_7Z_x86_64, downloadTransporterWindowsPackageIntegration,
                        PackageStorageConstants.KEY.ACTIVE_TRANSPORTER_WINDOWS_INSTALLER_x86_64, downloadActiveDirectConnectPackageIntegration,
                        PackageStorageConstants.KEY.ACTIVE_TRANSPORTER_LINUX_INSTALLER_x86_64, downloadActiveDirectConnectPackageIntegration),

                // Resource Usage Info Management
                ResourceUsageInfoManagementIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareResourceUsageInfoManagementIntegration, HvType.AWS,
                        awsResourceUsageInfoManagementIntegration, HvType.HYPERV, hypervResourceUsageInfoManagementIntegration, HvType.PHYSICAL,
                        physicalResourceUsageInfoManagementIntegration, HvType.NUTANIX, nutanixResourceUsageInfoManagementIntegration,
                        HvType.OFFICE365, office365ResourceUsageInfoManagementIntegration, HvType.ORACLERMAN,
                        oracleRmanResourceUsageInfoManagementIntegration, HvType.VCLOUD, vcloudResourceUsageInfoManagementIntegration,
                        HvType.NAS, nasResourceUsageInfoManagementIntegration, HvType.PROXMOX, proxmoxResourceUsageInfoManagementIntegration),

                // Savepoint Processing
                SavepointProcessingIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultSavepointProcessingIntegration, HvType.VMWARE, vmwareSavepointProcessingIntegration,
                        HvType.AWS, awsSavepointProcessingIntegration, HvType.HYPERV, hypervSavepointProcessingIntegration, HvType.PHYSICAL,
                        physicalSavepointProcessingIntegration, HvType.NUTANIX, nutanixSavepointProcessingIntegration, HvType.OFFICE365,
                        office365SavepointProcessingIntegration, HvType.VCLOUD, vcloudSavepointProcessingIntegration, HvType.NAS,
                        nasSavepointProcessingIntegration, HvType.PROXMOX, proxmoxSavepointProcessingIntegration),

                // Savepoint Facade
                SavepointFacadeIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareSavepointFacadeIntegration, HvType.AWS, awsSavepointFacadeIntegration, HvType.HYPERV,
                        hypervSavepointFacadeIntegration, HvType.PHYSICAL, physicalSavepointFacadeIntegration, HvType.NUTANIX,
                        nutanixSavepointFacadeIntegration, HvType.OFFICE365, office365SavepointFacadeIntegration, HvType.ORACLERMAN,
                        oracleRmanSavepointFacadeIntegration, HvType.NAS, nasSavepointFacadeIntegration, HvType.PROXMOX,
                        proxmoxSavepointFacadeIntegration),

                // Autoupdatable Scheduled Management
                AutoupdateScheduledOperationManagementIntegration.class,
                CollectionUtils.map(AutoupdateScheduledOperationManagementIntegration.TYPE.EMAIL_REPORT, reportingScheduledManagementIntegration,
                        AutoupdateScheduledOperationManagementIntegration.TYPE.JOB, jobsScheduledManagementIntegration,
                        AutoupdateScheduledOperationManagementIntegration.TYPE.TRANSPORTER_DISCOVERY, setupTransporterPeriodicDiscoveryOperation,
                        AutoupdateScheduledOperationManagementIntegration.TYPE.HYPERVISOR_DISCOVERY, hypervisorDiscoveryPeriodicUpdateService,
                        AutoupdateScheduledOperationManagementIntegration.TYPE.TAPE_DISCOVERY, tapeEventHandlingService,
                        AutoupdateScheduledOperationManagementIntegration.TYPE.BACKUP_REPOSITORY_DISCOVERY, backupRepositoryEventHandlingService,
                        AutoupdateScheduledOperationManagementIntegration.TYPE.REPOSITORIES, repositoriesScheduledManagementIntegration,
                        AutoupdateScheduledOperationManagementIntegration.TYPE.SELF_BACKUP, selfBackupScheduledManagementIntegration,
                        AutoupdateScheduledOperationManagementIntegration.TYPE.SUPPORT_BUNDLE, eventBundleScheduledManagementIntegration),

                // Tape
                TapeDeviceFacadeIntegration.class,
                CollectionUtils.map(TapeConstants.DEVICE_TYPE.TAPE_LIBRARY, tapeLibraryFacadeIntegration,
                        TapeConstants.DEVICE_TYPE.TAPE_STANDALONE_DRIVE, tapeDriveFacadeIntegration),

                TapeDeviceJobServiceIntegration.class,
                CollectionUtils.map(TapeConstants.DEVICE_TYPE.TAPE_LIBRARY, tapeLibraryJobServiceIntegration,
                        TapeConstants.DEVICE_TYPE.TAPE_STANDALONE_DRIVE, tapeDriveJobServiceIntegration),

                // Hypervisor Collector Service (Aptare)
                HypervisorCollectorServiceIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareCollectorServiceIntegration, HvType.HYPERV, hypervCollectorServiceIntegration, HvType.AWS,
                        awsCollectorServiceIntegration, HvType.NUTANIX, nutanixCollectorServiceIntegration, HvType.PHYSICAL,
                        physicalCollectorServiceIntegration, HvType.PROXMOX, proxmoxCollectorServiceIntegration),

                // Calendar Service
                CalendarServiceIntegration.class,
                CollectionUtils.map(CalendarServiceIntegration.TYPE.JOB, jobCalendarServiceIntegration, CalendarServiceIntegration.TYPE.AUTO_UPDATE,
                        autoUpdateCalendarServiceIntegration, CalendarServiceIntegration.TYPE.REPO_MAINTENANCE, repoMaintenanceCalendarServiceIntegration,
                        CalendarServiceIntegration.TYPE.SELF_BACKUP, selfBackupCalendarServiceIntegration),

                // Visual Notification Service Integration
                VisualNotificationServiceIntegration.class,
                CollectionUtils.map(VisualNotificationServiceIntegration.TYPE.JOB, jobVisualNotificationServiceIntegration,
                        VisualNotificationServiceIntegration.TYPE.TRANSPORTER, transporterVisualNotificationServiceIntegration,
                        VisualNotificationServiceIntegration.TYPE.REPOSITORY, repositoryVisualNotificationServiceIntegration,
                        VisualNotificationServiceIntegration.TYPE.TAPE, tapeVisualNotificationServiceIntegration,
                        VisualNotificationServiceIntegration.TYPE.LICENSE, licenseVisualNotificationServiceIntegration,
                        VisualNotificationServiceIntegration.TYPE.ACTIVITY, activityVisualNotificationServiceIntegration,
                        VisualNotificationServiceIntegration.TYPE.MONITORING, monitoringVisualNotificationServiceIntegration),

                // Hypervisors Specific Integration
                HypervisorVisualNotificationServiceIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareVisualNotificationServiceIntegration, HvType.HYPERV, hypervVisualNotificationServiceIntegration,
                        HvType.AWS, awsVisualNotificationServiceIntegration, HvType.NUTANIX, nutanixVisualNotificationServiceIntegration, HvType.PHYSICAL,
                        physicalVisualNotificationServiceIntegration, HvType.OFFICE365, office365VisualNotificationServiceIntegration, HvType.ORACLERMAN,
                        oracleRmanVisualNotificationServiceIntegration, HvType.PROXMOX, proxmoxVisualNotificationServiceIntegration),

                // Job Execution Step
                JobExecutionStepIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultJobExecutionStepIntegration, HvType.VMWARE, vmwareJobExecutionStepIntegration, HvType.AWS,
                        awsJobExecutionStepIntegration, HvType.HYPERV, hypervJobExecutionStepIntegration, HvType.PHYSICAL,
                        physicalJobExecutionStepIntegration, HvType.NUTANIX, nutanixJobExecutionStepIntegration, HvType.OFFICE365,
                        office365JobExecutionStepIntegration, HvType.ORACLERMAN, oracleRmanJobExecutionStepIntegration, HvType.VCLOUD,
                        vcloudJobExecutionStepIntegration, HvType.NAS, nasJobExecutionStepIntegration, HvType.PROXMOX,
                        proxmoxJobExecutionStepIntegration),

                StorageSnapshotServiceIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultStorageSnapshotServiceIntegration, HvType.VMWARE, vmwareStorageSnapshotServiceIntegration),

                StorageSnapshotDeviceServiceIntegration.class,
                CollectionUtils.map(CommonConstants.StorageSnapshotDeviceType.NONE, defaultStorageSnapshotDeviceServiceIntegration,
                        CommonConstants.StorageSnapshotDeviceType.HPE3PAR, hpe3ParStorageSnapshotDeviceServiceIntegration,
                        CommonConstants.StorageSnapshotDeviceType.HPE_NIMBLE, hpeNimbleStorageSnapshotDeviceServiceIntegration,
                        CommonConstants.StorageSnapshotDeviceType.NETAPP, netAppStorageSnapshotDeviceServiceIntegration),

                MonitoringServiceIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareMonitoringServiceIntegration),

                AlertTemplateServiceIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareAlertTemplateServiceIntegration),

                AlertHistoryServiceIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareAlertHistoryServiceIntegration),

                MonitoringReportServiceIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareMonitoringReportServiceIntegration),

                HypervisorStorageReaderIntegration.class,
                CollectionUtils.map(HvType.VMWARE, vmwareStorageReaderIntegration),

                DatabaseTypeServiceIntegration.class,
                CollectionUtils.map(CommonConstants.DATABASE_TYPE.INTERNAL, h2ServiceIntegration, CommonConstants.DATABASE_TYPE.POSTGRESQL, postgresqlServiceIntegration),

                // Operation class for remove datastore
                DatastoreMappingRemoveOperation.class,
                CollectionUtils.map(CommonConstants.StorageSnapshotDeviceType.HPE3PAR, hpe3ParVolumeVmwareDatastoreMappingService,
                        CommonConstants.StorageSnapshotDeviceType.HPE_NIMBLE, hpeNimbleVolumeAndDataStoreMappingOperation,
                        CommonConstants.StorageSnapshotDeviceType.NETAPP, netAppLunAndDataStoreMappingOperation),

                // Remote tenant request handlers
                ReceiveRequestFromRemoteTenantIntegration.class,
                CollectionUtils.map(ReceiveRequestFromRemoteTenantIntegration.TYPE.PING, pingHandler, ReceiveRequestFromRemoteTenantIntegration.TYPE.LOGIN,
                        loginHandler),

                EventDataMiningIntegration.class,
                CollectionUtils.map(CommonConstants.DATABASE_TYPE.INTERNAL, h2EventDataMiningDao, CommonConstants.DATABASE_TYPE.POSTGRESQL, postgreSqlEventDataMiningDao),

                InventoryMiningIntegration.class,
                CollectionUtils.map(CommonConstants.DATABASE_TYPE.INTERNAL, h2InventoryMiningDao, CommonConstants.DATABASE_TYPE.POSTGRESQL, postgreSqlInventoryMiningDao),

                AntivirusScanIntegration.class,
                CollectionUtils.map(CommonConstants.ANTIVIRUS_TYPE.WINDOWS_DEFENDER, windowsDefenderScanIntegration, CommonConstants.ANTIVIRUS_TYPE.KASPERSKY,
                        kasperskyScanIntegration, CommonConstants.ANTIVIRUS_TYPE.ESET, esetScanIntegration, CommonConstants.ANTIVIRUS_TYPE.SOPHOS_ENDPOINT,
                        sophosEndpointScanIntegration, CommonConstants.ANTIVIRUS_TYPE.CLAM_AV, clamAvScanIntegration,
                        CommonConstants.ANTIVIRUS_TYPE.SOPHOS_PROTECTION, sophosProtectionScanIntegration),

                TenantStatisticDataMiningIntegration.class,
                CollectionUtils.map(CommonConstants.DATABASE_TYPE.INTERNAL, h2TenantStatisticDataMiningDao, CommonConstants.DATABASE_TYPE.POSTGRESQL, postgreSqlTenantStatisticDataMiningDao),

                TenantAgendaDataMiningIntegration.class,
                CollectionUtils.map(CommonConstants.DATABASE_TYPE.INTERNAL, h2TenantAgendaDataMiningDao, CommonConstants.DATABASE_TYPE.POSTGRESQL, postgreSqlTenantAgendaDataMiningDao),

                TenantEventDataMiningIntegration.class,
                CollectionUtils.map(CommonConstants.DATABASE_TYPE.INTERNAL, h2TenantEventDataMiningDao, CommonConstants.DATABASE_TYPE.POSTGRESQL, postgreSqlTenantEventDataMiningDao),

                // Product usage Integration
                //
                ProductUsageIntegration.class,
                CollectionUtils.map(HvType.NONE, defaultProductUsageIntegration, HvType.VMWARE, vmwareProductUsageIntegration, HvType.HYPERV,
                        hypervProductUsageIntegration, HvType.AWS, awsProductUsageIntegration, HvType.PHYSICAL, physicalProductUsageIntegration, HvType.NUTANIX,
                        nutanixProductUsageIntegration, HvType.VCLOUD, vcloudProductUsageIntegration, HvType.OFFICE365, office365ProductUsageIntegration,
                        HvType.NAS, nasProductUsageIntegration, HvType.ORACLERMAN, oracleRmanProductUsageIntegration, HvType.WASABI, wasabiProductUsageIntegration,
                        HvType.NETAPP, netAppProductUsageIntegration, HvType.PROXMOX, proxmoxProductUsageIntegration));

    }

    /**
     * Selects the inner map by the exact class literal. A subinterface or implementation class is
     * a different Class object and is not found. For example,
     * VmAgentTransporterTenantDiscoveryIntegration.class is not a key even though a field of that
     * type is registered under HypervisorTransporterTenantDiscoveryIntegration.class.
     */
    public <T> IntegrationHolder<T> getIntegrations(Class<T> integrationInterface) {

        // The cast is unchecked, so nothing here verifies that the stored beans are of type T. A
        // value of another type would fail only when the caller uses it as T. Before init has run,
        // metadataMap is still null and this line throws NullPointerException.
        Map<Enum, T> discriminatorToBeanMap = (Map<Enum, T>)metadataMap.get(integrationInterface);

        // A null inner map means init registered no entry for this interface, for example for
        // String.class.
        if(discriminatorToBeanMap == null) {
            // An unregistered interface is reported as an unsupported feature rather than returned
            // as null, and get surfaces the same exception because it calls this method first.
            throw new FeatureNotSupportedException("unknown integration interface");
        }

        // Creates a new holder on each call around the inner map found above; resolving a key is
        // left to IntegrationHolder.
        return new IntegrationHolder<>(discriminatorToBeanMap);
    }

    /**
     * For example, get(TransporterServiceIntegration.class, TransporterHost.TYPE.VMAGENT) first
     * finds that interface's inner map, where init stored genericTransporterServiceIntegration
     * under VMAGENT. The holder then resolves the key against that map.
     */
    public <T> T get(Class<T> integrationInterface, Enum<?> key){
        // getIntegrations either returns a holder or throws, so the interface check happens here,
        // before the key is looked at.
        IntegrationHolder<T> integrations = getIntegrations(integrationInterface);
        // The key is passed on without checking its enum type. A key from another enum, such as
        // CommonConstants.StorageSnapshotDeviceType.HPE3PAR used for an HvType-keyed interface,
        // matches no entry in the inner map.
        return integrations == null? null: integrations.get(key);
    }
}
