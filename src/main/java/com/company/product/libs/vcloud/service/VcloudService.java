/*
 * Builds and sends vCloud Director REST requests over one VcloudConnection and turns the XML
 * answers into model objects. Reads go through getDocument and, for listings, through query, which
 * pages the query service and hands each record to bind or to hand-written readers such as readVms
 * and readTask. Changes take two steps: a create...Request method writes the XML body and target
 * link, and a matching method sends it, mostly through sendForTask, which returns server errors
 * inside the response. waitForTask and waitForResourcesFree then poll until a task ends or nothing
 * is busy.
 */
package com.company.product.libs.vcloud.service;

import com.company.product.libs.vcloud.model.ControlAccess;
import com.company.product.libs.vcloud.model.DatastoreRecord;
import com.company.product.libs.vcloud.model.Datastores;
import com.company.product.libs.vcloud.model.GuestCustomizationSection;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.libs.vcloud.model.Hosts;
import com.company.product.libs.vcloud.model.Metadata;
import com.company.product.libs.vcloud.model.MetadataEntry;
import com.company.product.libs.vcloud.model.NetworkConfigSection;
import com.company.product.libs.vcloud.model.NetworkConnectionSection;
import com.company.product.libs.vcloud.model.OrgRecord;
import com.company.product.libs.vcloud.model.Organizations;
import com.company.product.libs.vcloud.model.ReferenceType;
import com.company.product.libs.vcloud.model.StartupItem;
import com.company.product.libs.vcloud.model.StartupSection;
import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VApps;
import com.company.product.libs.vcloud.model.VappNetworkConfig;
import com.company.product.libs.vcloud.model.VappResponse;
import com.company.product.libs.vcloud.model.VdcNetworkRecord;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.model.VdcStorageProfileRecord;
import com.company.product.libs.vcloud.model.VirtualCenterRecord;
import com.company.product.libs.vcloud.model.VirtualCenters;
import com.company.product.libs.vcloud.model.VirtualDatacenters;
import com.company.product.libs.vcloud.model.VmDiskSettings;
import com.company.product.libs.vcloud.model.VmExtraConfig;
import com.company.product.libs.vcloud.model.VmNetworkConnection;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.model.VmVirtualHardware;
import com.company.product.libs.vcloud.model.Vms;
import com.company.product.libs.vcloud.service.call.MethodResponse;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.VcloudRequest;
import com.company.product.libs.vcloud.service.call.WaitForResourcesResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.service.call.basic.ControlAccessRequest;
import com.company.product.libs.vcloud.service.call.basic.GetMetadataRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.ComposeVAppRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.CreateStartupSectionRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.RecomposeVAppRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.UpdateNetworkConfigSectionRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.xml.StartupItemParams;
import com.company.product.libs.vcloud.service.call.composeVm.ConfigVmRequest;
import com.company.product.libs.vcloud.service.call.filter.Condition;
import com.company.product.libs.vcloud.service.call.filter.Filter;
import com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp.ImportVmIntoExistingVAppRequest;
import com.company.product.libs.vcloud.service.connection.VcloudConnection;
import com.company.product.libs.vcloud.service.exception.AuthInvalidException;
import com.company.product.libs.vcloud.service.exception.VcloudDirectorIoException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.libs.vcloud.util.VcloudXml;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.w3c.dom.Element;

/**
 * A client of the vCloud Director REST API, for one logged-in session. It lists the director's
 * inventory through the query service, reads and changes vApps and VMs, and follows the tasks
 * that changes start. Requests go to the configured address; the session ends on close.
 */
public class VcloudService implements AutoCloseable {

    /**
     * Task polling reads every 5 s for up to 4 h, i.e. 4 × 60 × 60 × 1000 = 14,400,000 ms, so one
     * wait makes at most about 2,880 reads.
     */
    private static final long TASK_POLL_MILLIS = 5_000;
    private static final long TASK_TIMEOUT_MILLIS = 4L * 60 * 60 * 1000;
    /**
     * Busy polling checks every 10 s for up to 30 min, i.e. 1,800,000 ms, so about 180 checks
     * before it gives up.
     */
    private static final long RESOURCES_POLL_MILLIS = 10_000;
    private static final long RESOURCES_TIMEOUT_MILLIS = 30L * 60 * 1000;

    /**
     * Media types sent as the content type of request bodies, one for each kind of body built
     * below; a body must go out with the type that matches its root element.
     */
    private static final String TYPE_COMPOSE_VAPP = "application/vnd.vmware.vcloud.composeVAppParams+xml";
    private static final String TYPE_RECOMPOSE_VAPP = "application/vnd.vmware.vcloud.recomposeVAppParams+xml";
    private static final String TYPE_IMPORT_VM = "application/vnd.vmware.admin.importVmIntoExistingVAppParams+xml";
    private static final String TYPE_VM = "application/vnd.vmware.vcloud.vm+xml";
    private static final String TYPE_METADATA = "application/vnd.vmware.vcloud.metadata+xml";
    private static final String TYPE_CONTROL_ACCESS = "application/vnd.vmware.vcloud.controlAccess+xml";
    private static final String TYPE_STARTUP_SECTION = "application/vnd.vmware.vcloud.startupSection+xml";
    private static final String TYPE_NETWORK_CONFIG_SECTION = "application/vnd.vmware.vcloud.networkConfigSection+xml";

    /**
     * Namespace declarations put on the root of most built bodies: the vCloud namespace as default
     * plus the ovf and xsi prefixes that ovf:Info, ovf:Item and xsi:type rely on.
     */
    private static final String NAMESPACES = "xmlns=\"" + VcloudDirectorConstants.NS_VCLOUD + "\" xmlns:ovf=\""
            + VcloudDirectorConstants.NS_OVF + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

    /**
     * The one connection that holds the session; every request, and every full link built for a
     * body, goes through it, and close ends it.
     */
    private final VcloudConnection connection;

    /**
     * Connects and logs in. Refused credentials leave the service without a session, which
     * hasAuthorizationToken reports; any other failure is thrown.
     */
    public VcloudService(String host, Integer port, String username, String password) throws VcloudDirectorIoException {
        this.connection = new VcloudConnection(host, port);
        // Version negotiation runs first, before any credentials are sent, and a failure there is
        // thrown from the constructor.
        connection.negotiateVersion();
        try {
            connection.login(username, password);
        } catch (AuthInvalidException e) {
            // no session; callers ask hasAuthorizationToken
        }
    }

    public boolean hasAuthorizationToken() {
        return connection.hasAuthorizationToken();
    }

    public String getApiVersion() {
        return connection.getApiVersion();
    }

    @Override
    public void close() {
        // Delegates to the connection; being AutoCloseable, the service can be opened in a
        // try-with-resources block so the session ends on leaving it.
        connection.close();
    }

    // ---------------------------------------------------------------- inventory queries

    public VirtualCenters getVirtualCenters() throws VcloudDirectorIoException {
        // No filter: every virtual center record of every page becomes one VirtualCenterRecord
        // bound by attribute name.
        VirtualCenters result = new VirtualCenters();
        for (Element record : query(VcloudDirectorConstants.QUERY_TYPE_VIRTUAL_CENTER, null)) {
            result.getVirtualCenterRecords().add(bind(record, new VirtualCenterRecord()));
        }
        return result;
    }

    public Hosts getHosts(Filter filter) throws VcloudDirectorIoException {
        Hosts result = new Hosts();
        // A filter with no conditions returns an empty result without any request, while a null
        // filter lists every host; getDatastores and getVirtualDatacenters keep the same rule, but
        // getVApps does not.
        if (filter != null && filter.isEmpty()) {
            return result;
        }
        // Each host record is bound by attribute name into the String fields of a new HostRecord.
        for (Element record : query(VcloudDirectorConstants.QUERY_TYPE_HOST, filter)) {
            result.getHostRecords().add(bind(record, new HostRecord()));
        }
        return result;
    }

    public Datastores getDatastores(Filter filter) throws VcloudDirectorIoException {
        Datastores result = new Datastores();
        // Same empty-filter rule as getHosts: an empty filter means no datastores, a null one
        // means all of them.
        if (filter != null && filter.isEmpty()) {
            return result;
        }
        for (Element record : query(VcloudDirectorConstants.QUERY_TYPE_DATASTORE, filter)) {
            result.getDatastoreRecords().add(bind(record, new DatastoreRecord()));
        }
        return result;
    }

    public Organizations getOrganizations() throws VcloudDirectorIoException {
        Organizations result = new Organizations();
        // Unfiltered listing of all organizations, each bound by attribute name.
        for (Element record : query(VcloudDirectorConstants.QUERY_TYPE_ORGANIZATION, null)) {
            result.getOrgRecords().add(bind(record, new OrgRecord()));
        }
        return result;
    }

    /**
     * The virtual datacenters of the filtered vCenters, each completed from its extension
     * document with the resource pool that backs it and from its own document with the newest
     * hardware version it supports.
     */
    public VirtualDatacenters getVirtualDatacenters(Filter filter) throws VcloudDirectorIoException {
        VirtualDatacenters result = new VirtualDatacenters();
        if (filter != null && filter.isEmpty()) {
            return result;
        }
        for (Element record : query(VcloudDirectorConstants.QUERY_TYPE_ADMIN_VDC, filter)) {
            VdcRecord vdc = bind(record, new VdcRecord());
            // The uuid cut from the record's href names both the extension document and the
            // datacenter's own document, so the href must end in a form uuidOf understands.
            String uuid = uuidOf(vdc.getHref());
            Element extension = getDocument("/api/admin/extension/vdc/" + uuid);
            // The resource pool MoRef is read from the ResourcePoolRefs, VimObjectRef and MoRef
            // elements of the extension document.
            Element poolRef = VcloudXml.descendant(extension, "ResourcePoolRefs");
            vdc.setResourcePoolMoRef(VcloudXml.childText(VcloudXml.descendant(poolRef, "VimObjectRef"), "MoRef"));
            Element vdcDocument = getDocument(String.format(VcloudDirectorConstants.DETAIL_VDC_URL, uuid));
            String highest = null;
            // Versions are compared by their digits, not as text: for "vmx-9" and "vmx-14", 9 < 14
            // keeps "vmx-14", where a string comparison would keep "vmx-9"; on a tie the first one
            // seen stays.
            for (Element version : VcloudXml.descendants(vdcDocument, "SupportedHardwareVersion")) {
                String text = version.getTextContent().trim();
                if (highest == null || hardwareVersionNumber(text) > hardwareVersionNumber(highest)) {
                    highest = text;
                }
            }
            vdc.setHighestSupportedHardwareVersion(highest);
            // Each available network costs one more GET, to read its fence mode from the
            // Configuration of its own document.
            for (Element network : VcloudXml.descendants(VcloudXml.child(vdcDocument, "AvailableNetworks"), "Network")) {
                VdcNetworkRecord networkRecord = new VdcNetworkRecord();
                networkRecord.setName(VcloudXml.attr(network, "name"));
                networkRecord.setHref(VcloudXml.attr(network, "href"));
                Element networkDocument = getDocument(networkRecord.getHref());
                networkRecord.setFenceMode(VcloudXml.childText(VcloudXml.descendant(networkDocument, "Configuration"), "FenceMode"));
                vdc.getNetworks().add(networkRecord);
            }
            // Each storage profile is also fetched once for its Limit and StorageUsedMB, so a
            // datacenter with n networks and m profiles takes 2 + n + m requests beyond the query.
            for (Element profile : VcloudXml.descendants(VcloudXml.child(vdcDocument, "VdcStorageProfiles"), "VdcStorageProfile")) {
                VdcStorageProfileRecord profileRecord = new VdcStorageProfileRecord();
                profileRecord.setName(VcloudXml.attr(profile, "name"));
                profileRecord.setHref(VcloudXml.attr(profile, "href"));
                Element profileDocument = getDocument(profileRecord.getHref());
                profileRecord.setLimitMb(VcloudXml.toLong(VcloudXml.childText(profileDocument, "Limit")));
                profileRecord.setUsedMb(VcloudXml.toLong(VcloudXml.childText(profileDocument, "StorageUsedMB")));
                vdc.getStorageProfiles().add(profileRecord);
            }
            result.getVdcRecords().add(vdc);
        }
        return result;
    }

    /**
     * The vApps matching the filter; a vdc uuid, when given, narrows them to that datacenter.
     */
    public VApps getVApps(String vdcUuid, Filter filter) throws VcloudDirectorIoException {
        // Without a vdc uuid the caller's filter is used as given; an empty one becomes null below
        // and lists every vApp, unlike getHosts.
        Filter effective = filter == null ? new Filter() : filter;
        if (vdcUuid != null) {
            // A new Filter receives the caller's conditions plus the vdc condition, so the
            // caller's own filter object is never handed to AddCondition.
            effective = new Filter();
            if (filter != null) {
                for (Condition condition : filter.getConditions()) {
                    effective.AddCondition(condition);
                }
            }
            effective.AddCondition(new Condition(VcloudDirectorConstants.FILTER_VDC,
                    VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE, vdcUuid, VcloudDirectorConstants.FILTER_CONDITION_AND));
        }
        VApps result = new VApps();
        for (Element record : query(VcloudDirectorConstants.QUERY_TYPE_ADMIN_VAPP, effective.isEmpty() ? null : effective)) {
            result.getVAppRecords().add(bind(record, new VAppRecord()));
        }
        return result;
    }

    public VAppRecord getVappByUuid(String vappUuid) throws VcloudDirectorIoException {
        // The id is matched in its urn form, e.g. uuid "1234" becomes "urn:vcloud:vapp:1234"; only
        // the first record is bound, and null means no vApp matched.
        Filter filter = new Filter().AddCondition(new Condition("id", VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE,
                "urn:vcloud:vapp:" + vappUuid, VcloudDirectorConstants.FILTER_CONDITION_AND));
        List<Element> records = query(VcloudDirectorConstants.QUERY_TYPE_ADMIN_VAPP, filter);
        return records.isEmpty() ? null : bind(records.get(0), new VAppRecord());
    }

    public VAppDetails getVAppDetails(VAppRecord record) throws VcloudDirectorIoException {
        // One GET of the vApp document; lease values come from LeaseSettingsSection and are parsed
        // to Long, and each NetworkConfig stays a live element of that document.
        Element vapp = getDocument(record.getHref());
        VAppDetails details = new VAppDetails();
        details.setId(VcloudXml.attr(vapp, "id"));
        details.setHref(VcloudXml.attr(vapp, "href"));
        details.setName(VcloudXml.attr(vapp, "name"));
        details.setDescription(VcloudXml.childText(vapp, "Description"));
        Element lease = VcloudXml.child(vapp, "LeaseSettingsSection");
        details.setDeploymentLeaseInSeconds(VcloudXml.toLong(VcloudXml.childText(lease, "DeploymentLeaseInSeconds")));
        details.setStorageLeaseInSeconds(VcloudXml.toLong(VcloudXml.childText(lease, "StorageLeaseInSeconds")));
        details.setStorageLeaseExpiration(VcloudXml.childText(lease, "StorageLeaseExpiration"));
        Element networks = VcloudXml.child(vapp, "NetworkConfigSection");
        for (Element config : VcloudXml.children(networks, "NetworkConfig")) {
            details.getNetworkConfigs().add(new VappNetworkConfig(config));
        }
        return details;
    }

    public Vms getVmsOfVApp(VAppRecord record) throws VcloudDirectorIoException {
        // Fetches the vApp document again on every call and parses its VMs with readVms.
        return readVms(getDocument(record.getHref()));
    }

    public VmRecord getVmByVappUuidAndVmMor(String vappUuid, String vmMorRef) throws VcloudDirectorIoException {
        // Loads the vApp document by uuid and returns the first VM whose vCenter MoRef equals the
        // argument, or null; vmMorRef must not be null since equals is called on it.
        for (VmRecord vm : readVms(getDocument(String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid))).getVmRecords()) {
            if (vmMorRef.equals(vm.getVmMoRef())) {
                return vm;
            }
        }
        return null;
    }

    public VmRecord getVmByVappUuidAndVmName(String vappUuid, String vmName) throws VcloudDirectorIoException {
        // Same scan by exact, case-sensitive name; the first VM with that name wins, so duplicate
        // names return only one.
        for (VmRecord vm : readVms(getDocument(String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid))).getVmRecords()) {
            if (vmName.equals(vm.getName())) {
                return vm;
            }
        }
        return null;
    }

    /**
     * The name of the vApp VM that already manages the vCenter VM, its vApp and its virtual
     * datacenter; null when no vApp manages it.
     */
    public List<String> findVmByMorRef(String vmMorRef) throws VcloudDirectorIoException {
        Filter filter = new Filter().AddCondition(new Condition(VcloudDirectorConstants.FILTER_MOREF,
                VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE, vmMorRef, VcloudDirectorConstants.FILTER_CONDITION_AND));
        // Only the first matching VM record is used; the list then holds exactly three entries in
        // the order VM name, container name, vdc name.
        List<Element> records = query(VcloudDirectorConstants.QUERY_TYPE_ADMIN_VM, filter);
        if (records.isEmpty()) {
            return null;
        }
        Element vm = records.get(0);
        List<String> result = new ArrayList<>(3);
        result.add(VcloudXml.attr(vm, "name"));
        result.add(VcloudXml.attr(vm, "containerName"));
        result.add(VcloudXml.attr(vm, "vdcName"));
        return result;
    }

    /**
     * The vApp vCloud made on its own around the vCenter VM in the datacenter (an auto-discovered
     * vApp), if it did; null otherwise.
     */
    public VAppRecord getAutoDiscoveredVappInVdc(String vdcUuid, String vmName, String vmMorRef) throws VcloudDirectorIoException {
        Filter filter = new Filter()
                .AddCondition(new Condition(VcloudDirectorConstants.FILTER_MOREF, VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE,
                        vmMorRef, VcloudDirectorConstants.FILTER_CONDITION_AND))
                .AddCondition(new Condition(VcloudDirectorConstants.FILTER_VDC, VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE,
                        vdcUuid, VcloudDirectorConstants.FILTER_CONDITION_AND));
        // Each VM record with that MoRef in the datacenter is checked in turn; its container link
        // gives the vApp uuid, and that vApp is read by a second query.
        for (Element vm : query(VcloudDirectorConstants.QUERY_TYPE_ADMIN_VM, filter)) {
            String container = VcloudXml.attr(vm, "container");
            if (container == null) {
                continue;
            }
            VAppRecord vapp = getVappByUuid(uuidOf(container));
            // isAutoNature is the record's text, so Boolean.parseBoolean counts anything but
            // "true" in any case, null included, as false and the next record is tried.
            if (vapp != null && Boolean.parseBoolean(vapp.getIsAutoNature())) {
                return vapp;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- sections and metadata

    public Metadata getVAppMetadata(String vappUuid) throws VcloudDirectorIoException {
        // Metadata lives at the object's link plus "/metadata" and is parsed by readMetadata.
        return readMetadata(getDocument(String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid) + "/metadata"));
    }

    public Metadata getVmMetadata(String vmUuid) throws VcloudDirectorIoException {
        // The VM link pattern named DELETE_VM_URL also serves the VM reads here and below.
        return readMetadata(getDocument(String.format(VcloudDirectorConstants.DELETE_VM_URL, vmUuid) + "/metadata"));
    }

    public NetworkConfigSection getVAppNetworkConfigSection(String vappUuid) throws VcloudDirectorIoException {
        // Each section getter fetches the section's own document and wraps its root element, so
        // edits made on the result change that DOM and can be sent back.
        return new NetworkConfigSection(getDocument(String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid) + "/networkConfigSection/"));
    }

    public NetworkConnectionSection getVmNetworkConnectionSection(String vmUuid) throws VcloudDirectorIoException {
        return new NetworkConnectionSection(getDocument(String.format(VcloudDirectorConstants.DELETE_VM_URL, vmUuid) + "/networkConnectionSection/"));
    }

    public GuestCustomizationSection getVmGuestCustomizationSection(String vmUuid) throws VcloudDirectorIoException {
        return new GuestCustomizationSection(getDocument(String.format(VcloudDirectorConstants.DELETE_VM_URL, vmUuid) + "/guestCustomizationSection/"));
    }

    public ControlAccess getVappControlAccessByUuid(String vappUuid) throws VcloudDirectorIoException {
        Element params = getDocument(String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid) + "/controlAccess/");
        ControlAccess access = new ControlAccess();
        // A missing IsSharedToEveryone gives null rather than false.
        String shared = VcloudXml.childText(params, "IsSharedToEveryone");
        access.setIsSharedToEveryone(shared == null ? null : Boolean.valueOf(shared));
        access.setEveryoneAccessLevel(VcloudXml.childText(params, "EveryoneAccessLevel"));
        // Access levels are keyed by the subject's href, so a later setting with the same href
        // overwrites an earlier one.
        for (Element setting : VcloudXml.descendants(params, "AccessSetting")) {
            Element subject = VcloudXml.child(setting, "Subject");
            access.getAccessSettingMap().put(VcloudXml.attr(subject, "href"), VcloudXml.childText(setting, "AccessLevel"));
        }
        return access;
    }

    public StartupSection getVappStartupSectionByUuid(String vappUuid) throws VcloudDirectorIoException {
        Element section = getDocument(String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid) + "/startupSection/");
        StartupSection result = new StartupSection();
        for (Element item : VcloudXml.children(section, "Item")) {
            StartupItem startupItem = new StartupItem();
            startupItem.setId(VcloudXml.attr(item, "id"));
            // order and the two delays are attributes parsed to Integer; the id and both actions
            // stay text.
            startupItem.setOrder(VcloudXml.toInteger(VcloudXml.attr(item, "order")));
            startupItem.setStartAction(VcloudXml.attr(item, "startAction"));
            startupItem.setStartDelay(VcloudXml.toInteger(VcloudXml.attr(item, "startDelay")));
            startupItem.setStopAction(VcloudXml.attr(item, "stopAction"));
            startupItem.setStopDelay(VcloudXml.toInteger(VcloudXml.attr(item, "stopDelay")));
            result.getStartupItems().add(startupItem);
        }
        return result;
    }

    public String createXmlRawData(NetworkConfigSection section) {
        // Serializes the wrapped element, including edits made through its wrappers, so it can be
        // stored and rebuilt with the matching create method.
        return VcloudXml.toString(section.getElement());
    }

    public String createXmlRawData(NetworkConnectionSection section) {
        return VcloudXml.toString(section.getElement());
    }

    public String createXmlRawData(GuestCustomizationSection section) {
        return VcloudXml.toString(section.getElement());
    }

    public NetworkConfigSection createNetworkConfigSection(String rawData) {
        // Parses text from createXmlRawData into a new, separate DOM and wraps its root; null text
        // gives null without parsing.
        return rawData == null ? null : new NetworkConfigSection(VcloudXml.parse(rawData).getDocumentElement());
    }

    public NetworkConnectionSection createNetworkConnectionSection(String rawData) {
        return rawData == null ? null : new NetworkConnectionSection(VcloudXml.parse(rawData).getDocumentElement());
    }

    public GuestCustomizationSection createGuestCustomizationSection(String rawData) {
        return rawData == null ? null : new GuestCustomizationSection(VcloudXml.parse(rawData).getDocumentElement());
    }

    /**
     * The API link of an organization network, for use as a parent network.
     */
    public String getFullNetworkUrl(String networkUuid) {
        // Built through connection.toUrl, the same way the bodies below turn paths into full
        // hrefs.
        return connection.toUrl(String.format(VcloudDirectorConstants.DETAIL_NETWORK_URL, networkUuid));
    }

    // ---------------------------------------------------------------- changes

    public TaskResponse powerOnVapp(String vappUuid, BooleanSupplier stopped) throws VcloudDirectorIoException {
        // POST with no body and no content type; the response carries the started task, which can
        // be passed to waitForTask.
        return sendForTask("POST", String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid) + "/power/action/powerOn", null, null);
    }

    public TaskResponse powerOnVm(String vmUuid, BooleanSupplier stopped) throws VcloudDirectorIoException {
        // Same power-on call for a single VM, at its own link.
        return sendForTask("POST", String.format(VcloudDirectorConstants.DELETE_VM_URL, vmUuid) + "/power/action/powerOn", null, null);
    }

    /**
     * Deletes the vApp and waits for the deletion to end; a failed deletion is thrown.
     */
    public void deleteVapp(String vappUuid) throws VcloudDirectorIoException {
        deleteAndWait(String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid));
    }

    public void deleteVm(String vmUuid) throws VcloudDirectorIoException {
        // Same as deleteVapp for a VM: blocks until the deletion task ends and throws unless it
        // ends in success.
        deleteAndWait(String.format(VcloudDirectorConstants.DELETE_VM_URL, vmUuid));
    }

    public ComposeVAppRequest createComposeVAppRequest(String vdcUuid, String name, String description, String deploymentLeaseInSeconds,
                                                       String storageLeaseInSeconds, NetworkConfigSection networkConfigSection) {
        // The body is written as text; name and description are escaped, while a given network
        // section is inserted as its serialized XML.
        StringBuilder body = new StringBuilder("<ComposeVAppParams ").append(NAMESPACES)
                .append(" name=\"").append(VcloudXml.escape(name)).append("\">");
        if (description != null) {
            body.append("<Description>").append(VcloudXml.escape(description)).append("</Description>");
        }
        body.append("<InstantiationParams>");
        if (networkConfigSection != null) {
            body.append(VcloudXml.toString(networkConfigSection.getElement()));
        }
        // The lease section appears only when at least one lease is given, and each lease element
        // only when its own value is non-null.
        if (deploymentLeaseInSeconds != null || storageLeaseInSeconds != null) {
            body.append("<LeaseSettingsSection><ovf:Info>Lease settings section</ovf:Info>");
            if (deploymentLeaseInSeconds != null) {
                body.append("<DeploymentLeaseInSeconds>").append(deploymentLeaseInSeconds).append("</DeploymentLeaseInSeconds>");
            }
            if (storageLeaseInSeconds != null) {
                body.append("<StorageLeaseInSeconds>").append(storageLeaseInSeconds).append("</StorageLeaseInSeconds>");
            }
            body.append("</LeaseSettingsSection>");
        }
        body.append("</InstantiationParams><AllEULAsAccepted>true</AllEULAsAccepted></ComposeVAppParams>");
        // Target is the datacenter's link plus "/action/composeVApp", sent as POST; building the
        // request sends nothing.
        return new ComposeVAppRequest("POST", String.format(VcloudDirectorConstants.DETAIL_VDC_URL, vdcUuid) + "/action/composeVApp",
                TYPE_COMPOSE_VAPP, body.toString());
    }

    /**
     * Sends the compose request; the new vApp comes with the tasks that build it. An error the
     * server gives is returned, not thrown.
     */
    public MethodResponse<VappResponse> composeVApp(ComposeVAppRequest request) throws VcloudDirectorIoException {
        try {
            // The answer's root is the new vApp; every Task found beneath it is read and added to
            // the response.
            Element vapp = VcloudXml.parse(send(request)).getDocumentElement();
            VappResponse response = new VappResponse();
            response.setId(VcloudXml.attr(vapp, "id"));
            response.setHref(VcloudXml.attr(vapp, "href"));
            response.setName(VcloudXml.attr(vapp, "name"));
            for (Element task : VcloudXml.descendants(vapp, "Task")) {
                response.getTaskList().add(readTask(task));
            }
            return MethodResponse.success(response);
        } catch (VcloudDirectorIoException e) {
            // A thrown request error becomes an error response carrying its message and codes, so
            // callers check the response instead of catching.
            return MethodResponse.error(toTaskError(e));
        }
    }

    public RecomposeVAppRequest createRecomposeVAppRequest(VAppRecord sourceVapp, String targetVappUuid, String targetVappName,
                                                           String storageProfileUuid, String vAppScopedLocalId, String vmName,
                                                           boolean sourceDelete) throws VcloudDirectorIoException {
        // One GET of the source vApp happens while building, so this create method can throw,
        // unlike the others.
        Vms vms = getVmsOfVApp(sourceVapp);
        StringBuilder body = new StringBuilder("<RecomposeVAppParams ").append(NAMESPACES)
                .append(" name=\"").append(VcloudXml.escape(targetVappName)).append("\">");
        // One SourcedItem per VM of the source vApp, each with the same name, local id and storage
        // profile; e.g. a source with two VMs gives two items both named vmName.
        for (VmRecord vm : vms.getVmRecords()) {
            body.append("<SourcedItem sourceDelete=\"").append(sourceDelete).append("\">")
                    .append("<Source href=\"").append(VcloudXml.escape(vm.getHref())).append("\" name=\"")
                    .append(VcloudXml.escape(vmName)).append("\"/>");
            if (vAppScopedLocalId != null) {
                body.append("<VAppScopedLocalId>").append(VcloudXml.escape(vAppScopedLocalId)).append("</VAppScopedLocalId>");
            }
            if (storageProfileUuid != null) {
                // The profile href is built from its uuid through connection.toUrl.
                body.append("<StorageProfile href=\"").append(VcloudXml.escape(connection.toUrl("/api/vdcStorageProfile/" + storageProfileUuid)))
                        .append("\"/>");
            }
            body.append("</SourcedItem>");
        }
        body.append("<AllEULAsAccepted>true</AllEULAsAccepted></RecomposeVAppParams>");
        return new RecomposeVAppRequest("POST", String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, targetVappUuid) + "/action/recomposeVApp",
                TYPE_RECOMPOSE_VAPP, body.toString());
    }

    public TaskResponse recomposeVApp(RecomposeVAppRequest request) throws VcloudDirectorIoException {
        return sendForTask(request);
    }

    public ImportVmIntoExistingVAppRequest createImportVmIntoVAppRequest(String vimServerUuid, String vmName, String vmMorRef,
                                                                         String vappUuid, String vappName, String storageProfileUuid,
                                                                         String vAppScopedLocalId, boolean sourceMove) {
        // This body uses the extension namespace as default and the vCloud one under a prefix,
        // instead of NAMESPACES.
        StringBuilder body = new StringBuilder("<ImportVmIntoExistingVAppParams xmlns=\"").append(VcloudDirectorConstants.NS_EXTENSION)
                .append("\" xmlns:vcloud=\"").append(VcloudDirectorConstants.NS_VCLOUD).append("\" name=\"").append(VcloudXml.escape(vmName))
                .append("\" sourceMove=\"").append(sourceMove).append("\">")
                .append("<VmMoRef>").append(VcloudXml.escape(vmMorRef)).append("</VmMoRef>")
                .append("<Vapp href=\"").append(VcloudXml.escape(connection.toUrl(String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid))))
                .append("\" name=\"").append(VcloudXml.escape(vappName)).append("\"/>");
        if (storageProfileUuid != null) {
            body.append("<VdcStorageProfile href=\"").append(VcloudXml.escape(connection.toUrl("/api/vdcStorageProfile/" + storageProfileUuid)))
                    .append("\"/>");
        }
        if (vAppScopedLocalId != null) {
            body.append("<VAppScopedLocalId>").append(VcloudXml.escape(vAppScopedLocalId)).append("</VAppScopedLocalId>");
        }
        body.append("</ImportVmIntoExistingVAppParams>");
        // uuidOf accepts the vCenter as bare uuid, href or urn, e.g. "urn:vcloud:vimserver:1234"
        // gives "1234"; the target is that vCenter's link plus "/importVmIntoExistingVApp".
        return new ImportVmIntoExistingVAppRequest("POST",
                String.format(VcloudDirectorConstants.DETAIL_VC_URL, uuidOf(vimServerUuid)) + "/importVmIntoExistingVApp", TYPE_IMPORT_VM, body.toString());
    }

    /**
     * Unlike the other changes, an error the server gives is thrown as VcloudDirectorIoException,
     * so the caller can tell why the VM could not be imported.
     */
    public TaskResponse importVmIntoExistingVApp(ImportVmIntoExistingVAppRequest request) throws VcloudDirectorIoException {
        // The answer's root element is read as the task directly, with no search for a nested
        // Task.
        return TaskResponse.success(readTask(VcloudXml.parse(send(request)).getDocumentElement()));
    }

    public ConfigVmRequest createConfigVmRequest(String vmUuid, String name, String description,
                                                 NetworkConnectionSection networkConnectionSection,
                                                 GuestCustomizationSection guestCustomizationSection) {
        // Reconfigure body: a Vm element with the new name, an optional escaped description and
        // any given sections as serialized XML.
        StringBuilder body = new StringBuilder("<Vm ").append(NAMESPACES).append(" name=\"").append(VcloudXml.escape(name)).append("\">");
        if (description != null) {
            body.append("<Description>").append(VcloudXml.escape(description)).append("</Description>");
        }
        if (networkConnectionSection != null) {
            body.append(VcloudXml.toString(networkConnectionSection.getElement()));
        }
        if (guestCustomizationSection != null) {
            body.append(VcloudXml.toString(guestCustomizationSection.getElement()));
        }
        body.append("</Vm>");
        return new ConfigVmRequest("POST", String.format(VcloudDirectorConstants.DELETE_VM_URL, vmUuid) + "/action/reconfigureVm",
                TYPE_VM, body.toString());
    }

    public TaskResponse configVm(ConfigVmRequest request) throws VcloudDirectorIoException {
        return sendForTask(request);
    }

    /**
     * Metadata values come as [type, value] or [type, value, domain visibility, domain].
     */
    public GetMetadataRequest createAddMetadataRequest(String urlPattern, String uuid, Map<String, List<String>> metadataMap) {
        StringBuilder body = new StringBuilder("<Metadata ").append(NAMESPACES).append(">");
        // Each map entry becomes one MetadataEntry, e.g. key "env" with [null, "prod"] gives type
        // MetadataStringValue and value prod, while a four-value list also writes a Domain element
        // before the Key.
        for (Map.Entry<String, List<String>> entry : metadataMap.entrySet()) {
            List<String> values = entry.getValue();
            body.append("<MetadataEntry>");
            // A Domain is written only when a fourth value exists and is non-null; its visibility
            // attribute is the third value.
            if (values.size() > 3 && values.get(3) != null) {
                body.append("<Domain visibility=\"").append(VcloudXml.escape(values.get(2))).append("\">")
                        .append(VcloudXml.escape(values.get(3))).append("</Domain>");
            }
            body.append("<Key>").append(VcloudXml.escape(entry.getKey())).append("</Key>")
                    .append("<TypedValue xsi:type=\"").append(VcloudXml.escape(values.get(0) == null ? "MetadataStringValue" : values.get(0)))
                    .append("\"><Value>").append(VcloudXml.escape(values.size() > 1 ? values.get(1) : null)).append("</Value></TypedValue>")
                    .append("</MetadataEntry>");
        }
        body.append("</Metadata>");
        // urlPattern must hold one placeholder for the uuid, and "/metadata" is appended to the
        // formatted link.
        return new GetMetadataRequest("POST", String.format(urlPattern, uuid) + "/metadata", TYPE_METADATA, body.toString());
    }

    public TaskResponse addMetadata(GetMetadataRequest request) throws VcloudDirectorIoException {
        return sendForTask(request);
    }

    public ControlAccessRequest createAddVappControlAccessRequest(String vappUuid, Boolean isSharedToEveryone, String everyoneAccessLevel,
                                                                  Map<String, String> accessSettings) {
        // IsSharedToEveryone is always written, with null counting as false.
        StringBuilder body = new StringBuilder("<ControlAccessParams ").append(NAMESPACES).append(">")
                .append("<IsSharedToEveryone>").append(Boolean.TRUE.equals(isSharedToEveryone)).append("</IsSharedToEveryone>");
        // EveryoneAccessLevel is written only when sharing to everyone is true and a level is
        // given.
        if (Boolean.TRUE.equals(isSharedToEveryone) && everyoneAccessLevel != null) {
            body.append("<EveryoneAccessLevel>").append(VcloudXml.escape(everyoneAccessLevel)).append("</EveryoneAccessLevel>");
        }
        // Map keys are subject hrefs and values access levels; a null or empty map writes no
        // AccessSettings element.
        if (accessSettings != null && !accessSettings.isEmpty()) {
            body.append("<AccessSettings>");
            for (Map.Entry<String, String> setting : accessSettings.entrySet()) {
                body.append("<AccessSetting><Subject href=\"").append(VcloudXml.escape(setting.getKey())).append("\"/>")
                        .append("<AccessLevel>").append(VcloudXml.escape(setting.getValue())).append("</AccessLevel></AccessSetting>");
            }
            body.append("</AccessSettings>");
        }
        body.append("</ControlAccessParams>");
        return new ControlAccessRequest("POST", String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid) + "/action/controlAccess",
                TYPE_CONTROL_ACCESS, body.toString());
    }

    public void addVappControlAccess(ControlAccessRequest request) throws VcloudDirectorIoException {
        // The answer body is discarded, and server errors are thrown rather than wrapped as in
        // sendForTask.
        send(request);
    }

    public CreateStartupSectionRequest createVappStartupSectionRequest(String vappUuid, List<StartupItemParams> items) {
        StringBuilder body = new StringBuilder("<ovf:StartupSection ").append(NAMESPACES).append(">")
                .append("<ovf:Info>VApp startup section</ovf:Info>");
        for (StartupItemParams item : items) {
            // Each item always gets its id and every other attribute only when non-null, through
            // attribute(), e.g. order 1 with no delays writes only ovf:id and ovf:order="1".
            body.append("<ovf:Item ovf:id=\"").append(VcloudXml.escape(item.getId())).append('"')
                    .append(attribute("ovf:order", item.getOrder()))
                    .append(attribute("ovf:startAction", item.getStartAction()))
                    .append(attribute("ovf:startDelay", item.getStartDelay()))
                    .append(attribute("ovf:stopAction", item.getStopAction()))
                    .append(attribute("ovf:stopDelay", item.getStopDelay()))
                    .append("/>");
        }
        body.append("</ovf:StartupSection>");
        return new CreateStartupSectionRequest("PUT", String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid) + "/startupSection/",
                TYPE_STARTUP_SECTION, body.toString());
    }

    public TaskResponse addVappStartupSection(CreateStartupSectionRequest request) throws VcloudDirectorIoException {
        return sendForTask(request);
    }

    public UpdateNetworkConfigSectionRequest createVappUpdateNetworkConfigSectionRequest(String vappUuid, NetworkConfigSection section) {
        // The whole section, with any edits made on its wrappers, is serialized as the PUT body.
        return new UpdateNetworkConfigSectionRequest("PUT", String.format(VcloudDirectorConstants.DETAIL_VAPP_URL, vappUuid) + "/networkConfigSection/",
                TYPE_NETWORK_CONFIG_SECTION, VcloudXml.toString(section.getElement()));
    }

    public TaskResponse updateVappNetworkConfigSection(UpdateNetworkConfigSectionRequest request) throws VcloudDirectorIoException {
        return sendForTask(request);
    }

    // ---------------------------------------------------------------- waiting

    /**
     * Reads the task until it ends, the stop listener answers true or the time runs out.
     */
    public WaitForTaskResponse waitForTask(Task task, BooleanSupplier stopped) throws VcloudDirectorIoException {
        // The deadline is fixed when waiting starts, so the 4 h limit counts polling time, not the
        // time since the task began.
        long deadline = System.currentTimeMillis() + TASK_TIMEOUT_MILLIS;
        Task current = task;
        while (true) {
            // A task without href is never re-read, so only its given status, the stop listener or
            // the deadline ends the loop.
            if (current.getHref() != null) {
                current = readTask(getDocument(current.getHref()));
            }
            // The end state is checked before the stop listener, so a task that has just ended is
            // reported FINISHED even when a stop was asked.
            if (VcloudDirectorConstants.TASK_RESULT.isFinal(current.getStatus())) {
                return new WaitForTaskResponse(WaitForTaskResponse.STATE.FINISHED, current);
            }
            if (stopped != null && stopped.getAsBoolean()) {
                return new WaitForTaskResponse(WaitForTaskResponse.STATE.STOPPED, current);
            }
            if (System.currentTimeMillis() > deadline) {
                return new WaitForTaskResponse(WaitForTaskResponse.STATE.TIMED_OUT, current);
            }
            // Sleeps 5 s between reads; an interrupt ends the wait with an exception.
            sleep(TASK_POLL_MILLIS);
        }
    }

    /**
     * Waits until neither the vApp (when given) nor the virtual datacenter is busy with a task,
     * so a change is not refused as a busy entity.
     */
    public WaitForResourcesResponse waitForResourcesFree(String vappUuid, String vdcUuid, BooleanSupplier stopped) throws VcloudDirectorIoException {
        long deadline = System.currentTimeMillis() + RESOURCES_TIMEOUT_MILLIS;
        while (true) {
            boolean busy = false;
            // An unknown vApp uuid counts as not busy.
            if (vappUuid != null) {
                VAppRecord vapp = getVappByUuid(vappUuid);
                busy = vapp != null && Boolean.parseBoolean(vapp.getIsBusy());
            }
            if (!busy && vdcUuid != null) {
                Filter filter = new Filter().AddCondition(new Condition("id", VcloudDirectorConstants.FILTER_OPERATOR_MATCHES_CASE_SENSITIVE,
                        "urn:vcloud:vdc:" + vdcUuid, VcloudDirectorConstants.FILTER_CONDITION_AND));
                // The busy flag of the last matching vdc record is kept; no record leaves busy
                // false.
                for (Element vdc : query(VcloudDirectorConstants.QUERY_TYPE_ADMIN_VDC, filter)) {
                    busy = Boolean.parseBoolean(VcloudXml.attr(vdc, "isBusy"));
                }
            }
            // Free is checked first, so stop and timeout are reported only while something is
            // still busy.
            if (!busy) {
                return new WaitForResourcesResponse(WaitForResourcesResponse.STATE.SUCCEEDED);
            }
            if (stopped != null && stopped.getAsBoolean()) {
                return new WaitForResourcesResponse(WaitForResourcesResponse.STATE.STOPPED);
            }
            if (System.currentTimeMillis() > deadline) {
                return new WaitForResourcesResponse(WaitForResourcesResponse.STATE.TIMED_OUT);
            }
            sleep(RESOURCES_POLL_MILLIS);
        }
    }

    // ---------------------------------------------------------------- internals

    /**
     * All records of a query, page by page.
     */
    private List<Element> query(String type, Filter filter) throws VcloudDirectorIoException {
        List<Element> records = new ArrayList<>();
        int page = 1;
        while (true) {
            // Every page asks for records format with the fixed PAGE_SIZE; the filter is wrapped
            // in parentheses and URL-encoded before it is appended.
            StringBuilder url = new StringBuilder(VcloudDirectorConstants.QUERY_URL).append("?type=").append(type)
                    .append("&format=records&pageSize=").append(VcloudDirectorConstants.PAGE_SIZE).append("&page=").append(page);
            String filterText = filter == null ? null : filter.toQueryText();
            if (filterText != null) {
                url.append("&filter=").append(encode("(" + filterText + ")"));
            }
            Element result = getDocument(url.toString());
            for (org.w3c.dom.Node node = result.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Only element children whose local name ends in "Record" are kept, e.g.
                // AdminVAppRecord, which skips links and other children of the result.
                if (node instanceof Element && VcloudXml.localName(node).endsWith("Record")) {
                    records.add((Element) node);
                }
            }
            Long total = VcloudXml.toLong(VcloudXml.attr(result, "total"));
            // Paging stops once page × PAGE_SIZE reaches the total, e.g. with a page size of 25
            // and total 60: 25 and 50 are below 60, 75 is not, so three pages are read; a total
            // read as null ends after one page, and the long cast keeps the product from
            // overflowing int.
            if (total == null || (long) page * VcloudDirectorConstants.PAGE_SIZE >= total) {
                return records;
            }
            page++;
        }
    }

    private Element getDocument(String pathOrHref) throws VcloudDirectorIoException {
        // Every read is a GET through the connection, with the answer parsed and its root element
        // returned.
        return VcloudXml.parse(connection.get(pathOrHref)).getDocumentElement();
    }

    private String send(VcloudRequest request) throws VcloudDirectorIoException {
        // Any method other than PUT or DELETE, GET included, is sent as POST with the body.
        switch (request.getMethod()) {
            case "PUT":
                return connection.put(request.getHref(), request.getContentType(), request.getBody());
            case "DELETE":
                return connection.delete(request.getHref());
            default:
                return connection.post(request.getHref(), request.getContentType(), request.getBody());
        }
    }

    private TaskResponse sendForTask(VcloudRequest request) throws VcloudDirectorIoException {
        return sendForTask(request.getMethod(), request.getHref(), request.getContentType(), request.getBody());
    }

    /**
     * Sends a request that starts a task; an error the server gives is returned, not thrown.
     */
    private TaskResponse sendForTask(String method, String href, String contentType, String body) throws VcloudDirectorIoException {
        // Same method dispatch as send, but a thrown request error is caught and returned as an
        // error response.
        try {
            String answer;
            if ("PUT".equals(method)) {
                answer = connection.put(href, contentType, body);
            } else if ("DELETE".equals(method)) {
                answer = connection.delete(href);
            } else {
                answer = connection.post(href, contentType, body);
            }
            Element root = VcloudXml.parse(answer).getDocumentElement();
            // The Task is either the root of the answer or one found beneath it, e.g. inside a
            // returned vApp; an answer with none counts as finished at once.
            Element task = "Task".equals(VcloudXml.localName(root)) ? root : VcloudXml.descendant(root, "Task");
            return TaskResponse.success(task == null ? finishedTask() : readTask(task));
        } catch (VcloudDirectorIoException e) {
            return TaskResponse.error(toTaskError(e));
        }
    }

    private void deleteAndWait(String path) throws VcloudDirectorIoException {
        // The DELETE answer's root is read as the task and waited on with no stop listener, so
        // this can block for up to 4 h.
        Task task = readTask(VcloudXml.parse(connection.delete(path)).getDocumentElement());
        WaitForTaskResponse response = waitForTask(task, null);
        // Anything other than success, including a timeout that leaves a running status, is
        // thrown; without an error the major code is 500 and the message names the path and final
        // status.
        if (!VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey().equals(response.getTask().getStatus())) {
            TaskError error = response.getTask().getError();
            throw new VcloudDirectorIoException(error == null || error.getMajorErrorCode() == null ? 500 : error.getMajorErrorCode(),
                    error == null ? null : error.getMinorErrorCode(),
                    null, error == null ? "deletion of " + path + " ended as " + response.getTask().getStatus() : error.getMessage());
        }
    }

    /**
     * A change the server applied at once, without a task, counts as a finished task.
     */
    private static Task finishedTask() {
        Task task = new Task();
        // Status is set to the success key, so the response looks like a finished successful task;
        // having no href, waitForTask returns it at once.
        task.setStatus(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey());
        return task;
    }

    /**
     * All task values come from attributes except Progress, a child element parsed to Integer; an
     * Error child becomes a TaskError.
     */
    private static Task readTask(Element element) {
        Task task = new Task();
        task.setHref(VcloudXml.attr(element, "href"));
        task.setId(VcloudXml.attr(element, "id"));
        task.setName(VcloudXml.attr(element, "name"));
        task.setOperation(VcloudXml.attr(element, "operation"));
        task.setOperationName(VcloudXml.attr(element, "operationName"));
        task.setStatus(VcloudXml.attr(element, "status"));
        task.setStartTime(VcloudXml.attr(element, "startTime"));
        task.setEndTime(VcloudXml.attr(element, "endTime"));
        task.setProgress(VcloudXml.toInteger(VcloudXml.childText(element, "Progress")));
        Element error = VcloudXml.child(element, "Error");
        if (error != null) {
            task.setError(new TaskError(VcloudXml.attr(error, "message"), VcloudXml.toInteger(VcloudXml.attr(error, "majorErrorCode")),
                    VcloudXml.attr(error, "minorErrorCode")));
        }
        return task;
    }

    private static TaskError toTaskError(VcloudDirectorIoException e) {
        // Copies the thrown error's message and codes so the error can be returned instead of
        // thrown.
        return new TaskError(e.getMessage(), e.getMajorErrorCode(), e.getMinorErrorCode());
    }

    private static Metadata readMetadata(Element element) {
        Metadata metadata = new Metadata();
        for (Element entryElement : VcloudXml.children(element, "MetadataEntry")) {
            MetadataEntry entry = new MetadataEntry();
            entry.setKey(VcloudXml.childText(entryElement, "Key"));
            Element typed = VcloudXml.child(entryElement, "TypedValue");
            String type = VcloudXml.attr(typed, "type");
            // A prefixed type such as "xsi:MetadataStringValue" keeps only the part after the
            // first colon, here "MetadataStringValue".
            entry.setType(type != null && type.contains(":") ? type.substring(type.indexOf(':') + 1) : type);
            entry.setValue(VcloudXml.childText(typed, "Value"));
            Element domain = VcloudXml.child(entryElement, "Domain");
            if (domain != null) {
                entry.setDomainVisibility(VcloudXml.attr(domain, "visibility"));
                entry.setDomainValue(domain.getTextContent().trim());
            }
            metadata.getEntries().add(entry);
        }
        return metadata;
    }

    /**
     * The VMs of a vApp document with their specification, connections, settings and, for
     * administrators, where they run in vCenter.
     */
    private static Vms readVms(Element vapp) {
        Vms vms = new Vms();
        // Only direct Vm children of the vApp's Children element are read.
        for (Element vm : VcloudXml.children(VcloudXml.child(vapp, "Children"), "Vm")) {
            VmRecord record = new VmRecord();
            record.setId(VcloudXml.attr(vm, "id"));
            record.setHref(VcloudXml.attr(vm, "href"));
            record.setName(VcloudXml.attr(vm, "name"));
            record.setStatus(VcloudXml.attr(vm, "status"));
            String deployed = VcloudXml.attr(vm, "deployed");
            record.setDeployed(deployed == null ? null : Boolean.valueOf(deployed));
            record.setDescription(VcloudXml.childText(vm, "Description"));
            record.setvAppScopedLocalId(VcloudXml.childText(vm, "VAppScopedLocalId"));

            Element profile = VcloudXml.child(vm, "StorageProfile");
            if (profile != null) {
                record.setVmStorageProfile(reference(profile));
            }

            Element spec = VcloudXml.child(vm, "VmSpecSection");
            if (spec != null) {
                record.getVmSpecSection().setNumCpus(VcloudXml.childText(spec, "NumCpus"));
                // Memory is the Configured value under MemoryResourceMb.
                record.getVmSpecSection().setMemoryInMb(VcloudXml.childText(VcloudXml.child(spec, "MemoryResourceMb"), "Configured"));
                record.getVmSpecSection().setHardwareVersion(VcloudXml.childText(spec, "HardwareVersion"));
                record.getVmSpecSection().setOsType(VcloudXml.childText(spec, "OsType"));
                for (Element disk : VcloudXml.descendants(VcloudXml.child(spec, "DiskSection"), "DiskSettings")) {
                    VmDiskSettings settings = new VmDiskSettings();
                    settings.setDiskId(VcloudXml.childText(disk, "DiskId"));
                    settings.setSizeMb(VcloudXml.childText(disk, "SizeMb"));
                    settings.setBusType(VcloudXml.childText(disk, "AdapterType"));
                    settings.setBusNumber(VcloudXml.childText(disk, "BusNumber"));
                    settings.setUnitNumber(VcloudXml.childText(disk, "UnitNumber"));
                    Element diskProfile = VcloudXml.child(disk, "StorageProfile");
                    // A disk without its own StorageProfile takes the VM's profile reference,
                    // which is null when the VM has none; that is why the VM profile is read
                    // before the disks.
                    settings.setStorageProfile(diskProfile == null ? record.getVmStorageProfile() : reference(diskProfile));
                    record.getVmSpecSection().getVmDiskSettings().add(settings);
                }
            }

            Element connections = VcloudXml.child(vm, "NetworkConnectionSection");
            if (connections != null) {
                // The connection list is set only when the section exists, so
                // getVmNetworkConnections stays null otherwise; each entry wraps a live element.
                List<VmNetworkConnection> list = new ArrayList<>();
                for (Element connection : VcloudXml.children(connections, "NetworkConnection")) {
                    list.add(new VmNetworkConnection(connection));
                }
                record.setVmNetworkConnections(list);
            }

            Element hardware = VcloudXml.child(vm, "VirtualHardwareSection");
            // Virtual hardware Items are stored as text for getVmVirtualHardwareByIdAndType, e.g.
            // ResourceType "17" for a disk.
            for (Element item : VcloudXml.children(hardware, "Item")) {
                VmVirtualHardware hw = new VmVirtualHardware();
                hw.setInstanceId(VcloudXml.childText(item, "InstanceID"));
                hw.setResourceType(VcloudXml.childText(item, "ResourceType"));
                hw.setElementName(VcloudXml.childText(item, "ElementName"));
                hw.setHostResource(VcloudXml.childText(item, "HostResource"));
                record.getVmVirtualHardware().add(hw);
            }
            // ExtraConfig elements are collected from anywhere under the VM; with duplicate keys
            // getVmExtraConfigByKey finds the one added first.
            for (Element extra : VcloudXml.descendants(vm, "ExtraConfig")) {
                record.getVmExtraConfigs().add(new VmExtraConfig(VcloudXml.attr(extra, "key"), VcloudXml.attr(extra, "value")));
            }

            Element vimInfo = VcloudXml.descendant(vm, "VmVimInfo");
            // Each MoRef comes from the matching VimObjectRef child under VmVimInfo.
            record.setVmMoRef(VcloudXml.childText(VcloudXml.child(vimInfo, "VmVimObjectRef"), "MoRef"));
            record.setHostMoRef(VcloudXml.childText(VcloudXml.child(vimInfo, "HostVimObjectRef"), "MoRef"));
            record.setDatastoreMoRef(VcloudXml.childText(VcloudXml.child(vimInfo, "DatastoreVimObjectRef"), "MoRef"));
            // The document names one datastore per VM, so every disk is placed on it.
            for (VmDiskSettings disk : record.getVmSpecSection().getVmDiskSettings()) {
                record.getVmDiskDatastores().put(disk.getDiskId(), record.getDatastoreMoRef());
            }
            vms.getVmRecords().add(record);
        }
        return vms;
    }

    private static ReferenceType reference(Element element) {
        // Copies the four link attributes into one chained ReferenceType.
        return new ReferenceType()
                .setHref(VcloudXml.attr(element, "href"))
                .setId(VcloudXml.attr(element, "id"))
                .setName(VcloudXml.attr(element, "name"))
                .setType(VcloudXml.attr(element, "type"));
    }

    /**
     * Copies the attributes of a query record into the same-named text fields of the target.
     */
    private static <T> T bind(Element record, T target) {
        // Walks from the target's class up to, but not including, Object, so inherited String
        // fields are filled too.
        for (Class<?> type = target.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Only String fields are set, so lists and numeric fields are left to the callers,
                // e.g. VdcRecord's networks and storage profiles.
                if (field.getType() != String.class) {
                    continue;
                }
                // The attribute name must equal the field name, e.g. field isBusy takes attribute
                // isBusy; an attribute read as null leaves the field as it was.
                String value = VcloudXml.attr(record, field.getName());
                if (value != null) {
                    try {
                        // setAccessible lets the private fields be written.
                        field.setAccessible(true);
                        field.set(target, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return target;
    }

    /**
     * The uuid at the end of an API link or id, e.g. "4f3c..." for ".../api/vApp/vapp-4f3c..." or
     * "urn:vcloud:vdc:4f3c...".
     */
    private static String uuidOf(String hrefOrId) {
        // Trailing slashes are dropped and the text after the last '/' or ':' is taken; a leading
        // letters-dash-eight-hex prefix is then removed, e.g. "/api/vdc/vdc-1234abcd-aa/" gives
        // "vdc-1234abcd-aa" and then "1234abcd-aa", while "urn:vcloud:vdc:1234abcd-aa" gives
        // "1234abcd-aa" directly.
        String value = hrefOrId.replaceAll("/+$", "");
        int cut = Math.max(value.lastIndexOf('/'), value.lastIndexOf(':'));
        value = value.substring(cut + 1);
        // A value without that prefix, such as a bare uuid, is returned as it stands.
        return value.matches("^[a-zA-Z]+-[0-9a-fA-F]{8}-.*") ? value.substring(value.indexOf('-') + 1) : value;
    }

    private static int hardwareVersionNumber(String vmx) {
        // Keeps only the digits, e.g. "vmx-19" gives 19; when toInteger gives null the number is
        // 0, so such a version never beats one that parses.
        Integer number = VcloudXml.toInteger(vmx.replaceAll("[^0-9]", ""));
        return number == null ? 0 : number;
    }

    private static String attribute(String name, Object value) {
        // Builds an attribute with a leading space, or an empty string when the value is null,
        // e.g. ("ovf:order", 2) gives ovf:order="2".
        return value == null ? "" : " " + name + "=\"" + VcloudXml.escape(String.valueOf(value)) + "\"";
    }

    private static String encode(String value) {
        try {
            // Form encoding in UTF-8, e.g. a space becomes '+'; UTF-8 is always available in Java,
            // so the catch does not run in practice.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) throws VcloudDirectorIoException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before throwing, so code further up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new VcloudDirectorIoException("interrupted while waiting", e);
        }
    }
}
