/*
 * Runs the assignletters batch script on a Windows machine reached through an agent session,
 * sending it the request's volumes. It stages three scripts: the PowerShell script, the shared
 * utility module and the batch script. It sends them either through a per-tenant transporter
 * service or over an SMB admin share, then runs the batch script the same way. Whichever path is
 * taken, the finally block removes the uploaded scripts through that same path, even when upload
 * or execution throws.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.recovery.data.ScriptGroup;
import com.company.product.services.agent.AgentService;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.AssignLettersScriptRequest;
import com.company.product.services.rts.rts.core.call.AssignLettersRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AssignLettersOperation extends AbstractItemRecoveryOperation {

    private static final String RESOURCE_FOLDER = "scripting/uor/";
    private static final String ASSIGN_LETTERS_BAT = "assignletters.bat";
    private static final String ASSIGN_LETTERS_PS1 = "assignletters.ps1";
    private static final String RTS_UTILS_RESOURCE_FOLDER = "scripting/utils/";
    private static final String RTS_UTILS_PS1 = "rtsutils.psm1";
    private static final String UOR_FOLDER_NAME = "acme_uor";
    /**
     * Folder on the Windows machine handed to the batch script's parameter file; with
     * UOR_FOLDER_NAME it reads c:/acme_uor/.
     */
    private static final String SCRIPT_FOLDER = String.format("c:/%s/", UOR_FOLDER_NAME);
    private static final String SMB_FOLDER = String.format("smb://{0}/C$/%s/", UOR_FOLDER_NAME);

    @Autowired
    @Qualifier("WindowsAgentService")
    protected AgentService windowsAgentService;

    @Autowired
    protected TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private PluginService pluginService;
    /**
     * Built through initialValue, which creates a universal plugin with a log service over the
     * inherited alerters and keeps only its transporter service; a PluginServiceException becomes
     * an unchecked exception thrown from the access that triggered creation.
     */
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
        @Override
        protected TransporterService initialValue() {
            try {
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                final UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);

                return plugin.getTransporterService();
            } catch (PluginServiceException e) {
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }
    };

    public ExecuteScriptResponse run(AssignLettersRequest request) throws Exception {
        final AgentSessionContext context = request.getContexts();
        final boolean useTransporter = request.getUseTransporter();

        // Non-Windows sessions get null rather than a response, and nothing is uploaded or removed
        // because the try block is never entered.
        if (!context.isWindows()) {
            return null;
        }

        try {
            ScriptGroup scriptGroup = new ScriptGroup();
            scriptGroup.setX64BatFileName(RESOURCE_FOLDER + ASSIGN_LETTERS_BAT);
            scriptGroup.setPs1FileName(RESOURCE_FOLDER + ASSIGN_LETTERS_PS1);

            // The batch script carries a JSON parameter file tied to SCRIPT_FOLDER and the session
            // context; this same object is uploaded and later executed.
            final RecoveryScript script = RecoveryScript.createWithFileParamsJson(
                    scriptGroup.getX64BatFileName(),
                    SCRIPT_FOLDER,
                    context);

            final AssignLettersScriptRequest scriptRequest = new AssignLettersScriptRequest(script);
            scriptRequest.setSid(context.getUuid());
            scriptRequest.setVolumes(request.getVolumes());

            // The list is uploaded in this order: PowerShell script, utility module, then the
            // batch script added last.
            final List<RecoveryScript> scripts = new ArrayList<>();
            scripts.add(RecoveryScript.create(scriptGroup.getPs1FileName()));
            scripts.add(RecoveryScript.create(RTS_UTILS_RESOURCE_FOLDER + RTS_UTILS_PS1));
            scripts.add(script);

            // The transporter path adds a fourth file, moveuorscriptingfiles.bat, to the upload
            // list before sending, and executes the script through the tenant's transporter
            // service instead of the agent service.
            if (useTransporter)	{
                scripts.add(RecoveryScript.create("scripting/uor/moveuorscriptingfiles.bat"));

                RtsUtils.uploadScriptsWindowsViaTransporter(windowsAgentService, transporterDiscoveryService,
                        gr, context, scripts, scriptRequest, alerter);

                // execute the script on windows
                return RtsUtils.executeScriptViaTransporter(pluginTransporterService, script, alerter, context, gr);
            }

            // Without the transporter, scripts are copied to SMB_FOLDER and executed through the
            // Windows agent service against the session's host.
            RtsUtils.uploadScriptsWindows(context, scripts, SMB_FOLDER, scriptRequest);
            return RtsUtils.executeScript(windowsAgentService, context.getHostInfo(), script,
                    SMB_FOLDER, alerter);

        } finally {
            // Cleanup follows the same useTransporter flag as the upload, so files are removed
            // through the channel that placed them.
            if (useTransporter) {
                RtsUtils.removeScriptsWindowsViaTransporter(pluginTransporterService, context, gr, alerter);
            } else {
                RtsUtils.removeScriptsWindows(context, SMB_FOLDER, alerter);
            }
        }
    }
}
