/*
 * Turns an analysis job's option values into localized, human-readable lines for display. Most
 * protected methods map one option, usually an enum value, to a message key, resolve it with
 * Lang.get, and insert the result into an outer "name" message, so each line reads as a label
 * followed by the chosen value. Enum values with no explicit case throw
 * FeatureNotSupportedException instead of falling back to a default text. A few methods call
 * injected services: bandwidth rules are fetched per job, scan servers are looked up by id, and
 * transporter mappings resolve their source objects through InventoryUtils. Subclasses pass
 * hypervisor-specific message keys and localization maps into the methods that take them.
 */
package com.company.product.services.aptare.core.integration;

import com.company.product.constants.CommonConstants.REPLACEMENT_TRANSPORTER_MODE;
import com.company.product.services.bandwidth.core.BandwidthThrottlingService;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.APP_AWARE_MODE;
import com.company.product.services.job.management.core.model.JobOptions.BACKUP_ENCRYPTION;
import com.company.product.services.job.management.core.model.JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE;
import com.company.product.services.job.management.core.model.JobOptions.DIFFERENTIAL_TRACKING_MODE;
import com.company.product.services.job.management.core.model.JobOptions.FULL_BACKUP_MODE;
import com.company.product.services.job.management.core.model.JobOptions.LOG_TRUNCATION_MODE;
import com.company.product.services.job.management.core.model.JobOptions.NAMING_TYPE;
import com.company.product.services.job.management.core.model.JobOptions.NETWORK_ACCELERATION_MODE;
import com.company.product.services.job.management.core.model.JobOptions.RECOVERY_TYPE;
import com.company.product.services.job.management.core.model.JobOptions.RUN_SETTINGS_TYPE;
import com.company.product.services.job.management.core.model.JobOptions.SCRIPT_BEHAVIOR;
import com.company.product.services.job.management.core.model.JobOptions.SCRIPT_ERROR_MODE;
import com.company.product.services.job.management.core.model.JobOptions.SCRIPT_EXECUTION_MODE;
import com.company.product.services.job.management.core.model.JobOptions.SKIP_SWAP_FILES_PARTITIONS;
import com.company.product.services.job.management.core.model.JobOptions.SKIP_UNUSED_BLOCKS;
import com.company.product.services.job.management.core.model.JobOptions.TEMPORARY_VOLUME_TYPE;
import com.company.product.services.job.management.core.model.JobOptions.THIN_DISK_MODE;
import com.company.product.services.job.management.core.model.JobOptions.TRANSPORTER_TYPE;
import com.company.product.services.job.management.core.model.JobOptions.USE_INSTALLED_VM_AGENTS;
import com.company.product.services.job.management.core.model.JobOptions.VM_VERIFICATION_TYPE;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.thymeleaf.util.StringUtils;

/**
 * Base analysis job option display methods.
 */

public abstract class AbstractHypervisorCollectorServiceIntegration implements HypervisorCollectorServiceIntegration
{

    /**
     * Receives failures raised while building display text. getDisplayMalwareDetectionMode reports
     * ScanServerServiceException here instead of rethrowing it. The field is protected, so
     * subclasses report through the same alerter.
     */
    @Autowired
    @Qualifier("AlerterDataCollector")
    protected Alerter alerter;

    /**
     * Supplies the throttling rules for one job. getDisplayBandwidthThrottling uses only whether
     * the returned list is empty, never the rules themselves.
     */
    @Autowired
    private BandwidthThrottlingService bandwidthThrottlingService;

    @Autowired
    private GenericResolver gr;

    /**
     * Turns the scan server id stored in the job options into a ScanServer, whose name opens the
     * malware detection line.
     */
    @Autowired
    private ScanServerService scanServerService;

    // Source display types
    public static String HOST        = Lang.get("aptare.source.display.type.host");
    /**
     * Like HOST above, these labels are resolved through Lang.get once, when the class is
     * initialized. They keep the text of whatever locale Lang used at that moment. Because they
     * are public and not final, any code can reassign them.
     */
    public static String VM_SERVER   = Lang.get("aptare.source.display.type.vmserver");
    public static String DATA_CENTER = Lang.get("aptare.source.display.type.datacenter");
    public static String DIRECTORY   = Lang.get("aptare.source.display.type.directory");
    public static String VM          = Lang.get("aptare.source.display.type.vm");
    public static String CLUSTER     = Lang.get("aptare.source.display.type.cluster");
    public static String RESOURCE_POOL     = Lang.get("aptare.source.display.type.resourcepool");

    /**
     * Separator placed between the three parts of the id built by convertToAptareId.
     */
    public static final String DASH = "-";
    public static final String SLASH = "/";


    /**
     * Get the localized Differential Tracking Mode option.
     * 
     * @param differentialTrackingMode
     * @param hypervisorCbtName
     * @return {@link String}
     */
    protected String getDisplayDifferentialTrackingMode(DIFFERENTIAL_TRACKING_MODE differentialTrackingMode, @N String hypervisorCbtName)
    {
        String key;
        // Switching on a null enum throws NullPointerException before any case runs, so callers
        // must pass a value. This holds for every enum switch in this class.
        switch (differentialTrackingMode)
        {
            case PROPRIETARY:
                key = "aptare.job.display.mode.differentialtracking.proprietary";
                break;
            // DOUBLE_CHECK and HYPERVISOR share one branch, and both display the hypervisor's own
            // CBT message key supplied by the subclass. Passing null for that key makes these two
            // modes throw FeatureNotSupportedException, while PROPRIETARY and NONE still render.
            case DOUBLE_CHECK:
            case HYPERVISOR:
                if (hypervisorCbtName == null)
                {
                    throw new FeatureNotSupportedException("unsupported hypervisor CBT"); 
                }
                key = hypervisorCbtName;
                break;
            case NONE:
                key = "aptare.job.display.mode.differentialtracking.none";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + differentialTrackingMode); 
        }
        // The chosen key is localized first and then placed into the outer name message. For
        // HYPERVISOR, hypervisorCbtName itself is treated as a message key, not as finished text.
        return Lang.get("aptare.job.display.mode.differentialtracking.name", Lang.get(key));
    }

    /**
     * Get the localized Application Aware Mode option.
     * 
     * @param applicationAwareMode
     * @return {@link String}
     */
    protected String getDisplayAppAwareMode(APP_AWARE_MODE applicationAwareMode)
    {
        String key;
        // Only the two VSS modes and NONE render. NONE reuses the generic disabled text, so it
        // reads the same as every other disabled option.
        switch (applicationAwareMode)
        {
            case VSS_IGNORE_ERRORS:
                key = "aptare.job.display.mode.appaware.vssignoreerrors";

                break;
            case VSS_FAIL_ON_ERRORS:
                key = "aptare.job.display.mode.appaware.vssfailonerrors";
                break;
            case NONE:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + applicationAwareMode); 
        }
        return Lang.get("aptare.job.display.mode.appaware.name", Lang.get(key));
    }

    /**
     * Get display represent for {@code NETWORK_ACCELERATION_MODE}
     * 
     * @param networkAccelerationMode
     * @return {@link String}
     */
    protected String getDisplayNetworkAccelerationMode(NETWORK_ACCELERATION_MODE networkAccelerationMode)
    {
        String key;
        switch (networkAccelerationMode)
        {
            // AUTO is shown as the generic enabled text, while FAST, BEST and MEDIUM each show
            // their own level name. A new acceleration constant needs a case here, or it throws.
            case AUTO:
                key = "aptare.job.display.enabled";
                break;
            case FAST:
                key = "aptare.job.display.mode.networkacceleration.fast";
                break;
            case BEST:
                key = "aptare.job.display.mode.networkacceleration.best";
                break;
            case MEDIUM:
                key = "aptare.job.display.mode.networkacceleration.medium";
                break;
            case NONE:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + networkAccelerationMode); 
        }

        return Lang.get("aptare.job.display.mode.networkacceleration.name", Lang.get(key));
    }

    /**
     * Get display represent for {@code ENCRYPTION_MODE}
     * 
     * @param encryptionMode
     * @return {@link String}
     */
    protected String getDisplayNetworkEncryptionMode(JobOptions.ENCRYPTION_MODE encryptionMode)
    {
        String key;
        // Only NORMAL and NONE are mapped. Any other ENCRYPTION_MODE constant reaches the default
        // branch and throws FeatureNotSupportedException.
        switch (encryptionMode)
        {
            case NORMAL:
                key = "aptare.job.display.enabled";
                break;
            case NONE:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + encryptionMode); 
        }

        return Lang.get("aptare.job.display.mode.encryption.name", Lang.get(key));
    }

    /**
     * Get display represent for {@code BACKUP_ENCRYPTION}
     * 
     * @param encryptionMode
     * @return {@code String}
     */
    protected String getDisplayBackupEncryptionMode(BACKUP_ENCRYPTION encryptionMode)
    {
        String key;
        // SOURCE_ENCRYPTION and TARGET_ENCRYPTION get their own texts, while NORMAL uses the
        // generic enabled label. The outer key differs from the network encryption method above.
        switch (encryptionMode)
        {
            case NORMAL:
                key = "aptare.job.display.enabled";
                break;
            case SOURCE_ENCRYPTION:
                key = "aptare.job.display.mode.backup.encryption.source"; 
                break;
            case TARGET_ENCRYPTION:
                key = "aptare.job.display.mode.backup.encryption.target"; 
                break;
            case NONE:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + encryptionMode); 
        }

        return Lang.get("aptare.job.display.mode.backup.encryption.name", Lang.get(key));
    }

    /**
     * Get display represent for {@code VM_VERIFICATION_TYPE}
     * 
     * @param vmVerificationType
     * @return {@link String}
     */
    protected String getDisplayVmVerificationType(VM_VERIFICATION_TYPE vmVerificationType)
    {
        String key;
        // Screenshot and boot verification each have their own text, and NONE shows the generic
        // disabled text.
        switch (vmVerificationType)
        {
            case SCREENSHOT_VERIFICATION:
                key = "aptare.job.display.type.vmverification.screenshot";
                break;
            case BOOT_VERIFICATION:
                key = "aptare.job.display.type.vmverification.boot";
                break;
            case NONE:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + vmVerificationType); 
        }

        return Lang.get("aptare.job.display.type.vmverification.name", Lang.get(key));
    }


    /**
     * Get display represent for {@code BandwidthThrottlingRule}: enabled when the job has at least one
     * bandwidth throttling rule.
     *  
     * @param jobVid
     * @return
     */
    protected String getDisplayBandwidthThrottling(String jobVid)
    {
        // The rule list is fetched from the service on every call. The service must return a
        // non-null list, because size() is called on it directly.
        List<BandwidthThrottlingRule> rules = bandwidthThrottlingService.getRuleList(jobVid);
        
        String key;
        // Only presence matters: one rule and many rules both render as enabled, and an empty list
        // renders as disabled.
        if (rules.size()>0)
        {
            key = "aptare.job.display.enabled";
        }
        else
        {
            key = "aptare.job.display.disabled";
        }

        return Lang.get("aptare.job.display.bandwidththrottling.name", Lang.get(key));
    }

    /**
     * Get the localized Transporter Mode option.
     * 
     * @param transporterMode
     * @return {@link String}
     */
    protected String getDisplayTransporterMode(JobOptions.TRANSPORTER_MODE transporterMode)
    {
        String key;
        // This switch has no NONE case. AUTO, SAN, LAN and HOT_ADD are the only transporter modes
        // that render.
        switch (transporterMode)
        {
            case AUTO:
                key = "aptare.job.display.mode.transporter.auto";
                break;
            case SAN:
                key = "aptare.job.display.mode.transporter.san";
                break;
            case LAN:
                key = "aptare.job.display.mode.transporter.lan";
                break;
            case HOT_ADD:
                key = "aptare.job.display.mode.transporter.hotadd";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + transporterMode); 
        }

        return Lang.get("aptare.job.display.mode.transporter.name", Lang.get(key));
    }


    /**
     * Common Script Execution option method
     * <p>
     * Get the localized Pre/Post Script Execution option.
     * 
     * @param preMode
     * @param jobOptions
     * @return {@link String}
     */          
    protected String getDisplayScriptExecution(boolean preMode, JobOptions jobOptions)
    {
        String result = null;

        // preMode decides which of the paired pre and post getters feed the rest of the method.
        // Every later ternary on preMode must stay consistent with this one, or pre and post
        // values get mixed.
        SCRIPT_EXECUTION_MODE scriptExecutionMode = preMode ? jobOptions.getPreScriptExecutionMode():jobOptions.getPostScriptExecutionMode();
        // Only ALWAYS counts as enabled. Any other execution mode, including null, fails this
        // equals check and renders the disabled form below.
        boolean useIt = SCRIPT_EXECUTION_MODE.ALWAYS.equals(scriptExecutionMode);

        if (useIt)
        {
            String scriptPath = preMode ? jobOptions.getPreScriptExecutionPath():jobOptions.getPostScriptExecutionPath();
            SCRIPT_BEHAVIOR scriptBehavior = preMode?jobOptions.getPreScriptBehavior():jobOptions.getPostScriptBehavior();
            SCRIPT_ERROR_MODE scriptErrorMode = preMode?jobOptions.getPreScriptErrorMode():jobOptions.getPostScriptErrorMode();

            List<String> previewStr = new ArrayList<>();

            // An empty path is replaced by the no-path text. A null path throws
            // NullPointerException here, because isEmpty() is called on it directly.
            previewStr.add(scriptPath.isEmpty()? Lang.get("aptare.job.display.scriptexecution.nopath") : scriptPath);

            // Computed before the behavior switch because the error mode is only shown when the
            // job waits for the script. With PROCEED or NONE the error mode is never read, even if
            // it is set.
            boolean waitForScript = JobOptions.SCRIPT_BEHAVIOR.WAIT.equals(scriptBehavior);
            
            // A null behavior throws NullPointerException at this switch. NONE adds no part, so
            // the line may hold only the path.
            switch (scriptBehavior)
            {
                case WAIT:
                    previewStr.add(Lang.get("aptare.job.display.scriptexecution.behaviorwait"));
                    break;
                case PROCEED:
                    previewStr.add(Lang.get("aptare.job.display.scriptexecution.behaviorproceed"));
                    break;
                case NONE:
                    // nothing to add
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported option: " + scriptBehavior);
            }
            if (waitForScript) {
                // Reached only for WAIT. FAIL and SKIP add a part, and NONE leaves the list as it
                // is.
                switch (scriptErrorMode)
                {
                    case FAIL:
                        previewStr.add(Lang.get("aptare.job.display.scriptexecution.errormodefail"));
                        break;
                    case SKIP:
                        previewStr.add(Lang.get("aptare.job.display.scriptexecution.errormodeskip"));
                        break;
                    case NONE:
                        // nothing to add
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported option: " + scriptErrorMode);
                }
            }
            
            // With a path set, WAIT and FAIL, the parts are the path, the wait text and the fail
            // text. They are joined with "; " and inserted into the pre or post name message.
            result = Lang.get(preMode ? "aptare.job.display.scriptexecution.prename":"aptare.job.display.scriptexecution.postname", String.join("; ", previewStr));
        }
        else
        {
            // The disabled form passes Boolean false to the same pre or post message, in place of
            // the joined parts.
            result = Lang.get(preMode ? "aptare.job.display.scriptexecution.prename":"aptare.job.display.scriptexecution.postname", false);
        }
        
        return result;
    }

    /**
     * Common Email Job Run Report
     * <p>
     * Get the localized Send Job Run Report option.
     * 
     * @param sendReports
     * @param recipientList
     * @return {@link String}
     */          
    protected String getDisplaySendJobRunReportOption(Boolean sendReports, String recipientList)
    {
        String result = null;
        // Reports count as enabled only when sendReports is exactly TRUE and the recipient list is
        // non-empty. A null sendReports is treated as off. recipientList must be non-null whenever
        // sendReports is TRUE, because isEmpty() is only evaluated then.
        boolean hasValue = Boolean.TRUE.equals(sendReports) && !recipientList.isEmpty();
        // The one message receives either the recipient list text or Boolean false.
        result = Lang.get("aptare.job.display.sendjobrunreport", hasValue ? recipientList : false);
        
        return result;
    }

    /**
     * Common Limited VM Transporter Concurrency Option
     * 
     * @param jobOptions
     * @return {@link String}
     */
    protected String getDisplayLimitTransporterOption(JobOptions jobOptions)
    {
        // A null flag is treated as disabled. When the flag is set, the limit value goes to one
        // key; otherwise false goes to the separate enable key.
        Boolean enabledLTL = jobOptions.getEnabledLimitedTransporterLoad();
        return enabledLTL != null && enabledLTL ? 
                Lang.get("aptare.job.display.limittransporter", jobOptions.getLimitedTransporterLoad()) : 
                    Lang.get("aptare.job.display.limittransporter.enable", false); 
    }

    /**
     * Get representation for an {@code RECOVERY_TYPE}
     * 
     * @param recoveryType
     * @return
     */
    protected String getDisplayRecoveryMode(RECOVERY_TYPE recoveryType)
    {
        String key;

        // Only SYNTHETIC and PRODUCTION render, each with its own recovered-name text inside the
        // recovery name message.
        switch (recoveryType)
        {
            case SYNTHETIC:
                key = "aptare.job.display.mode.vm.recoveredname.synthetic";
                break;
            case PRODUCTION:
                key = "aptare.job.display.mode.vm.recoveredname.production";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + recoveryType);
        }

        return Lang.get("aptare.job.display.mode.recovery.name", Lang.get(key));
    }

    /**
     * Retrieve a display representation for the generateMac boolean.
     * 
     * @param {@code generateMac}
     * @return {@link String}
     */
    protected String getDisplayVmMacAddresses(boolean generateMac)
    {
        String key;

        if (generateMac)
        {
            // generate new MAC addresses for recovered VMs
            key = "aptare.job.display.mode.vm.macaddress.opt1";
        }
        else
        {
            // use the same MAC addresses for the recovered VMs as the production VMs
            key = "aptare.job.display.mode.vm.macaddress.opt2";
        }

        // Both branches share the outer MAC address message and differ only in the inner option
        // text.
        return Lang.get("aptare.job.display.mode.vm.macaddress.name", Lang.get(key));
    }

    /**
     * Retrieve a representation for the given {@code THIN_DISK_MODE}
     * 
     * @param thinDiskMode
     * @param localization
     * @return
     */
    protected String getDisplayVmDisks(JobOptions.THIN_DISK_MODE thinDiskMode, Map<THIN_DISK_MODE, String> localization)
    {
        // Only AUTO and FORCE_THIN render. Their message keys come from the caller's map, so a map
        // without the entry passes null to Lang.get.
        switch (thinDiskMode)
        {
            case AUTO:
            case FORCE_THIN:
                String key = localization.get(thinDiskMode);
                return Lang.get("aptare.job.display.mode.vm.disks.name", Lang.get(key));

            default:
                throw new FeatureNotSupportedException("unsupported option: " + thinDiskMode);
        }
    }

    /**
     * Retrieve a representation for the power on option of recovered VMs
     * 
     * @param powerVmsOn
     * @param vmKey
     * @return
     */
    protected String getDisplayVmPowerOn(boolean powerVmsOn, String vmKey)
    {
        String optionValue;

        if (powerVmsOn)
        {
            // power on the recovered VMs
            optionValue = Lang.get("aptare.job.display.mode.vm.poweron.opt1", Lang.get(vmKey));
        }
        else
        {
            // leave the recovered VMs powered off
            optionValue = Lang.get("aptare.job.display.mode.vm.poweron.opt2", Lang.get(vmKey));
        }

        // vmKey is localized twice: once capitalized with StringUtils.capitalize as the subject of
        // the outer message, and once in its original case inside the option text. If vmKey
        // localizes to "replicas", the outer message receives "Replicas" followed by the opt1 or
        // opt2 sentence.
        return Lang.get("aptare.job.display.mode.vm.poweron.name", StringUtils.capitalize(Lang.get(vmKey)), optionValue);
    }


    /**
     * Get the localized Transporter Type option.
     * 
     * @param jobOpt {@link JobOptions} get transporterType option
     * @return {@link String}
     */
    protected String getDisplayTransporterType(JobOptions jobOpt, Map<TRANSPORTER_TYPE, String> localization, 
            Map<REPLACEMENT_TRANSPORTER_MODE, String> tranModeMap, String containerTransporterKey)
    {
        String result;
        TRANSPORTER_TYPE transporterType = jobOpt.getTransporterType();
        
        // AUTO uses a fixed key and adds nothing more. ALL and CUSTOM take their key from the
        // caller's localization map and then append further parts, each prefixed by ", ".
        switch (transporterType)
        {
            case AUTO:
                String key = "aptare.job.display.type.transporter.auto";
                result = Lang.get("aptare.job.display.type.transporter.name", Lang.get(key));
                break;
            case ALL:
                key = localization.get(transporterType);
                result = Lang.get("aptare.job.display.type.transporter.name", Lang.get(key));
                
                // For ALL with a source host, the host is named, and the replacement is either the
                // named replacement host or the primary-usage text. Without a source host, both
                // parts read automatic and any replacement host is not consulted.
                if (jobOpt.getSourceTransporterHost() != null)
                {
                    result +=  ", " + Lang.get("aptare.hypervisors.joboption.transporter.source", jobOpt.getSourceTransporterHost().getName());
                    
                    if (jobOpt.getSourceReplacementTransporterHost() != null)
                    {
                        result +=  ", " + Lang.get("aptare.hypervisors.joboption.transporter.replacement", jobOpt.getSourceReplacementTransporterHost().getName());
                    }
                    else 
                    {
                        result +=  ", " + Lang.get("aptare.hypervisors.joboption.transporter.replacement",
                                Lang.get("aptare.hypervisors.joboption.transporter.primary.usage"));
                    }
                }
                else 
                {
                    result +=  ", " + Lang.get("aptare.hypervisors.joboption.transporter.source", 
                            Lang.get("aptare.hypervisors.joboption.transporter.automatic"));
                    
                    result +=  ", " + Lang.get("aptare.hypervisors.joboption.transporter.replacement", 
                            Lang.get("aptare.hypervisors.joboption.transporter.automatic"));
                }
                
                break;
            case CUSTOM:
                key = localization.get(transporterType);
                result = Lang.get("aptare.job.display.type.transporter.name", Lang.get(key));
                
                // CUSTOM first appends the job-wide replacement mode, localized through
                // tranModeMap. A mode missing from that map passes null to Lang.get.
                REPLACEMENT_TRANSPORTER_MODE trMode = jobOpt.getReplacementTransporterMode();
                result +=  ", " + Lang.get("aptare.hypervisors.joboption.transporter.replacements", Lang.get(tranModeMap.get(trMode)));

                // The mapping text joins its entries with "; ", while the fields before it use ",
                // ". In the full line, commas separate fields within a part and semicolons
                // separate source mappings.
                result +=  ", " + getDisplayTransporterMapping(jobOpt.getTransporterMapping(), containerTransporterKey);

                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + transporterType); 
        }
          
        return result;
    }

    /**
     * Get display represent for {@code List<TransporterMapping>}
     * 
     * @param transporterMappings
     * @param containerTransporterKey 
     * @return {@code String}
     */
    private String getDisplayTransporterMapping(List<TransporterMapping> transporterMappings, String containerTransporterKey)
    {
        List<String> result = new ArrayList<>();
        String tranMappingresult = "";
    
        // Each mapping yields one entry: the container label with the source object's name, then
        // the primary host, then the replacement host only when that mapping's replacement mode is
        // CUSTOM. An empty list produces an empty string, so the caller still appends a trailing
        // ", " with nothing after it.
        for (TransporterMapping tranMapping : transporterMappings)
        {
            // The source is looked up by its VID and cast to Identifiable so its name can be read.
            // A looked-up object that is not Identifiable throws ClassCastException here.
            Identifiable source = (Identifiable) InventoryUtils.getExisting(gr, tranMapping.getSourceVid());
            
            // containerTransporterKey comes from the subclass, so the label wording varies with
            // the hypervisor.
            tranMappingresult = Lang.get(containerTransporterKey, source.getName());
            
            TransporterHost transporterHost = tranMapping.getTransporterHost();
            
            // A mapping with no primary host shows the automatic text instead of a host name.
            String transHostName = transporterHost != null? transporterHost.getName() : Lang.get("aptare.hypervisors.joboption.transporter.automatic");
            
            tranMappingresult += ", " + Lang.get("aptare.hypervisors.joboption.transporter.primary", transHostName);
            
            // The job-wide replacement mode shown earlier is separate from this per-mapping mode.
            // Mappings whose mode is not CUSTOM show no replacement part.
            if (REPLACEMENT_TRANSPORTER_MODE.CUSTOM.equals(tranMapping.getReplacementTransporterMode()))
            {
                TransporterHost rTransporterHost = tranMapping.getReplacementTransporterHost();
                
                // As with the primary host, a CUSTOM mapping without a replacement host shows the
                // automatic text.
                String rTransHostName = rTransporterHost != null? rTransporterHost.getName() : Lang.get("aptare.hypervisors.joboption.transporter.automatic");
                tranMappingresult += ", " + Lang.get("aptare.hypervisors.joboption.transporter.replacement", rTransHostName);
            }
            result.add(tranMappingresult);
        }
        return String.join("; ", result);
    }


    /**
     * Get the representation of all log truncation mode for
     * Exchange integration.
     *
     * @param exchangeLogTruncationMode {@link LOG_TRUNCATION_MODE}
     * @param vmKey 
     * @return log truncation mode (localized)
     */
    protected String getDisplayTruncateExchangeLog(LOG_TRUNCATION_MODE exchangeLogTruncationMode, String vmKey)
    {
        // NONE leaves optionValue null, so the outer message receives false instead of text.
        // JOB_SUCCESS embeds the localized vmKey, and ALWAYS needs no argument.
        String optionValue;
        switch (exchangeLogTruncationMode)
        {
            case NONE:
                optionValue = null;
                break;
            case ALWAYS:
                optionValue = Lang.get("aptare.job.display.mode.logtruncation.always");
                break;
            case JOB_SUCCESS:
                optionValue = Lang.get("aptare.job.display.mode.logtruncation.jobsuccess", Lang.get(vmKey));
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + exchangeLogTruncationMode);
        }
        
        return Lang.get("aptare.job.display.mode.exchange.logtruncation.name", optionValue == null ? false : optionValue);
    }

    /**
     * Get the representation of all log truncation mode for
     * SQL Server integration.
     *
     * @param sqlLogTruncationMode {@link LOG_TRUNCATION_MODE}
     * @param vmKey 
     * @return log truncation mode (localized)
     */
    protected String getDisplayTruncateSQLServerLog(LOG_TRUNCATION_MODE sqlLogTruncationMode, String vmKey)
    {
        // Same mapping as the Exchange variant. Only the outer message key differs, so the two
        // switches must be changed together to keep both lines consistent.
        String optionValue;
        switch (sqlLogTruncationMode)
        {
            case NONE:
                optionValue = null; 
                break;
            case ALWAYS:
                optionValue = Lang.get("aptare.job.display.mode.logtruncation.always");
                break;
            case JOB_SUCCESS:
                optionValue = Lang.get("aptare.job.display.mode.logtruncation.jobsuccess", Lang.get(vmKey));
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + sqlLogTruncationMode);
        }
        
        return Lang.get("aptare.job.display.mode.sql.logtruncation.name", optionValue == null ? false : optionValue);
    }

    /**
     * Retrieve a representation for the given naming type and vmName
     * 
     * @return
     */
    protected String getDisplayRecoveredVmNames(NAMING_TYPE namingType, String vmKey, Map<NAMING_TYPE, String> localization)
    {
        // Three naming types render. The per-type key comes from the caller's map, and the
        // localized vmKey is the message's first argument.
        switch (namingType)
        {
            case ASIS:
            case APPEND_AFTER:
            case USE_FROM_REPLICA_INFO:
                String key = localization.get(namingType);
                return Lang.get("aptare.job.display.vmnaming", Lang.get(vmKey), Lang.get(key));
            default:
                throw new FeatureNotSupportedException("unsupported option: " + namingType);
        }
    }

    /**
     * Common File Indexing Option
     * 
     * @param fileIndexing
     * @return
     */
    protected String getDisplayFileIndexing(Boolean fileIndexing)
    {

        // A null flag is passed as false; otherwise the Boolean itself goes to the message.
        return (Lang.get("aptare.job.display.filesystemindexing.name", fileIndexing != null ? fileIndexing: false));
    }

    /**
     * Convert job VID, transporter host VID, add date to APTARE job Id
     * 
     * @param vid analysis job VID
     * @param tid transporter host VID
     * @param added add date
     * @return
     */
    public String convertToAptareId(String vid, String tid, DateTime added)
    {
        // The parts are joined with "-", and the add time appears as epoch milliseconds. For
        // example, vid "a1", tid "b2" and an added instant of 1000 ms give "a1-b2-1000". A null
        // vid or tid appears as the text "null", while a null added throws NullPointerException.
        String result = vid + DASH + tid + DASH + added.getMillis();

        return result;
    }

    /**
     * Common Job Priority option
     * 
     * @param jobPriority
     * @return
     */
    protected String getDisplayJobPriority(Integer jobPriority)
    {
        // Unlike the other option methods, this one returns null rather than a disabled text when
        // no priority is set. Callers must handle a missing line.
        return (jobPriority != null ? Lang.get("aptare.job.display.priority.name", jobPriority) : null);
    }
    
    /**
     * Common Transporter Pool option
     * 
     * @param tPool
     * @return
     */
    protected String getDisplayTransporterPool(TransporterPool tPool)
    {
        // The pool name is passed when a pool is set; otherwise false is passed to the same
        // message.
        return (Lang.get("aptare.job.display.transporter.pool.name", tPool != null ? tPool.getName() : false));
    }

    /**
     * Common Bottleneck Detection option
     * 
     * @param profilingEnabled
     * @return
     */
    protected String getDisplayBottleneckDetection(Boolean profilingEnabled)
    {
        final String key;
        // A null flag counts as disabled, as in getRunFullOnPreFullFailed.
        if (profilingEnabled != null && profilingEnabled)
        {
            key = "aptare.job.display.enabled";
        }
        else 
        {
            key = "aptare.job.display.disabled";
        }
        return Lang.get("aptare.job.display.bottleneck.detection.name", Lang.get(key));
    }
    

    /**
     * Common Multi-Channel Processing option: channels per disk when enabled.
     * 
     * @param jobOptions
     * @return
     */
    protected String getDisplayMultiChannelProcessing(JobOptions jobOptions)
    {
        Boolean enabledMCP = jobOptions.getEnabledMultipleChannelsProcessing();

        // When enabled, the argument is the channel count, a space and the per-disk text; for
        // example, 4 gives "4" followed by that text. When the flag is false or null, Boolean
        // false is passed instead.
        return Lang.get("aptare.job.display.multichannel.processing", enabledMCP != null && enabledMCP ? 
                    jobOptions.getChannelsPerDisk() + " " + Lang.get("aptare.job.display.multichannel.perdisk") : 
                        false);
    }

    /**
     * Get representation for an {@code BACKUP_FROM_STORAGE_SNAPSHOT_MODE}
     * 
     * @param bkSnapshotMode
     * @return
     */
    protected String getDisplayBackupFromStorageSnapshotMode(BACKUP_FROM_STORAGE_SNAPSHOT_MODE bkSnapshotMode)
    {
        String key;

        // NONE has its own text rather than the generic disabled one. The exception message names
        // the option, unlike the generic one used elsewhere.
        switch (bkSnapshotMode)
        {
            case NONE:
                key = "aptare.job.display.backupfromstoragesnapshot.none";
                break;
            case IGNORE_ERRORS:
                key = "aptare.job.display.backupfromstoragesnapshot.ignore.error";
                break;
            case FAIL_ON_ERRORS:
                key = "aptare.job.display.backupfromstoragesnapshot.fail.error";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported backup from storage snapshot mode: " + bkSnapshotMode);
        }

        return Lang.get("aptare.job.display.backupfromstoragesnapshot.name", Lang.get(key));
    }

    /**
     * Get representation of {@code USE_INSTALLED_VM_AGENTS}
     *
     * @param useVmAgents
     * @return localized {@code String}
     */
    protected String getUseInstalledVmAgents(USE_INSTALLED_VM_AGENTS useVmAgents)
    {
        String key;
        // ENABLED and DISABLED map to the generic texts. Any other constant reaches the default
        // branch and throws.
        switch (useVmAgents)
        {
            case ENABLED:
                key = "aptare.job.display.enabled";
                break;
            case DISABLED:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + useVmAgents); 
        }
        return Lang.get("aptare.job.display.useinstalledvmagents.name", Lang.get(key));
    }

    /**
     * Get representation of {@code SKIP_SWAP_FILES_PARTITIONS}
     * 
     * @param ssfPartitions
     * @return localized {@code String}
     */
    protected String getExcludeSwapFilesPartitions(SKIP_SWAP_FILES_PARTITIONS ssfPartitions)
    {
        String key;
        // Same two-state mapping as getUseInstalledVmAgents, under the swap-files-and-partitions
        // label.
        switch (ssfPartitions)
        {
            case ENABLED:
                key = "aptare.job.display.enabled";
                break;
            case DISABLED:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + ssfPartitions); 
        }
        return Lang.get("aptare.job.display.excludeswapfilespartitions.name", Lang.get(key));
    }

    /**
     * Get representation of {@code SKIP_UNUSED_BLOCKS}
     * 
     * @param skipUnusedBlocks
     * @return localized {@code String}
     */
    protected String getExcludeUnusedBlocks(SKIP_UNUSED_BLOCKS skipUnusedBlocks)
    {
        String key;
        // Same two-state mapping again, under the unused-blocks label.
        switch (skipUnusedBlocks)
        {
            case ENABLED:
                key = "aptare.job.display.enabled";
                break;
            case DISABLED:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + skipUnusedBlocks); 
        }
        return Lang.get("aptare.job.display.excludeunusedblocks.name", Lang.get(key));
    }

    /**
     * Get representation of {@code FULL_BACKUP_MODE}
     * 
     * @param fbMode
     * @return
     */
    protected String getFullBackupMode(FULL_BACKUP_MODE fbMode)
    {
        String key;
        // Only SYNTHETIC and ACTIVE render, each with its own name text inside the full backup
        // mode message.
        switch (fbMode)
        {
            case SYNTHETIC:
                key = "aptare.job.display.fullbackupmode.synthetic.name";
                break;
            case ACTIVE:
                key = "aptare.job.display.fullbackupmode.active.name";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + fbMode); 
        }
        return Lang.get("aptare.job.display.fullbackupmode.name", Lang.get(key));
    }

    /**
     * Get representation of the run full backup on previous full failed option
     * 
     * @param runFullOnPreFullFailed
     * @return
     */
    protected String getRunFullOnPreFullFailed(Boolean runFullOnPreFullFailed)
    {
        String key;
        // A null flag counts as disabled; only an explicit TRUE shows enabled.
        if (runFullOnPreFullFailed != null && runFullOnPreFullFailed)
        {
            key = "aptare.job.display.enabled";
        }
        else 
        {
            key = "aptare.job.display.disabled";
        }
        return Lang.get("aptare.job.display.runfullonprefullfailed.name", Lang.get(key));
    }

    /**
     * Get representation of Full Backup run type {@code RUN_SETTINGS_TYPE}  
     * 
     * @param runSettingsType
     * @param fullBackupDayOfWeek
     * @param fullBackupDayOfMonth
     * @param fullBackupEveryJobRuns
     * @return
     */
    protected String getCreateFullBackup(RUN_SETTINGS_TYPE runSettingsType, Integer fullBackupDayOfWeek, Integer fullBackupDayOfMonth, Integer fullBackupEveryJobRuns)
    {
        String key;
        String suffix1 = null;
        String suffix2 = null;
        // Each case picks the main key and up to two suffixes. After the switch, the result is the
        // name message around the localized key, followed by each non-null suffix after a single
        // space.
        switch (runSettingsType)
        {
            case ALWAYS:
                key = "aptare.job.display.createfullbackup.always";
                break;
            // The weekday schedules from EVERY through LAST resolve fullBackupDayOfWeek through
            // getDayOfWeekDisplay, so that value must be 1 to 7. The FIRST through LAST cases also
            // add the of-the-month text as a second suffix.
            case EVERY:
                key = "aptare.job.display.createfullbackup.every";
                suffix1 = getDayOfWeekDisplay(fullBackupDayOfWeek);
                break;
            case EVERY2ND:
                key = "aptare.job.display.createfullbackup.every2nd";
                suffix1 = getDayOfWeekDisplay(fullBackupDayOfWeek);
                break;
            case FIRST:
                key = "aptare.job.display.createfullbackup.first";
                suffix1 = getDayOfWeekDisplay(fullBackupDayOfWeek);
                suffix2 = Lang.get("aptare.job.display.createfullbackup.ofthemonth");
                break;
            case SECOND:
                key = "aptare.job.display.createfullbackup.second";
                suffix1 = getDayOfWeekDisplay(fullBackupDayOfWeek);
                suffix2 = Lang.get("aptare.job.display.createfullbackup.ofthemonth");
                break;
            case THIRD:
                key = "aptare.job.display.createfullbackup.third";
                suffix1 = getDayOfWeekDisplay(fullBackupDayOfWeek);
                suffix2 = Lang.get("aptare.job.display.createfullbackup.ofthemonth");
                break;
            case FOURTH:
                key = "aptare.job.display.createfullbackup.fourth";
                suffix1 = getDayOfWeekDisplay(fullBackupDayOfWeek);
                suffix2 = Lang.get("aptare.job.display.createfullbackup.ofthemonth");
                break;
            case LAST:
                key = "aptare.job.display.createfullbackup.last";
                suffix1 = getDayOfWeekDisplay(fullBackupDayOfWeek);
                suffix2 = Lang.get("aptare.job.display.createfullbackup.ofthemonth");
                break;
            case DAY: 
                key = "aptare.job.display.createfullbackup.day";
                // A day of 0 is shown with the last text; any other day gets its ordinal form from
                // RenderingUtils.getDaySuffix. fullBackupDayOfMonth must be non-null, because
                // equals is called on it.
                if (fullBackupDayOfMonth.equals(0))
                {
                    suffix1 = Lang.get("aptare.job.display.createfullbackup.last"); 
                }
                else
                {
                    suffix1 = RenderingUtils.getDaySuffix(fullBackupDayOfMonth);
                }
                // Only the DAY case lower-cases the of-the-month text. The weekday cases append it
                // unchanged.
                suffix2 = Lang.get("aptare.job.display.createfullbackup.ofthemonth").toLowerCase();
                break;
            case EVERY_JOB_RUNS:
                key = "aptare.job.display.createfullbackup.everyjobruns";
                // String.valueOf turns a null count into the text "null" rather than throwing. A
                // count of 5 gives the every-job-runs line followed by a space and "5".
                suffix1 = String.valueOf(fullBackupEveryJobRuns);
                break;
                    
            default:
                throw new FeatureNotSupportedException("unsupported option: " + runSettingsType); 
        }
        
        // For EVERY with day 3, the line is the name message around the every text, then a space
        // and the Wednesday text. For FIRST, the of-the-month text follows after one more space.
        String result = Lang.get("aptare.job.display.createfullbackup.name", Lang.get(key));
        if (suffix1!=null)
        {
            result += " " + suffix1;
        };

        if (suffix2!=null)
        {
            result += " " + suffix2;
        };
        
        return result;
    }
    
    /**
     * Get the localized day of week name (1 = Monday ... 7 = Sunday)
     * 
     * @param day
     * @return
     */
    private String getDayOfWeekDisplay(Integer day)
    {
        String key;
        // Switching on the Integer unboxes it, so null throws NullPointerException. Values outside
        // 1 to 7 throw FeatureNotSupportedException.
        switch (day)
        {
            case 1:
                key = "aptare.job.display.createfullbackup.monday";
                break;
            case 2:
                key = "aptare.job.display.createfullbackup.tuesday";
                break;
            case 3:
                key = "aptare.job.display.createfullbackup.wednesday";
                break;
            case 4:
                key = "aptare.job.display.createfullbackup.thursday";
                break;
            case 5:
                key = "aptare.job.display.createfullbackup.friday";
                break;
            case 6:
                key = "aptare.job.display.createfullbackup.saturday";
                break;
            case 7:
                key = "aptare.job.display.createfullbackup.sunday";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported day num: " + day); 
        }
        
        return Lang.get(key);
    }

    /**
     * Get representation of {@code TEMPORARY_VOLUME_TYPE}
     * 
     * @return
     */
    protected String getTemporaryVolumeType(TEMPORARY_VOLUME_TYPE temporaryVolumeType)
    {
        String key;
        // Each of the three volume types maps to one of the two generic texts. Any other type
        // throws, with a message naming the volume type.
        switch (temporaryVolumeType)
        {
            case MAGNETIC:
                key = "aptare.job.display.enabled";
                break;
            case GENERAL_PURPOSE2_SSD:
                key = "aptare.job.display.disabled";
                break;
            case GENERAL_PURPOSE3_SSD:
                key = "aptare.job.display.disabled";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported temporary volume type: " + temporaryVolumeType); 
        }
        return Lang.get("aptare.job.display.temporaryvolumetype.name", Lang.get(key));
    }

    /**
     * Common malware detection with option select scan server, scan type, scan malware detection
     * 
     * @param jobOpt
     * @return {@link String}
     */          
    protected String getDisplayMalwareDetectionMode(JobOptions jobOpt)
    {
        String result = null;
        
        try 
        {
            // Without a scan server id, the disabled text is returned and the scan server service
            // is never called.
            if (jobOpt.getScanServerId() != null) 
            {
                List<String> previewStr = new ArrayList<>();
                
                // This lookup is the call that can raise ScanServerServiceException. When it does,
                // the alerter receives the exception and the method returns null instead of a
                // display line.
                ScanServer scanServer = scanServerService.getScanServer(jobOpt.getScanServerId());
                previewStr.add(Lang.get("aptare.job.display.mode.malware.detection.server", scanServer.getName()));
                
                // The scan type and the action on detection each add one part. Unknown values
                // throw FeatureNotSupportedException, which the catch below does not handle.
                switch (jobOpt.getScanType()) 
                {
                    case DEEP:
                        previewStr.add(Lang.get("aptare.job.display.mode.malware.detection.type", Lang.get("aptare.job.display.mode.malware.detection.type.deep")));
                        break;
                    case QUICK:
                        previewStr.add(Lang.get("aptare.job.display.mode.malware.detection.type", Lang.get("aptare.job.display.mode.malware.detection.type.quick")));
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported scan malware type: " + jobOpt.getScanType()); 
                }
                
                switch (jobOpt.getScanMalwareDetection()) 
                {
                    case FAIL:
                        previewStr.add(Lang.get("aptare.job.display.mode.malware.detected", Lang.get("aptare.job.display.mode.malware.detected.fail")));
                        break;
                    case CONTINUE:
                        previewStr.add(Lang.get("aptare.job.display.mode.malware.detected", Lang.get("aptare.job.display.mode.malware.detected.continue")));
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported scan malware detection type: " + jobOpt.getScanMalwareDetection());
                }
                
                // The timeout value is passed as it is stored in the job options, without any unit
                // conversion.
                previewStr.add(Lang.get("aptare.job.display.mode.malware.detection.timeout", jobOpt.getScanTimeout()));
                
                // The parts are server, scan type, action on detection and timeout, in that order,
                // joined with "; " inside the malware detection name message.
                result = Lang.get("aptare.job.display.mode.malware.detection.name", String.join("; ", previewStr));
            }
            else 
            {
                result = Lang.get("aptare.job.display.mode.malware.detection.name", Lang.get("aptare.job.display.disabled"));
            }
        } 
        catch (ScanServerServiceException e) 
        {
            alerter.error(e);
        }
        
        return result;
    }
}
