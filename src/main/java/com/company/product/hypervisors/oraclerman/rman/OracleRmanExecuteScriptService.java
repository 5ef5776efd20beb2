/*
 * Executes one RMAN or SQL*Plus command for a database on its host. executeCommand loads the
 * database, its discovery item and the transporter host in a read transaction. It then builds the
 * script and a command line for the host's OS, and runs it through the tenant's plugin transporter
 * service with the OS credentials. The output is collected in memory, logged, checked for login
 * and privilege errors, then mapped to a stopped, failed or success response.
 */
package com.company.product.hypervisors.oraclerman.rman;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseLoginException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabasePermissionDeniedException;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Runs SQL*Plus and RMAN commands on the host of a database, through the transporter installed
 * there, as the OS account of the discovery item. The command connects with the database account
 * to the instance named by the SID, and its whole output comes back in the response.
 */
@Service
public class OracleRmanExecuteScriptService {

    /**
     * Linux commands run through bash with -lc: -l makes bash a login shell that reads the
     * account's profile files, and -c takes the command line.
     */
    private static final String BASH = "/bin/bash";
    /**
     * Windows commands run through cmd.exe with /c, which runs the line and then exits.
     */
    private static final String CMD_EXE = "cmd.exe";
    /**
     * Set as NLS_DATE_FORMAT, so dates in the tools' output follow one fixed year-month-day,
     * 24-hour pattern.
     */
    private static final String NLS_DATE_FORMAT = "YYYY-MM-DD HH24:MI:SS";
    /**
     * Compared with the database username ignoring case, to decide whether to add the SYSDBA role.
     */
    private static final String SYS_USER = "sys";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    /**
     * One plugin transporter service per tenant, built on the first use in that tenant.
     */
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
        // Runs on the first get() in a tenant: creates a universal plugin whose log service writes
        // to the discovery and dump alerters, and keeps that plugin's transporter service.
        @Override
        protected TransporterService initialValue() {
            try {
                @SuppressWarnings("resource") PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getTransporterService();
            } catch (PluginServiceException e) {
                // A failure to create the plugin becomes an unchecked exception thrown from get(),
                // which executeCommand then wraps in OracleRmanExecuteScriptServiceException.
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }
    };

    /**
     * A refused database login (ORA-01017) and missing privileges (ORA-01031) fail with
     * DatabaseLoginException and DatabasePermissionDeniedException as cause. Otherwise the response
     * is STOPPED when the stop listener asked to stop, FAILED when the command did not end with
     * exit code 0, and SUCCESS else.
     */
    public ExecuteCommandResponse executeCommand(final ExecuteCommandRequest request) throws OracleRmanExecuteScriptServiceException {
        try {
            // The entities are reattached and the transporter looked up inside one read
            // transaction. The closure returns a single value, so the three results travel in an
            // Object array in fixed order.
            final Object[] context = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    OracleRmanDatabase database = gr.reattach(request.getDatabase());
                    OracleRmanDiscoveryItem di = gr.reattach(database.getDiscoveryItem());
                    TransporterHost th = oracleRmanTransporterHostService.getTransporterByDi(di);
                    return (T) new Object[]{database, di, th};
                }
            });
            OracleRmanDatabase database = (OracleRmanDatabase) context[0];
            OracleRmanDiscoveryItem di = (OracleRmanDiscoveryItem) context[1];
            TransporterHost th = (TransporterHost) context[2];
            // With no transporter for the host nothing can run; the message names the discovery
            // item's host.
            if (th == null) {
                throw new OracleRmanExecuteScriptServiceException(Lang.get("oracle.rman.services.execute.no.transporter", di.getHost()));
            }

            boolean isWindows = OracleRmanDiscoveryItem.TYPE.WINDOWS.equals(di.getType());
            // The script is built once and then wrapped for the OS: as a here-document on Linux,
            // or as echoed lines on Windows.
            String script = createScript(request);
            String commandLine = isWindows
                    ? createWindowsCommandLine(request.getType(), di, script)
                    : createLinuxCommandLine(request.getType(), di, script);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // A request without a stop listener is never stopped. The lambda reads the flag on
            // each call, so both the plugin and the later check see the current state.
            JobStopListener stopListener = () -> request.getStopListener() != null && request.getStopListener().isStopped();
            // The plugin request runs the shell on the transporter as the discovery item's OS
            // account. It writes all command output into outputStream and consults stopListener.
            com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest pluginRequest =
                    new com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest(
                            PluginDtoHelperService.toPluginType(th),
                            di.getOsUsername(),
                            di.getOsPassword(),
                            isWindows ? CMD_EXE : BASH,
                            isWindows ? new String[]{"/c", commandLine} : new String[]{"-lc", commandLine},
                            outputStream,
                            stopListener);

            alerter.l7info("oracle.rman.services.execute.command.start", request.getCommand(), database.getName(), th.getName());
            com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse =
                    pluginTransporterService.get().executeCommand(pluginRequest);
            // The output bytes are decoded as UTF-8 after the command ends and logged in full to
            // the dump alerter.
            String output = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
            alerterDump.l7info("oracle.rman.services.execute.command.output", request.getCommand(), database.getName(), output);

            // Credential and privilege errors are checked before the stop flag and the exit code,
            // so they fail the call even when the command exited with 0 or was stopped.
            if (OracleRmanUtils.isInvalidCredential(output)) {
                throw new DatabaseLoginException(OracleRmanUtils.getErrorReason(output));
            }
            if (OracleRmanUtils.isInsufficientPrivileges(output)) {
                throw new DatabasePermissionDeniedException(OracleRmanUtils.getErrorReason(output));
            }

            Integer exitCode = pluginResponse.getExitCode();
            // A stop wins over the exit code: a stopped run reports STOPPED with its output and
            // exit code, even when that code is non-zero.
            if (stopListener.isStopped()) {
                return ExecuteCommandResponse.stopped(output, exitCode);
            }
            if (!pluginResponse.isOk()) {
                return ExecuteCommandResponse.failed(output, exitCode);
            }
            return ExecuteCommandResponse.success(output);
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new OracleRmanExecuteScriptServiceException(t);
        }
    }

    /**
     * The command's script with the request's parameters put in, in order.
     */
    private static String createScript(ExecuteCommandRequest request) {
        List<String> params = request.getParams();
        // The params fill the script's format specifiers in order: for example, a script ending in
        // tag %s with params [X] ends in tag X. With no params the script is used verbatim, so a %
        // in it is not interpreted.
        return params == null || params.isEmpty()
                ? request.getCommand().getScript()
                : String.format(request.getCommand().getScript(), params.toArray());
    }

    /**
     * For example: export ORACLE_SID='ORCL'; export NLS_DATE_FORMAT='...'; rman target 'u/p'
     * followed by the script as a here-document.
     */
    private static String createLinuxCommandLine(OracleRmanConstants.COMMAND_TYPE type, OracleRmanDiscoveryItem di, String script) {
        // Quoting the here-document delimiter makes bash pass the script to the tool literally,
        // with no variable or command expansion. The connection and the role are quoted together
        // as one argument.
        return "export ORACLE_SID=" + quoteForShell(di.getDatabaseSid()) + "; "
                + "export NLS_DATE_FORMAT=" + quoteForShell(NLS_DATE_FORMAT) + "; "
                + createToolCall(type, di, quoteForShell(getConnection(di) + getRole(type, di)))
                + " <<'NBR_SCRIPT_END'\n" + script + "\nNBR_SCRIPT_END\n";
    }

    /**
     * The script lines are echoed into the tool, each line escaped for cmd.exe.
     */
    private static String createWindowsCommandLine(OracleRmanConstants.COMMAND_TYPE type, OracleRmanDiscoveryItem di, String script) {
        StringBuilder echo = new StringBuilder("(");
        // For example, a script with lines a and b becomes (echo a& echo b), piped into the tool's
        // standard input. split drops any trailing empty lines.
        String[] lines = script.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                echo.append("& ");
            }
            echo.append("echo ").append(escapeForCmd(lines[i]));
        }
        echo.append(")");
        // No space is left before each &&, so the set values carry no trailing blank. The SID is
        // caret-escaped, while the fixed date pattern needs no escaping.
        return "set ORACLE_SID=" + escapeForCmd(di.getDatabaseSid()) + "&& "
                + "set NLS_DATE_FORMAT=" + NLS_DATE_FORMAT + "&& "
                + echo + " | "
                + createToolCall(type, di, quoteForCmd(getConnection(di) + getRole(type, di)));
    }

    private static String createToolCall(OracleRmanConstants.COMMAND_TYPE type, OracleRmanDiscoveryItem di, String connection) {
        // Any type other than RMAN runs SQL*Plus, with -S for silent mode and -L for a single
        // login attempt instead of prompting again.
        return OracleRmanConstants.COMMAND_TYPE.RMAN.equals(type)
                ? "rman target " + connection
                : "sqlplus -S -L " + connection;
    }

    private static String getConnection(OracleRmanDiscoveryItem di) {
        // Gives the username/password form; the caller adds the role and quotes the result for the
        // shell in use.
        return di.getDbUsername() + "/" + di.getDbPassword();
    }

    /**
     * SQL*Plus connects the SYS account as SYSDBA; RMAN does so on its own.
     */
    private static String getRole(OracleRmanConstants.COMMAND_TYPE type, OracleRmanDiscoveryItem di) {
        // For example, SQL*Plus with user SYS gets " as sysdba", so the connection reads sys/pw as
        // sysdba. Any other user, and RMAN, gets no role.
        return OracleRmanConstants.COMMAND_TYPE.SQLPLUS.equals(type) && SYS_USER.equalsIgnoreCase(di.getDbUsername())
                ? " as sysdba" : "";
    }

    /**
     * Single quotes for the shell; a quote inside becomes '\''. For example, it's gives 'it'\''s'.
     */
    private static String quoteForShell(String value) {
        // String.valueOf turns a null value into the text null rather than failing.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Double quotes for cmd.exe; a quote inside is doubled, so the text stays quoted to its end.
     */
    private static String quoteForCmd(String value) {
        // For example, a"b becomes "a""b".
        return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
    }

    /**
     * Escapes the characters that cmd.exe treats specially with a caret.
     */
    private static String escapeForCmd(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            // For example, a&b becomes a^&b, and (x) becomes ^(x^).
            if ("^&|<>()".indexOf(c) >= 0) {
                sb.append('^');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
