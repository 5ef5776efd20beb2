package com.company.product.services.scanserver.core;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.AntivirusInfo;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Checks whether a supported antivirus is running on a host reached through an agent session. The
 * public method fetches the session context from ephemeral storage and loads the antivirus list
 * from a bundled JSON resource. It then runs a service-listing command through the Windows or
 * Linux agent and matches each output line against the configured service names. A match returns a
 * successful response carrying that antivirus's info. Every other outcome ends in a
 * ScanServerServiceException.
 */
@Service
public class ScanServerHelperService {

    /**
     * Two AgentService beans are injected by qualifier and picked per call from the session's
     * isWindows flag.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;
    @Autowired
    private EphemeralDataService ephemeralDataService;

    /**
     * Each command prints one running service per line; the output is matched as plain text, not
     * parsed.
     */
    private static final String QUERY_RUNNING_SERVICES_WINDOWS_COMMAND = "sc query | findstr SERVICE_NAME";
    private static final String QUERY_RUNNING_SERVICES_LINUX_COMMAND = "export PAGER=cat && systemctl --type=service --state=active";

    /**
     * Top-level JSON array holding the AntivirusInfo entries.
     */
    private static final String ANTIVIRUS_INFOS_KEY = "AntivirusInfos";

    /**
     * The context is cast from the ephemeral store under the item recovery service name. Any
     * failure inside the try is rewrapped, so even a REASON thrown by the private overload becomes
     * the cause of a new exception whose reason is null. The exception is when the host has no
     * key: then the reason becomes MASTER_PASSWORD_REQUIRED.
     */
    public TestAntivirusAvailableResponse testAntivirusAvailable(String sessionUuid) throws ScanServerServiceException {
        AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        boolean isWindows = context.isWindows();
        try {
            List<AntivirusInfo> antivirusInfos = getAntiVirusInfoList();
            // A null list gives an unsuccessful response with a not-found reason instead of an
            // exception; both branches stamp the session UUID.
            return antivirusInfos == null ? new TestAntivirusAvailableResponse().setSuccess(false).setReason(Lang.get("services.scanserver.error.av.not.found")).setAgentSessionUuid(sessionUuid) :
                    testAntivirusAvailable(context.getHostInfo(), isWindows, antivirusInfos).setAgentSessionUuid(sessionUuid);
        } catch(Throwable t){
            if (context.getHostInfo()!=null && context.getHostInfo().getKey() == null)
                throw new ScanServerServiceException(ScanServerServiceConstants.REASON.MASTER_PASSWORD_REQUIRED);
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * Reads the configuration and deserializes the array under ANTIVIRUS_INFOS_KEY into a typed
     * list. A missing key or bad JSON surfaces as a ScanServerServiceException.
     */
    private List<AntivirusInfo> getAntiVirusInfoList() throws ScanServerServiceException  {
        try {
            Gson gson = new Gson().newBuilder().disableHtmlEscaping().create();
            JsonObject object = readAntivirusConfigurationJson(gson);
            return gson.fromJson(object.getAsJsonArray(ANTIVIRUS_INFOS_KEY).toString(), new TypeToken<List<AntivirusInfo>>(){}.getType());
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    private JsonObject readAntivirusConfigurationJson(Gson gson) throws ScanServerServiceException  {
        try {
            // Loaded from the classpath via the context class loader and closed by
            // try-with-resources; a missing resource fails on the reader and is wrapped below.
            try (InputStream inputStreamObject = Thread.currentThread().getContextClassLoader().getResourceAsStream("antivirus/antivirus-configuration.json")) {
                return gson.fromJson(new InputStreamReader(inputStreamObject, StandardCharsets.UTF_8), JsonObject.class);
            }
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    private TestAntivirusAvailableResponse testAntivirusAvailable(HostInfo hostInfo, boolean isWindows, List<AntivirusInfo> antivirusInfos) throws AgentServiceException, ScanServerServiceException {
        TestAntivirusAvailableResponse response = new TestAntivirusAvailableResponse();
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // OS choice selects both the agent and the command together, so they always match.
        AgentService agentService = isWindows ? windowsAgentService : linuxAgentService;
        String command = isWindows ? QUERY_RUNNING_SERVICES_WINDOWS_COMMAND : QUERY_RUNNING_SERVICES_LINUX_COMMAND;

        // Output is captured in memory rather than streamed; no stop listener or timeout is set on
        // the request.
        AgentExecuteCommandRequest request = new AgentExecuteCommandRequest()
                .setHostInfo(hostInfo)
                .setScriptPath(command)
                .setOutputStream(os)
                .setStopListener(null)
                .setTimeout(null);
        ExecuteCommandResponse executeCommandResponse = agentService.runCommand(request);

        // A null response is treated as the agent being unreachable.
        if (executeCommandResponse == null)
            throw new ScanServerServiceException(ScanServerServiceConstants.REASON.CONNECTION_TIMEOUT);

        if(executeCommandResponse.isOk()) {
            // Lines are split on CRLF only.
            ArrayList<String> services = new ArrayList<>(Arrays.asList(os.toString().split("\r\n")));
            // Configuration order sets priority: the first entry matching any line wins. Matching
            // is a case-insensitive substring test. For example, line "SERVICE_NAME: AvSvc"
            // matches serviceName "avsvc". serviceOtherName is an optional second name to try.
            for (AntivirusInfo avInfo : antivirusInfos) {
                String serviceName = avInfo.getServiceName();
                String serviceOtherName = avInfo.getServiceOtherName();
                for (String service : services) {
                    service = service.toLowerCase();
                    if (service.contains(serviceName.toLowerCase()) || (serviceOtherName != null && service.contains(serviceOtherName.toLowerCase())))
                        return response.setSuccess(true).setAntivirusInfo(avInfo);
                }
            }
        }
        // Reached when the command did not report OK or no line matched any entry.
        throw new ScanServerServiceException(ScanServerServiceConstants.REASON.ANTIVIRUS_NOT_RUN);
    }
}
