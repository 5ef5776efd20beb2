/*
 * Receives Ext Direct calls on POST /router and passes them to the inherited router, adding
 * license-based configuration, logging, error texts and remote-tenant dispatch. The router is
 * configured lazily on the first request, and again whenever a license is installed for the master
 * tenant. The license decides whether a session id is enforced and whether the CLI client is
 * disallowed. Calls for a remote tenant are forwarded over that tenant's connection and awaited,
 * while local calls use the base dispatch. Request, response and slow-request logs go to the
 * web-request alerter, and errors to the main one.
 */
package com.company.product.ui.actions;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.services.core.event.ApiCalledByUserEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.JDBCException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ExtDirectRouterController extends AbstractExtDirectRouterController {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterWebRequest")
    private Alerter alerterWebRequest;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    /**
     * Volatile so that the first, unsynchronized check in route sees a write made under LOCK by
     * another thread.
     */
    private volatile boolean configured = false;
    private final Object LOCK = new Object();

    /**
     * Slow-request thresholds, compared with the durations passed to the logging hooks. Outside
     * production mode they are four times lower, for example 5000 instead of 20000 for a single
     * request.
     */
    private static final int MAX_REQUEST_DURATION = VersionService.isProductionMode() ? 20000 : 5000;
    private static final int MAX_REQUEST_BUNDLE_DURATION = VersionService.isProductionMode() ? 40000 : 10000;

    @CrossOrigin
    @RequestMapping(value = "/router", method = RequestMethod.POST)
    public String route(@RequestBody(required = false) String body, Model model, HttpServletResponse response, HttpServletRequest request) {

        // Double-checked locking: only one thread configures, and the others wait on LOCK, then
        // see configured as true. If configuration throws, the error is reported and configured
        // stays false, so the next request tries again. The current request is routed either way.
        if (!configured) {
            synchronized (LOCK) {
                if (!configured) {
                    try {
                        configureRouter(MultitenancyInfoService.getTenantIdentifier());
                        alerter.addListenersForInstance(this);
                        configured = true;
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        }

        return route(new WrappedHttpRequestImpl(request), new WrappedHttpResponseImpl(response), model, body);
    }

    /**
     * Only builds a path under userdata/temp, resolved against the working directory; the file is
     * not created here. The random long can be negative, so prefix "up", n = -42 and suffix ".tmp"
     * give userdata/temp/up-42.tmp.
     */
    protected File createTempFile(String prefix, String suffix) throws IOException {
        long n = ThreadLocalRandom.current().nextLong();
        StringBuilder fullName = new StringBuilder();
        fullName.append(prefix);
        fullName.append(n);
        fullName.append(suffix);
        return new File("userdata/temp", fullName.toString());
    }

    @Override
    protected String getErrorDescription(Throwable rootCause, Throwable exception) {
        // The class must equal AccessDeniedException exactly, so a subclass of it falls through to
        // the later checks.
        if (rootCause != null && rootCause.getClass().equals(AccessDeniedException.class)) {
            return Lang.get("common.access.is.denied");
        }

        // ExceptionUtils.indexOfThrowable searches the whole cause chain but matches only the
        // exact class, so a subclass of JDBCException or SQLException is not recognised here.
        if (exception != null && (ExceptionUtils.indexOfThrowable(exception, JDBCException.class) >= 0 || ExceptionUtils.indexOfThrowable(exception, SQLException.class) >= 0)) {
            return Lang.get("common.error.database.exception");
        }

        return super.getErrorDescription(rootCause, exception);
    }

    protected void logRequestDuration(long duration, ExtDirectApiRequest request) {
        // Compared with >=, so a duration exactly at the threshold is logged.
        if (duration >= MAX_REQUEST_DURATION) {
            alerterWebRequest.warn(Lang.get("services.extjs.router.long.request", duration, request.getAction() + "." + request.getMethod(), request.getTid()));
        }
    }

    /**
     * Each request is paired by index with requestsDuration, which must hold at least as many
     * entries as there are requests. Every item, the last one included, is followed by ", ".
     */
    protected void logRequestsDuration(long duration, long[] requestsDuration, ExtDirectApiRequest... requests) {
        if (duration >= MAX_REQUEST_BUNDLE_DURATION) {
            String list = "";
            for (int i = 0; i < requests.length; i++) {
                ExtDirectApiRequest request = requests[i];
                long requestDuration = requestsDuration[i];
                list += Lang.get("services.extjs.router.long.request.item", request.getAction() + "." + request.getMethod(), requestDuration) + ", ";
            }
            alerterWebRequest.warn(Lang.get("services.extjs.router.long.request2", duration, list));
        }
    }

    protected void logRequest(List<UploadFileInfo> files, ExtDirectApiRequest... requests) {
        // Any failure while building or writing the log lines, including JSON conversion with the
        // inherited gson, is caught and reported instead of being thrown into the request.
        try {
            if (files != null && !files.isEmpty()) {
                String fileDump = files.stream()
                        .map(UploadFileInfo::getOriginalFilename)
                        .collect(Collectors.joining(","));
                // The count put into the message is requests.length, the number of API requests,
                // followed by the comma-joined original file names.
                alerterWebRequest.info(Lang.get("services.extjs.router.request.files", requests.length) + fileDump);
            }
            for (ExtDirectApiRequest request : requests) {
                alerterWebRequest.info(Lang.get("services.extjs.router.request") + gson.toJson(request));
            }
        } catch (Throwable t) {
            alerterWebRequest.error(t);
        }
    }

    protected void logResponse(ExtDirectApiResponse... responses) {
        try {
            for (ExtDirectApiResponse response : responses) {
                alerterWebRequest.info(Lang.get("services.extjs.router.response") + gson.toJson(response));
            }
        } catch (Throwable t) {
            alerterWebRequest.error(t);
        }
    }

    protected void logException(Throwable throwable) {
        if (throwable != null) {
            alerter.error(throwable);
        }
    }

    @Override
    protected Object dispatchMethod(String action, Method method, Object parameters) throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        // Remote-tenant calls block on future.get() without a time limit until the remote side
        // answers. Any failure, including interruption, is wrapped in
        // ExtDirectSupportInvocationException.
        if (MultitenancyInfoService.isRemoteTenant()) {
            try {
                Future<Object> future = remoteTenantConnectionInfoService.dispatchMethod(action, method, parameters, MultitenancyInfoService.getTenantIdentifier());
                return future.get();
            } catch (Throwable t) {
                throw new ExtDirectSupportInvocationException(t);
            }
        } else {
            return super.dispatchMethod(action, method, parameters);
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // Licenses installed for other tenants leave the router configuration as it is.
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        configureRouter(event.getTenantIdentifier());
    }

    private void configureRouter(String tid) {
        // With no license at all, the HTTP API stays usable; otherwise the tenant's license must
        // grant it. The CLI has no such fallback and is allowed only when the license grants it.
        boolean canUseApi = !licensingService.hasLicense() || licensingService.canDo(tid, LicensingConstants.PROPERTY.SYS_CAN_USE_HTTP_API, false);
        boolean canUseCli = licensingService.canDo(tid, LicensingConstants.PROPERTY.SYS_CAN_USE_CLI, false);
        // Example: a license without the HTTP API right gives canUseApi false, so sid enforcement
        // is switched on.
        setEnforceSid(!canUseApi);
        String cliClientName = ApiConstants.CLIENT_NAME.CLI.toString();
        // Adding and removing keep the disallowed list in step with the current license, so a
        // later license that grants the CLI lifts an earlier block.
        if (canUseCli) {
            removeFromDisallowedClients(cliClientName);
        } else {
            addToDisallowedClients(cliClientName);
        }

        alerter.l7info("services.extjs.router.configuration.applied", canUseApi, canUseCli);
    }

    @Override
    protected void onNewRequest(ExtDirectApiRequest request) {
        super.onNewRequest(request);

        fireEventIfUserApiCall(request);
    }

    @Override
    protected void onNewRequestBatch(ExtDirectApiRequest[] requests) {
        super.onNewRequestBatch(requests);

        // A batch is checked through its first request only, so it fires at most one event; a null
        // or empty batch fires none.
        if (requests != null && requests.length > 0) {
            fireEventIfUserApiCall(requests[0]);
        }
    }

    private void fireEventIfUserApiCall(ExtDirectApiRequest request) {
        // Fires only when sid enforcement is off and the request carries no sid.
        if (!getEnforceSid() && request.getSid() == null) {
            alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new ApiCalledByUserEvent());
        }
    }

}
