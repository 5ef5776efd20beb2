/*
 * Static helpers for code that talks to VMware vSphere through vim25 managed objects. Connection
 * setup starts from persisted discovery entities: each one is reattached inside a GenericResolver
 * read, its optional proxy transporter is looked up, and the result becomes a
 * CloseableServiceInstance the caller must close. Most other helpers take a live ServiceInstance
 * or managed object and handle one concern each: building object references from ids, reading
 * licenses and hardware versions, mapping faults to conditions or retry decisions, polling VM
 * tools and power state, and formatting names and paths. The class keeps no mutable state; the
 * polling helpers block the calling thread with Thread.sleep.
 */
package com.company.product.hypervisors.vmware.util;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.shared.vmware.util.ServiceInstanceClosure;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.operations.InvalidItemDetected;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vim.proxy.ProxyTransporterHostInfo;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileAlreadyExists;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NoDiskSpace;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigOptionDescriptor;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EnvironmentBrowser;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * VMware specific utils
 *
 */
@SuppressWarnings("rawtypes")
public class VmwareUtils {

   /**
    * Poll interval in milliseconds shared by waitForTools and the guest shutdown loop in
    * powerOffProperly, and added to their waited counters after each sleep.
    */
   private static final long CHECK_STATE_WAIT = 5_000;
   /**
    * Upper bound in milliseconds (two minutes) that powerOffProperly waits for a guest shutdown
    * before it falls back to a hard power-off task.
    */
   private static final long GUEST_SHUTDOWN_TIMEOUT = 120_000;
   /**
    * Compared case-insensitively with the guest's tools running status string, so tools count as
    * up only when that status names guestToolsRunning.
    */
   private static final String GUEST_TOOLS_RUNNING_TOKEN = VirtualMachineToolsRunningStatus.guestToolsRunning.name();
   private static final String PERMISSION_DENIED = "permission denied";
   /**
    * Guest program exit code that detectReipError maps straight to the permission-denied message
    * key, whatever the output says.
    */
   private static final int PERMISSION_DENIED_ERROR_CODE = 13;
   private static final String RUN_AS_ADMINISTRATOR = "Run as administrator";
   /**
    * Defaults for waitForTools: wait up to five minutes for tools, then pause another two minutes
    * once they report running.
    */
   private static final long DEFAULT_WAIT_FOR_TOOLS_TIMEOUT = 5 * 60 * 1000;
   private static final long DEFAULT_WAIT_FOR_TOOLS_DELAY = 2 * 60 * 1000;
   private static final String DISCOVERY_TAGS_ERROR_STRING = "Error 503 Service Unavailable";
   /**
    * Message prefixes that isServiceUnavailableException matches with startsWith, so any longer
    * text that begins with one of them still counts.
    */
   private static final List<String> SERVICE_UNAVAILABLE_ERRORS = CollectionUtils.arl(
         "serviceContent can not be null.",
         "sessionManager can not be null."
   );
   private static final String CTK_ENABLED = "ctkEnabled";
   private static final String CTK_TRUE = "true";


   /**
    * The discovery item is read and the proxy looked up inside gr.readAndReturn after reattaching,
    * so lazy associations resolve within the resolver's read scope. The returned instance is
    * opened with the item's credentials and the caller owns it and must close it.
    */
   public static CloseableServiceInstance createServiceInstance(final GenericResolver gr, final DiscoveryItemAware<VmwareDiscoveryItem> instance) throws Exception
   {
      return gr.readAndReturn(new ExecuteAndReturnClosure() {

         @Override
         public <T> T execute() throws Exception {
            DiscoveryItemAware<VmwareDiscoveryItem> localInstance = gr.reattach(instance);
            VmwareDiscoveryItem di = localInstance.getDiscoveryItem();
            TransporterHost proxyTransporter = getProxyTransporter(gr, di);
            return (T) createServiceInstance(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), proxyTransporter);
         }
      });
   }


   /**
    * Same as the overload above, but the discovery item itself is reattached instead of an entity
    * that carries one.
    */
   public static CloseableServiceInstance createServiceInstance(final GenericResolver gr, final VmwareDiscoveryItem discoveryItem) throws Exception
   {
      return gr.readAndReturn(new ExecuteAndReturnClosure() {

         @Override
         public <T> T execute() throws Exception {
            VmwareDiscoveryItem di = gr.reattach(discoveryItem);
            TransporterHost proxyTransporter = getProxyTransporter(gr, di);
            return (T) createServiceInstance(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), proxyTransporter);
         }
      });
   }


   /**
    * Needs no resolver because VmwareHostInfo already holds credentials and proxy data; the proxy
    * is passed through as the host info stores it.
    */
   public static CloseableServiceInstance createServiceInstance(VmwareHostInfo hostInfo) throws IOException
   {
      return createServiceInstance(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword(), hostInfo.getProxyHostInfo());
   }


   /**
    * Caller supplies the proxy transporter directly, so no inventory lookup happens; pass null to
    * connect without a proxy.
    */
   public static CloseableServiceInstance createServiceInstance(VmwareDiscoveryItem di, TransporterHost proxyTransporter) throws IOException
   {
      return createServiceInstance(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), proxyTransporter);
   }


   /**
    * Only the ESX host is reattached; the proxy transporter argument is used as given and not
    * looked up from the host's discovery item.
    */
   public static CloseableServiceInstance createServiceInstance(final GenericResolver gr, final EsxHost esxHost, final TransporterHost proxyTransporter) throws Exception
   {
      return gr.readAndReturn(new ExecuteAndReturnClosure() {

         @Override
         public <T> T execute() throws Exception {
            EsxHost localEsxHost = gr.reattach(esxHost);
            return (T)createServiceInstance(localEsxHost.getDiscoveryItem(), proxyTransporter);
         }
      });
   }


   /**
    * Same pattern as the ESX host overload: the VM's discovery item supplies credentials and the
    * given proxy transporter is used unchanged.
    */
   public static CloseableServiceInstance createServiceInstance(final GenericResolver gr, final VirtualMachine vm, final TransporterHost proxyTransporter) throws Exception
   {
      return gr.readAndReturn(new ExecuteAndReturnClosure() {

         @Override
         public <T> T execute() throws Exception {
            VirtualMachine localVm = gr.reattach(vm);
            return (T)createServiceInstance(localVm.getDiscoveryItem(), proxyTransporter);
         }
      });
   }


   /**
    * Shared end point of every overload above. A null proxy means a direct connection; otherwise
    * the transporter is turned into ProxyTransporterHostInfo first.
    */
   private static CloseableServiceInstance createServiceInstance(String host, Integer port, String username, String password,
                                                        @N TransporterHost proxyTransporter) throws IOException
   {
      ProxyTransporterHostInfo proxyHostInfo = (proxyTransporter == null) ? null : toProxyTransporterHostInfo(proxyTransporter);
      return new CloseableServiceInstance(host, port, username, password, true, proxyHostInfo);
   }


   /**
    * Pairs the session's server connection with a reference built by mor; the vim25 class is fully
    * qualified because VirtualMachine here is the discovery model type.
    */
   public static com.vmware.vim25.mo.VirtualMachine createVm(String morId, ServiceInstance si)
   {
      return new com.vmware.vim25.mo.VirtualMachine(si.getServerConnection(), mor(morId, "VirtualMachine"));
   }


   /**
    * Dummy method accepting required morId and ServiceInstance
    * for further operation with VM Snapshot
    */
   public static VirtualMachineSnapshot createVmSnapshot(String morId, ServiceInstance si)
   {
      return new VirtualMachineSnapshot(si.getServerConnection(), VmwareUtils.mor(morId, "VirtualMachineSnapshot"));
   }

   /**
    * Dummy method accepting required morId and ServiceInstance
    * for further operation with Datacenter
    *
    * @return constructed DC
    */
   public static Datacenter createDc(String morId, ServiceInstance si)
   {
      return new Datacenter(si.getServerConnection(), VmwareUtils.mor(morId, "Datacenter"));
   }


   /**
    * Like the other create helpers, the morId must name an object of the hardcoded type, since mor
    * sets that type with no check against the server.
    */
   public static HostSystem createHostSystem(String morId, ServiceInstance si)
   {
      return new HostSystem(si.getServerConnection(), VmwareUtils.mor(morId, "HostSystem"));
   }


   public static Folder createFolder(String morId, ServiceInstance si)
   {
      return new Folder(si.getServerConnection(), VmwareUtils.mor(morId, "Folder"));
   }


   public static ClusterComputeResource createCluster(String morId, ServiceInstance si)
   {
      return new ClusterComputeResource(si.getServerConnection(), VmwareUtils.mor(morId, "ClusterComputeResource"));
   }


   public static ResourcePool createResourcePool(String morId, ServiceInstance si)
   {
      return new ResourcePool(si.getServerConnection(), VmwareUtils.mor(morId, "ResourcePool"));
   }


   public static Datastore createDs(String morId, ServiceInstance si)
   {
      return new Datastore(si.getServerConnection(), VmwareUtils.mor(morId, "Datastore"));
   }


   public static StoragePod createDsc(String morId, ServiceInstance si)
   {
      return new StoragePod(si.getServerConnection(), VmwareUtils.mor(morId, "StoragePod"));
   }


   public static Network createNet(String morId, ServiceInstance si)
   {
      return new Network(si.getServerConnection(), VmwareUtils.mor(morId, "Network"));
   }


   /**
    * The session is opened for the closure only and closed by try-with-resources even if the
    * closure throws, so the closure must not keep the instance.
    */
   public static void runOn(VmwareHostInfo hostInfo, ServiceInstanceClosure closure) throws Exception
   {
      try (CloseableServiceInstance si = createServiceInstance(hostInfo)) {
         closure.run(si);
      }
   }


   /**
    * Builds a bare reference from an id and a type name, for example id "vm-42" with type
    * "VirtualMachine"; nothing is sent to the server.
    */
   public static ManagedObjectReference mor(String morId, String type)
   {
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setVal(morId);
      mor.setType(type);
      return mor;
   }


   /**
    * Returns an empty string both when the task has no error and when reading its info throws (the
    * stack trace is printed), so callers cannot tell those cases apart.
    */
   public static String getTaskFailureReason(Task task)
   {
      try {
         TaskInfo ti = task.getTaskInfo();

         if (ti.getError() == null) {
            return "";
         } else {
            return ti.getError().getLocalizedMessage();
         }
      } catch (Throwable t) {
         t.printStackTrace();
         return "";
      }
   }


   /**
    * Scans every config option descriptor the browser offers and keeps the largest number
    * extractHwVersion finds; keys with no parsable number are skipped, and 0 is returned when none
    * parse.
    */
   public static Long getMaxVmHardwareVersion(EnvironmentBrowser environmentBrowser) throws RemoteException
   {
      Long hwVersion = 0L;
      final VirtualMachineConfigOptionDescriptor [] possibleVmConfigurations = environmentBrowser.queryConfigOptionDescriptor();
      for (final VirtualMachineConfigOptionDescriptor cfg : possibleVmConfigurations) {
         Long version = extractHwVersion(cfg.getKey());
         if (version != null && version > hwVersion) {
            hwVersion = version;
         }
      }
      return hwVersion;
   }


   /**
    * Takes the text after the first dash as a long, for example "abc-13" gives 13. A leading dash
    * (index 0), no dash, a null or empty string, or a non-numeric suffix all give null.
    */
   public static Long extractHwVersion(String version)
   {
      if (version != null && !version.isEmpty()) {
         // Extract version
         int start = version.indexOf("-");
         if (start > 0) {
            try {
               return Long.valueOf(version.substring(start + 1));
            } catch (Throwable t) {
               t.printStackTrace();
               return null;
            }
         }
      }
      return null;
   }


   /**
    * True when either string compares above its 9.x baseline in VersionComparator, with the extra
    * arguments 2 and 3 passed as shown; either one alone is enough.
    */
   public static boolean isHigherSupportedVersion(String version, String apiVersion)
   {
      return VersionComparator.compare(version, "9.0.0", 2) > 0 ||
             VersionComparator.compare(apiVersion, "9.0.0.0", 3) > 0;
   }


   /**
    * An empty or null compatibility version always yields false; otherwise the two versions must
    * compare equal under VersionComparator with argument 2.
    */
   public static boolean isCompatibilitySupportedVersion(String version, String compatibilityVersion)
   {
      if (StringUtils.isEmpty(compatibilityVersion)) {
         return false;
      }

      return VersionComparator.compare(version, compatibilityVersion, 2) == 0 ;

   }


   public static String getCompatibilitySupportedVersion(boolean inVcMode, boolean isFreeEsxi)
   {
      return (!inVcMode) && isFreeEsxi ? "9.0" : "9.0";
   }


   /**
    * Tries the host config's network first and falls back to the host network system. Exceptions
    * from either step are swallowed, so null means both steps failed or gave nothing.
    */
   public static HostNetworkInfo getHostNetworkInfo(HostSystem hs)
   {
      HostNetworkInfo hostNetworkInfo = null;
      try {
         HostConfigInfo config = hs.getConfig();
         if (config != null) {
            hostNetworkInfo = hs.getConfig().getNetwork();
         }
      } catch (Exception ignore) {
         // first way is failed, try next
      }

      if (hostNetworkInfo == null) {
         try {
            if (hs.getHostNetworkSystem() != null) {
               hostNetworkInfo = hs.getHostNetworkSystem().getNetworkInfo();
            }
         } catch (Exception ignore) {
            // both ways are failed, exit gracefully
         }
      }

      return hostNetworkInfo;
   }


   /**
    * Collects edition keys only of licenses whose used count is above zero; duplicates collapse in
    * the set, and a null license array gives an empty set.
    */
   public static Set<String> getLicenseEditions(ServiceInstance si)
   {
      LicenseManagerLicenseInfo[] licenses = si.getLicenseManager().getLicenses();
      Set<String> licenseEditions = new HashSet<String>(1);
      if (licenses != null) {
         for (LicenseManagerLicenseInfo lic : licenses) {
            boolean licenseActuallyUsed = (lic.getUsed() != null && lic.getUsed() > 0);
            if (licenseActuallyUsed) {
               licenseEditions.add(lic.getEditionKey());
            }
         }
      }

      return licenseEditions;
   }


   public static boolean hasEsxFreeLicense(ServiceInstance si)
   {
      return hasEsxFreeLicense(si.getLicenseManager());
   }


   /**
    * Goes through the connection's service instance so every overload ends in the LicenseManager
    * check below.
    */
   public static boolean hasEsxFreeLicense(ServerConnection sc)
   {
      return hasEsxFreeLicense(sc.getServiceInstance());
   }

   /**
    * Returns true on the first license that is both in use (used above zero) and free by edition
    * key; a null license list gives false.
    */
   public static boolean hasEsxFreeLicense(LicenseManager licenseManager)
   {

      LicenseManagerLicenseInfo[] hostLicenses = licenseManager.getLicenses();
      if (hostLicenses != null) {
         for (LicenseManagerLicenseInfo lic : hostLicenses) {
            boolean licenseActuallyUsed = (lic.getUsed() != null && lic.getUsed() > 0);
            if ( licenseActuallyUsed && isFreeLicense(lic) ) {
               return true;
            }
         }
      }

      return false;
   }



   public static boolean isFreeLicense(LicenseManagerLicenseInfo lic)
   {
      return isFreeLicense(lic.getEditionKey());
   }


   /**
    * Matching is done on upper-cased text, so key case does not matter. For example "esxBasic" is
    * free, "esxBasic2..." is not, and any key starting with "esx.hypervisor" is free.
    */
   public static boolean isFreeLicense(String text)
   {
      if (text == null) {
         return false;
      }
      String edition = text.toUpperCase();
      // pre-6.x free editions start with esxBasic (esxBasic2 is not free)
      // 6.x free editions start with esx.hypervisor
      boolean isPre6Free = edition.startsWith("esxBasic".toUpperCase()) && !edition.startsWith("esxBasic2".toUpperCase());
      boolean is6Free = edition.startsWith("esx.hypervisor".toUpperCase());

      return  isPre6Free || is6Free ;
   }


   /**
    * Unlike the LicenseManager overload there is no in-use check here; the list is assumed to hold
    * only used editions, as getLicenseEditions returns. A null list throws.
    */
   public static boolean hasEsxFreeLicense(List<String> licenseEditions)
   {
      for (String text:licenseEditions) {
         if (isFreeLicense(text)) {
            return true;
         }
      }
      return false;
   }


   /**
    * Checks if the given VM is CBT enabled, either through the config
    * or through extraConfig with 'ctkEnabled' option.
    *
    * @param vm VM from service instance
    * @return true if vm is CBT enabled. False otherwise
   */
   public static boolean isCbtEnabled(com.vmware.vim25.mo.VirtualMachine vm) {
      // Stays false when the VM has no config. The extra-config scan runs only when
      // changeTrackingEnabled is not TRUE, and String.valueOf lets a non-string option value still
      // match "true".
      boolean enabled = false;
      if (vm.getConfig() != null) {
         enabled = Boolean.TRUE.equals(vm.getConfig().changeTrackingEnabled);
         if (!enabled) {
            OptionValue[] extraConfig = vm.getConfig().getExtraConfig();
            if (extraConfig != null) {
               for (OptionValue ov : extraConfig) {
                  if (ov != null && CTK_ENABLED.equalsIgnoreCase(ov.getKey()) &&
                      CTK_TRUE.equalsIgnoreCase(String.valueOf(ov.getValue()))) {
                     enabled = true;
                     break;
                  }
               }
            }
         }
      }
      return enabled;
   }


   /**
    * A host counts as managed when its summary reports a non-empty management server IP; a null
    * summary would throw here.
    */
   public static boolean isManagedEsx(HostSystem host)
   {
      String mgmtIp = host.getSummary().getManagementServerIp();
      return (mgmtIp != null) && !mgmtIp.isEmpty();
   }


   /**
    * InvalidLogin is enough on its own. Otherwise the throwable itself, or only its direct cause,
    * must be a SystemError whose reason equals "Authorize exception" ignoring case.
    */
   public static boolean isNotAuthorizedException(Throwable t) {

      if (t instanceof InvalidLogin) {
         return true;
      }

      Throwable target = t instanceof SystemError ?
            t :
            (t.getCause() instanceof SystemError ? t.getCause() : null);
      return target != null &&
             "Authorize exception".compareToIgnoreCase(((SystemError) target).getReason()) == 0;
   }

   /**
    * Removes the specified file from data store
    * e.g.datastore, filePath '[NFS54_STAT2] compfixer/compfixer.vmdk'
    *
    * @param dc DC object
    * @throws InterruptedException
    * @throws RemoteException
    */
   public static void removeFromDatastore(Datacenter dc,  String datastoreName, String filePath) throws RemoteException, InterruptedException
   {
      ServiceInstance serviceInstance =  dc.getServerConnection().getServiceInstance();
      FileManager fm = serviceInstance.getFileManager();
      // The datastore name is wrapped in brackets and filePath is appended with no separator, for
      // example "ds1" and "vm/a.vmdk" give "[ds1]vm/a.vmdk".
      String deletePath  = "[" + datastoreName + "]" + filePath;
      Task deleteTask = fm.deleteDatastoreFile_Task(deletePath, dc);
      // Blocks until the delete task finishes.
      deleteTask.waitForTask();

   }


   /**
    * Resolves CONDITION from given {@link ManagedEntity}
    *
    * @param managedEntity - given Managed Entity
    * @return {@link Hierarchical.CONDITION} of given {@link ManagedEntity}
    */
   public static Hierarchical.CONDITION resolveCondition(ManagedEntity managedEntity)
   {
      // Reading the name acts as a liveness probe: if it succeeds the entity is NORMAL, and any
      // failure is classified by the Throwable overload.
      Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

      try {
         managedEntity.getName();
      } catch (Throwable t) {
         condition = resolveCondition(t);
      }

      return condition;
   }


   /**
    * Resolves CONDITION from given {@link Throwable}
    *
    * @param throwable - given throwable
    * @return {@link Hierarchical.CONDITION} of given {@link Throwable}'s entity
    */
   public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
      // NOT_FOUND when the root cause or the top-level throwable is or mentions
      // ManagedObjectNotFound, or the top-level throwable is or mentions InvalidItemDetected;
      // every other failure is INACCESSIBLE.
      Throwable cause = Utils.getRootCause(throwable);
      Hierarchical.CONDITION condition;
      if (
            (cause instanceof ManagedObjectNotFound ||
             (cause.getMessage() != null && cause.getMessage().contains("ManagedObjectNotFound"))) ||
            (throwable instanceof InvalidItemDetected ||
             (throwable.getMessage() != null && throwable.getMessage().contains(InvalidItemDetected.class.getSimpleName()))) ||
            (throwable instanceof ManagedObjectNotFound ||
             (throwable.getMessage() != null && throwable.getMessage().contains("ManagedObjectNotFound")))
         ) {

         condition = Hierarchical.CONDITION.NOT_FOUND;
      } else {
         condition = Hierarchical.CONDITION.INACCESSIBLE;
      }

      return condition;
   }


   /**
    * Both null - true.
    * One null, other not null - false.
    * Type and value equality check - false different by type, true equals by type and by value.
    *
    * @param mor1 `ManagedObjectReference` to compare.
    * @param mor2 `ManagedObjectReference` to compare.
    *
    * @return comparison result.
    */
   public static boolean areEqual(ManagedObjectReference mor1, ManagedObjectReference mor2)
   {
      // Compares type and value with Objects.equals, so two references whose types are both null
      // and whose values match also count as equal.
      return (mor1 == null && mor2 == null) ||
             (mor1 != null && mor2 != null && Objects.equals(mor1.getType(), mor2.getType()) && Objects.equals(mor1.getVal(), mor2.getVal()));
   }




   /**
    * Wraps given {@link VirtualMachine} type entity
    * into {@link VmwareVmInfo} model instance.
    *
    * @param gr - DAO
    * @param vm - entity to wrap in {@link VmwareVmInfo} model instance.
    * @return {@link VmwareVmInfo} model
    * @throws Exception if any
    */
   public static VmwareVmInfo toVmInfo(GenericResolver gr, VirtualMachine vm) throws Exception
   {
      // One-element array so the lambda given to gr.read can hand its result out; the reattach and
      // discovery item access must happen inside the read.
      VmwareVmInfo[] result = new VmwareVmInfo[1];

      gr.read(() -> {
         VirtualMachine localVm = gr.reattach(vm);
         // The nested call opens its own gr.read inside this one.
         VmwareHostInfo hostInfo = toHostInfo(gr, localVm.getDiscoveryItem());
         result[0] = new VmwareVmInfo().setMorId(localVm.getMorId()).setHostInfo(hostInfo);
      });

      return result[0];
   }


   /**
    * Wraps given {@link VmwareDiscoveryItem} type entity
    * into {@link VmwareHostInfo} model instance.
    *
    * @param gr - DAO
    * @param di - entity to wrap in {@link VmwareHostInfo} model instance.
    * @return {@link VmwareHostInfo} model
    * @throws Exception if any
    */
   public static VmwareHostInfo toHostInfo(GenericResolver gr, VmwareDiscoveryItem di) throws Exception {
      // Reattaches inside the read so the proxy lookup and license editions come from a live
      // entity; the result is carried out through the array holder.
      VmwareHostInfo[] result = new VmwareHostInfo[1];

      gr.read(() -> {
         VmwareDiscoveryItem localDi = gr.reattach(di);
         result[0] = toHostInfo(localDi, getProxyTransporter(gr, localDi));
      });

      return result[0];
   }


   /**
    * Same as the overload above, with the discovery item reached through the reattached owning
    * entity.
    */
   public static VmwareHostInfo toHostInfo(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> instance) throws Exception {
      VmwareHostInfo[] result = new VmwareHostInfo[1];

      gr.read(() -> {
         VmwareDiscoveryItem localDi = gr.reattach(instance).getDiscoveryItem();
         result[0] = toHostInfo(localDi, getProxyTransporter(gr, localDi));
      });

      return result[0];
   }


   /**
    * Free-ESX status comes from the stored license editions, not from a live server query; a null
    * proxy is stored as given.
    */
   private static VmwareHostInfo toHostInfo(VmwareDiscoveryItem di, @N TransporterHost proxyTransporter)
   {
      return new VmwareHostInfo()
         .setHost(di.getHost())
         .setPort(di.getPort())
         .setUsername(di.getUsername())
         .setPassword(di.getPassword())
         .setFreeEsx(hasEsxFreeLicense(di.getLicenseEditions()))
         .setProxyHostInfo(proxyTransporter);
   }


   /**
    * Pulls address, port, key, fingerprint and uuid from the transporter's runtime info; a
    * transporter without runtime info throws here.
    */
   private static ProxyTransporterHostInfo toProxyTransporterHostInfo(TransporterHost transporterHost)
   {
      return new ProxyTransporterHostInfo(transporterHost.getHostBaseOnActiveDirectConnect(),
                                          transporterHost.getPort(),
                                          transporterHost.getRuntimeInfo().getKeyInBytes(),
                                          transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                                          transporterHost.getRuntimeInfo().getUuid(),
                                          transporterHost.isActiveDirectConnect());
   }


   /**
    * Wraps the lookup in gr.read so the reattached entity's discovery item can be reached; returns
    * null when no proxy is configured.
    */
   public static TransporterHost getProxyTransporter(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> instance) throws Exception
   {
      TransporterHost[] result = new TransporterHost[1];
      gr.read(() -> {
         VmwareDiscoveryItem di = gr.reattach(instance).getDiscoveryItem();
         result[0] = getProxyTransporter(gr, di);
      });

      return result[0];
   }


   public static TransporterHost getProxyTransporter(GenericResolver gr, VmwareDiscoveryItem di)
   {
      // A null proxy vid means a direct connection and gives null without an inventory call;
      // otherwise the inventory entry is cast to TransporterHost.
      return di.getProxyTransporterVid() == null ? null : (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
   }


   /**
    * Reads the vid straight from the given instance with no reattach, so it needs an entity whose
    * discovery item can already be reached.
    */
   public static String getProxyTransporterVid(DiscoveryItemAware<VmwareDiscoveryItem> instance)
   {
      return instance.getDiscoveryItem().getProxyTransporterVid();
   }


   public static boolean hasProxyTransporter(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> instance) throws Exception
   {
      return getProxyTransporter(gr, instance) != null;
   }

   public static boolean hasProxyTransporter(GenericResolver gr, VmwareDiscoveryItem di) throws Exception
   {
      return getProxyTransporter(gr, di) != null;
   }

   /**
    * Falls back to the localized "common.na" text when the key is null, not in the map, or the
    * controller has no device info.
    */
   public static String detectControllerName(Integer controllerKey, Map<Integer, VirtualController> controllers) {
      String controllerName = null;
      if (controllerKey != null) {
         VirtualController controller = controllers.get(controllerKey);
         if (controller != null && controller.getDeviceInfo() != null) {
            controllerName = controller.getDeviceInfo().getLabel();
         }
      }
      if (controllerName == null) {
         controllerName = Lang.get("common.na");
      }
      return controllerName;
   }


   /**
    * Removes dashes and spaces, then regroups only 32-character results as 8-4-4-4-12. For example
    * "00112233 44556677 8899aabb ccddeeff" becomes "00112233-4455-6677-8899-aabbccddeeff"; other
    * lengths are returned stripped but ungrouped, and null stays null.
    */
   public static String getPrettyBiosUuid(String biosUuid)
   {
      String prettyBiosUuid = null;
      if (biosUuid != null){
         prettyBiosUuid = biosUuid.replace("-", "").replace(" ", "");
         if (prettyBiosUuid.length() == 32) {
            prettyBiosUuid = prettyBiosUuid.substring(0, 8) + "-" + prettyBiosUuid.substring(8, 12) + "-" +
                  prettyBiosUuid.substring(12, 16) + "-" + prettyBiosUuid.substring(16, 20) + "-" +
                  prettyBiosUuid.substring(20);
         }
      }
      return prettyBiosUuid;
   }

   /**
    * A null tools status gives false because the comparison starts from the constant.
    */
   public static boolean areToolsRunning(com.vmware.vim25.mo.VirtualMachine vmwareVm)
   {
      return GUEST_TOOLS_RUNNING_TOKEN.equalsIgnoreCase(vmwareVm.getGuest().getToolsRunningStatus());
   }

   /**
    * Uses the five-minute timeout and the two-minute settle delay.
    */
   public static WaitForToolsResponse waitForTools(final ProgressListener pl, com.vmware.vim25.mo.VirtualMachine vmwareVm) throws Exception {
      return waitForTools(pl, vmwareVm, DEFAULT_WAIT_FOR_TOOLS_TIMEOUT, DEFAULT_WAIT_FOR_TOOLS_DELAY);
   }

   /**
    * Polls every CHECK_STATE_WAIT ms until the timeout and reports progress on a 0–100 scale, or
    * 0–10000 when the listener asks for high precision. Results: STOPPED if the listener is
    * stopped, RUNNING after the extra delay once tools are up, and at the end TIMEOUT if tools
    * came up after the last poll or NOT_RUNNING otherwise.
    */
   public static WaitForToolsResponse waitForTools(final ProgressListener pl, final com.vmware.vim25.mo.VirtualMachine vmwareVm,
                                                   long timeout, long delay) throws Exception {
      long waited = 0;
      int reportedProgress = 0;
      while (waited < timeout) {
         if (pl.isStopped()) {
            return new WaitForToolsResponse(WaitForToolsResponse.RESULT.STOPPED);
         } else {
            // Report progress (min step is 0.01% and maximum is 100%)
            int progress = (int) ((pl.isHighPrecision() ? 10_000 : 100) * ((float)waited / timeout));
            if (progress > reportedProgress) {
               pl.report(progress);
               reportedProgress = progress;
            }

            if (areToolsRunning(vmwareVm)) {
               // give the guest the extra delay after tools came up
               Thread.sleep(delay);
               return new WaitForToolsResponse(WaitForToolsResponse.RESULT.RUNNING);
            } else {
               Thread.sleep(CHECK_STATE_WAIT);
               waited += CHECK_STATE_WAIT;
            }
         }
      }

      if(areToolsRunning(vmwareVm)) {
         return new WaitForToolsResponse(WaitForToolsResponse.RESULT.TIMEOUT);
      }
      return new WaitForToolsResponse(WaitForToolsResponse.RESULT.NOT_RUNNING);
   }

   /**
    * Tries a graceful guest shutdown first when tools run and the VM is on, polling up to
    * GUEST_SHUTDOWN_TIMEOUT. If the guest did not reach poweredOff in that time, or tools were
    * missing, a hard power-off task runs. Returns null on success or the task's failure reason.
    */
   public static String powerOffProperly(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws RemoteException, InterruptedException {
      boolean guestWasShutDown = false;
      String errorMessage = null;

      if (areToolsRunning(vmwareVm) && VirtualMachinePowerState.poweredOn.equals(vmwareVm.getRuntime().getPowerState())) {
         boolean toolsUnavailable = false;
         try {
            vmwareVm.shutdownGuest();
         } catch (ToolsUnavailable | SystemError e) {
            // Both ToolsUnavailable and SystemError from shutdownGuest skip the wait loop and lead
            // straight to the hard power-off below.
            toolsUnavailable = true;
         }

         if (!toolsUnavailable) {
            // After shutdownGuest - waiting for shutdown
            long waited = 0;
            while (waited < GUEST_SHUTDOWN_TIMEOUT) {
               if (VirtualMachinePowerState.poweredOff.equals(vmwareVm.getRuntime().getPowerState())) {
                  guestWasShutDown = true;
                  break;
               } else {
                  Thread.sleep(CHECK_STATE_WAIT);
                  waited += CHECK_STATE_WAIT;
               }
            }
         }

      }

      // If the guest was not shut down, falling back to normal powerOffVM_Task
      if (!guestWasShutDown) {
         Task powerOffTask = vmwareVm.powerOffVM_Task();
         // Compared ignoring case with "success"; any other state makes getTaskFailureReason
         // supply the message, which can be empty.
         String result = powerOffTask.waitForTask();
         if (!"success".equalsIgnoreCase(result)) {
            errorMessage = VmwareUtils.getTaskFailureReason(powerOffTask);
         }
      }

      return errorMessage;
   }

   /**
    * Starts a shutdown or power-off without waiting for it to finish. Only ToolsUnavailable
    * triggers the power-off fallback; other faults from shutdownGuest reach the caller.
    */
   public static void initiatePowerOff(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws RemoteException {
      if (areToolsRunning(vmwareVm) && VirtualMachinePowerState.poweredOn.equals(vmwareVm.getRuntime().getPowerState())) {
         try {
            vmwareVm.shutdownGuest();
         } catch (ToolsUnavailable ignore) {
            // Did not initiate shutdown, falling back to more agressive option
            vmwareVm.powerOffVM_Task();
         }
      } else {
         vmwareVm.powerOffVM_Task();
      }
   }


   public static boolean isWindowsPlatform(String guestId)
   {
      // Case-insensitive prefix test on the guest id; null gives false.
      return guestId != null && guestId.toLowerCase().startsWith("win");
   }


   /**
    * Reverse lookup in MAX_HW_VERSION: returns the first key whose mapped hardware version equals
    * the argument, else the number itself as text.
    */
   public static String getVmwareVersionString(Long version)
   {
      for (String candidateVersion : VmwareConstants.MAX_HW_VERSION.keySet()) {
         Long targetHwVersion = VmwareConstants.MAX_HW_VERSION.get(candidateVersion);
         if (targetHwVersion.equals(version)) {
            return candidateVersion;
         }
      }

      return version.toString();
   }


   /**
    * The config's file path wins; the summary's path is read only when that one is null.
    */
   public static String getVmPath(com.vmware.vim25.mo.VirtualMachine vmwareVirtualMachine)
   {
      VirtualMachineConfigInfo vmConfig = vmwareVirtualMachine.getConfig();
      String vmPathName = vmConfig.getFiles().getVmPathName();
      if (vmPathName == null) {
         vmPathName = vmwareVirtualMachine.getSummary().getConfig().getVmPathName();
      }
      return vmPathName;
   }


   public static boolean isNoDiskSpaceError(Throwable t) {
      return t instanceof NoDiskSpace;
   }


   public static boolean isAlreadyExistsError(Throwable t) {
      return t instanceof AlreadyExists ||
             t instanceof FileAlreadyExists ||
             t instanceof DuplicateName;
   }

   /**
    * Plain substring test on the message; null gives false.
    */
   public static boolean isCannotConnectToHostError(String errorMessage) {
      return errorMessage != null && errorMessage.contains("Unable to access file");
   }

   /**
    * Null and any state other than off, on or suspended map to UNKNOWN.
    */
   public static VmSummaryProvider.POWER_STATE convertPowerState(@N VirtualMachinePowerState vmwarePowerState)
   {
      VmSummaryProvider.POWER_STATE powerState;
      if (vmwarePowerState == null) {
         powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
      } else {
         switch (vmwarePowerState) {
            case poweredOff:
               powerState = VmSummaryProvider.POWER_STATE.OFF;
               break;
            case poweredOn:
               powerState = VmSummaryProvider.POWER_STATE.ON;
               break;
            case suspended:
               powerState = VmSummaryProvider.POWER_STATE.SUSPENDED;
               break;
            default:
               powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
               break;
         }
      }
      return powerState;
   }

   /**
    * Exit code 0 is still checked for permission-denied or run-as-administrator text in the
    * output, in that order. Exit code 13 always means permission denied, and any other code
    * returns null.
    */
   public static String detectReipError(GuestProgramExecutionResponse response)
   {
      String errorMessage = null;
      switch( response.getExitCode() ) {
         case 0:
            if(response.getOutput().contains(PERMISSION_DENIED)) {
               errorMessage = "vmware.services.jobrunner.job.action.reip.failed.permission.denied";
            } else if(response.getOutput().contains(RUN_AS_ADMINISTRATOR)) {
               errorMessage = "vmware.services.jobrunner.job.action.reip.failed.run.as.administrator";
            }
            break;
         case PERMISSION_DENIED_ERROR_CODE:
            errorMessage = "vmware.services.jobrunner.job.action.reip.failed.permission.denied";
            break;
      }

      return errorMessage;
   }


   /**
    * Looks only at the root cause: retry on ServiceUnavailable or a message containing the 503
    * text.
    */
   public static boolean shouldRetryTagDiscovery(Throwable ex)
   {
      Throwable rootCause = Utils.getRootCause(ex);
      return rootCause instanceof ServiceUnavailable
             || (rootCause.getMessage() != null && rootCause.getMessage().contains(DISCOVERY_TAGS_ERROR_STRING));
   }


   /**
    * Empty or null messages never match; otherwise the message must begin with one of the listed
    * texts.
    */
   public static boolean isServiceUnavailableException(Throwable t) {
      String errorMessage = t.getMessage();
      if (StringUtils.isEmpty(errorMessage)) {
         return false;
      }
      for (String error : SERVICE_UNAVAILABLE_ERRORS) {
         if (errorMessage.startsWith(error)) {
            return true;
         }
      }

      return false;
   }


   /**
    * Both parts must hold: the filter name contains one of the two substrings, and the operation
    * is install, upgrade or uninstall, compared case-sensitively.
    */
   public static boolean validateIoFilterDaemon(String ioFilterName, String ioFilterOperationType)
   {
      if (ioFilterName.contains("nakfilter")
          || ioFilterName.contains("nbrfilter")) {

         if ("install".equals(ioFilterOperationType)
             || "upgrade".equals(ioFilterOperationType)
             || "uninstall".equals(ioFilterOperationType)) {

            return true;
         }
      }

      return false;
   }


   public static TransporterHost getProxyTransporterFromVm(GenericResolver gr, VirtualMachine vm) throws Exception
   {
      TransporterHost proxyTransporter = null;

      // The VM's host and that host's discovery item are reattached inside the read; the proxy
      // lookup then runs outside it with the returned item.
      VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T> T execute() {
            EsxHost localHost = gr.reattach(vm.getHost());
            return (T) gr.reattach(localHost.getDiscoveryItem());
         }
      } );

      if( Objects.nonNull( di )){
         proxyTransporter = getProxyTransporter( gr, di );
      }

      return proxyTransporter;
   }


   /**
    * A deployment with no VM gives null rather than an error.
    */
   public static TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr,
                                                                       VmwareDeploymentInfo vmwareDeploymentInfo) throws Exception
   {
      TransporterHost proxyTransporter = null;
      VirtualMachine vm = vmwareDeploymentInfo.getVm();
      if( Objects.nonNull( vm )) {
         proxyTransporter = VmwareUtils.getProxyTransporterFromVm( gr, vm );
      }

      return proxyTransporter;
   }


   /**
    * Null when the discovery item has no proxy transporter; otherwise the transporter's own
    * conversion is used.
    */
   public static TransporterHostProxyInfo getTransporterHostProxyInfoByDi(GenericResolver gr, VmwareDiscoveryItem di)
   {
      TransporterHost proxyTransporter = getProxyTransporter( gr, di );
      return Objects.isNull( proxyTransporter ) ? null : proxyTransporter.toTransporterHostProxyInfo();
   }


   /**
    * Walks up the parent chain through getFolder and reverses the list so the outermost folder
    * comes first. For example C inside B inside A gives [A, B, C], and a null folder gives an
    * empty list.
    */
   public static List<String> getFolderNames( com.company.product.hypervisors.vmware.discovery.core.model.Folder folder)
   {
      if( Objects.isNull( folder )){
         return Collections.emptyList();
      }

      List<String> paths = new ArrayList<>();
      paths.add( folder.getName() );

      while( folder.getFolder() != null ){
         folder = folder.getFolder();
         paths.add( folder.getName() );
      }

      Collections.reverse( paths );

      return paths;
   }
}
