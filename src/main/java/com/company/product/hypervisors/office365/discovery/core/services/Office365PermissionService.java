/*
 * Creates or extends an Azure AD application so that it holds the application permissions (app
 * roles) needed by the chosen Office 365 discovery services, using a Graph client authorised by a
 * device-code access token. generateDeviceCode and getAccessToken run first: one issues the codes,
 * the other trades the device code for the token that later requests carry. grantNewPermission
 * creates a single-tenant app with its service principal, records and assigns the roles, then
 * registers a stored certificate. grantExistingPermission finds an app by client id, registers the
 * certificate if it is absent, reads the permissions the app already holds and adds only what is
 * missing. Both catch every throwable and return a GrantPermissionsResponse, with a localized
 * message where one could be built.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsResponse;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.DefaultLogger;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.microsoft.graph.auth.DeviceCodeAuthProvider;
import com.microsoft.graph.models.AppRole;
import com.microsoft.graph.models.AppRoleAssignment;
import com.microsoft.graph.models.Application;
import com.microsoft.graph.models.KeyCredential;
import com.microsoft.graph.models.RequiredResourceAccess;
import com.microsoft.graph.models.ResourceAccess;
import com.microsoft.graph.models.ServicePrincipal;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.ApplicationCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.OrganizationCollectionPage;
import com.microsoft.graph.requests.ServicePrincipalCollectionPage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state; every public call builds its own Graph client and logger info, so
 * calls share only the injected collaborators.
 */
@Service
public class Office365PermissionService {
    /**
     * Receives errors and info messages; its logger and exception logger also feed the Graph
     * client's logger.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Only its logger is used, passed to DefaultLogger as the dump logger.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Passed to Office365Utils.getCertificateInfo to load a stored certificate by its vid.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Thirty seconds in milliseconds (30 * 1000), the fixed pause after a certificate is patched
     * onto an application.
     */
    private static final long REGISTER_CERTIFICATE_WAIT_TIME = 30 * 1000;
    /**
     * In grantExistingPermission, a throwable whose message contains this text is neither logged
     * nor mapped to an error, so the caller gets the result built so far.
     */
    private static final String PERMISSION_BEING_ASSIGNED_ALREADY_EXISTS_ON_THE_OBJECT = "Permission being assigned already exists on the object";

    /**
     * Each call makes a new provider and returns its user code and device code; the device code is
     * what getAccessToken needs later. Provider failures propagate to the caller.
     */
    public GenerateDeviceCodeResponseDto generateDeviceCode() throws Exception {
        DeviceCodeAuthProvider deviceCodeAuthProvider = new DeviceCodeAuthProvider();
        return new GenerateDeviceCodeResponseDto()
                .setUserCode(deviceCodeAuthProvider.getUserCode())
                .setDeviceCode(deviceCodeAuthProvider.getDeviceCode());
    }

    /**
     * Rebuilds a provider from the device code alone and asks it for the token. Every throwable
     * becomes a response built from its message, so callers must check that response for an error
     * rather than expect an exception.
     */
    public GetAccessTokenResponseDto getAccessToken(String deviceCode) {
        try {
            DeviceCodeAuthProvider deviceCodeAuthProvider = new DeviceCodeAuthProvider(null, deviceCode);
            deviceCodeAuthProvider.requestAccessToken();
            return new GetAccessTokenResponseDto()
                    .setAccessToken(deviceCodeAuthProvider.getAccessToken())
                    .setUsername(deviceCodeAuthProvider.getUsername());

        } catch (Throwable t) {
            return new GetAccessTokenResponseDto(t.getMessage());
        }
    }

    /**
     * The lookups and the auth-type check come before createNewApplication, so a rejected request
     * creates nothing in the tenant. After creation the order is: record required resource access,
     * patch, post role assignments, read the tenant id, register the certificate. A throwable
     * after creation goes to the catch below, which builds an error response and removes nothing
     * created earlier.
     */
    public GrantPermissionsResponse grantNewPermission(GrantPermissionsRequest request) {
        GrantPermissionsResponse result = new GrantPermissionsResponse();
        try {
            LoggerInfo loggerInfo = getLoggerInfo();

            GraphServiceClient graphClient = createGraphClient(request, loggerInfo);

            ServicePrincipal msGraphSp;
            // A failure on this first lookup is reported as Graph being unreachable, a separate
            // message from failures mapped by handleGrantPermissionsFailure.
            try {
                msGraphSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0000-c000-000000000000");
            } catch (Throwable t) {
                alerter.error(t);
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.cannot.access.ms.graph"));
            }

            ServicePrincipal exchangeOnlineSp = getServicePrincipalByAppId(graphClient, "00000002-0000-0ff1-ce00-000000000000");
            ServicePrincipal sharepointOnlineSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0ff1-ce00-000000000000");

            // getServicePrincipalByAppId returns null when its filter matches zero principals or
            // more than one, so any such case ends the call here.
            if ((msGraphSp == null) || (exchangeOnlineSp == null) || (sharepointOnlineSp == null)) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.no.application"));
            }

            // Only certificate authentication is accepted for a new app; the check follows the
            // lookups, so an unreachable Graph is reported first.
            if (!GrantPermissionsRequest.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType())) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.certificate.support.only"));
            }

            // Permission names with no matching role on the principal are dropped without notice.
            List<String> requiredMsGraphPermissions = getRequiredMsGraphPermissions(request);
            List<AppRole> msGraphAppRoles = collectAppRolesFromPermissions(msGraphSp, requiredMsGraphPermissions);

            // These lists are empty when no Exchange or SharePoint service was selected, and the
            // guards below then skip their resource entries.
            List<AppRole> exchangeOnlineAppRoles = collectAppRolesFromPermissions(exchangeOnlineSp, getRequiredExchangeOnlinePermissions(request));
            List<AppRole> sharepointOnlineAppRoles = collectAppRolesFromPermissions(sharepointOnlineSp, getRequiredSharepointOnlinePermissions(request));

            // newApp.id is the object id used in applications(...) paths; newApp.appId is the
            // client id used in appId filters and returned to the caller.
            Application newApp = createNewApplication(graphClient, request);

            // The principal posted by createNewApplication is read back through the appId filter
            // because updateAppRoleAssignments needs its object id.
            ServicePrincipal newAppSp = getServicePrincipalByAppId(graphClient, newApp.appId);

            // The first resource entry is added even when its role list is empty, which leaves an
            // entry with no access items; this call relies on the posted app returning a non-null
            // requiredResourceAccess list.
            updateRequiredResourceAccess(newApp, "00000003-0000-0000-c000-000000000000", msGraphAppRoles);

            if (!exchangeOnlineAppRoles.isEmpty()) {
                updateRequiredResourceAccess(newApp, "00000002-0000-0ff1-ce00-000000000000", exchangeOnlineAppRoles);
            }
            if (!sharepointOnlineAppRoles.isEmpty()) {
                updateRequiredResourceAccess(newApp, "00000003-0000-0ff1-ce00-000000000000", sharepointOnlineAppRoles);
            }
            // Save the required resource access on the application
            graphClient.applications(newApp.id).buildRequest().patch(newApp);

            // Add permission to the application
            updateAppRoleAssignments(graphClient, msGraphSp, msGraphAppRoles, newAppSp);

            // An empty role list makes the loop post nothing, so these two calls need no guard.
            updateAppRoleAssignments(graphClient, exchangeOnlineSp, exchangeOnlineAppRoles, newAppSp);

            updateAppRoleAssignments(graphClient, sharepointOnlineSp, sharepointOnlineAppRoles, newAppSp);

            // register certificate
            OrganizationCollectionPage organization = graphClient
                    .organization()
                    .buildRequest()
                    .get();
            // Uses the id of the first organization on the first page as the tenant id.
            String tenantId = organization
                    .getCurrentPage()
                    .get(0)
                    .id;

            // Only the certificate half of the pair is used; the private key is never sent to
            // Graph.
            CertificateInfo certificateInfo = Office365Utils.getCertificateInfo(gr, request.getClientCertificateVid());

            Pair<PrivateKey, X509Certificate> certificatePair =
                    CertificateUtils.getCertificateInfo(certificateInfo.getCertificateData(), certificateInfo.getPassword());
            X509Certificate x509Certificate = certificatePair.getTwo();

            // Returns only after the 30-second wait inside registerCertificate.
            registerCertificate(certificateInfo.getCertificateName(), x509Certificate, newApp, graphClient);

            // On success the response carries everything a caller needs to connect with
            // certificate authentication: certificate vid and name, tenant id and client id.
            result
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setClientCertificateName(certificateInfo.getCertificateName())
                    .setTenantId(tenantId)
                    .setClientId(newApp.appId);
        } catch (Throwable t) {
            // If the mapping itself throws, result stays the empty default response created at the
            // top.
            alerter.error(t);
            try {
                result = handleGrantPermissionsFailure(true, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
        return result;
    }

    /**
     * Builds a key credential whose validity window is copied from the certificate, appends it to
     * the application's list and patches the whole object passed in. Any failure, including the
     * wait, is wrapped in a RuntimeException naming the appId; callers find the cause through
     * Utils.getRootCause.
     */
    private void registerCertificate(String certificateName, X509Certificate x509Certificate, Application application, GraphServiceClient graphClient) {
        try {
            KeyCredential keyCredential = new KeyCredential();
            keyCredential.displayName = certificateName;
            // A random key id per registration, so registering the same certificate twice yields
            // two credentials.
            keyCredential.keyId = UUID.randomUUID();
            keyCredential.key = x509Certificate.getEncoded();
            keyCredential.type = "AsymmetricX509Cert";
            Calendar startDateTime = new GregorianCalendar();
            startDateTime.setTime(x509Certificate.getNotBefore());
            Calendar endDateTime = new GregorianCalendar();
            endDateTime.setTime(x509Certificate.getNotAfter());
            Instant startInstant = startDateTime.getTime().toInstant();
            // Both dates use the zone offset in force at the current moment; the offset only
            // changes how each instant is written, not the instant itself.
            ZoneOffset startZoneOffset = ZoneId.systemDefault().getRules().getOffset(Instant.now());
            OffsetDateTime startOffsetDateTime = startInstant.atOffset(startZoneOffset);
            Instant endInstant = endDateTime.getTime().toInstant();
            ZoneOffset endZoneOffset = ZoneId.systemDefault().getRules().getOffset(Instant.now());
            OffsetDateTime endOffsetDateTime = endInstant.atOffset(endZoneOffset);
            keyCredential.startDateTime = startOffsetDateTime;
            keyCredential.endDateTime = endOffsetDateTime;
            keyCredential.usage = "Verify";
            // A newly created app can come back with no key credential list, so one is made before
            // adding; appending keeps existing credentials because the patch sends the full list.
            if (application.keyCredentials == null) {
                application.keyCredentials = new ArrayList<>();
            }
            application.keyCredentials.add(keyCredential);
            graphClient
                    .applications(application.id)
                    .buildRequest()
                    .patch(application);

            // The pause runs on every successful registration before control returns.
            waitForTheCertificateBecomeValid();
        } catch (Throwable t) {
            throw new RuntimeException("Cannot register certificate with azure application (app id: " + application.appId + ").", t);
        }
    }

    // Wait for the certificate creation on server
    private void waitForTheCertificateBecomeValid() {
        // An interrupt ends the pause early and is otherwise dropped.
        try {
            Thread.sleep(REGISTER_CERTIFICATE_WAIT_TIME);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Built fresh on each call, so a change to the global debug flag takes effect on the next
     * request.
     */
    private LoggerInfo getLoggerInfo() {
        return new LoggerInfo(alerter.getLogger(),
                alerterDump.getLogger(),
                alerter.getExceptionLogger(),
                GlobalSettingsService.isDebugMode());
    }

    /**
     * The request's access token goes into the provider used for every Graph call; the service
     * root is fixed to the v1.0 endpoint.
     */
    private static GraphServiceClient createGraphClient(GrantPermissionsRequest request, LoggerInfo loggerInfo) {
        GraphServiceClient graphClient = GraphServiceClient
                .builder()
                .authenticationProvider(new DeviceCodeAuthProvider(request.getAccessToken()))
                .logger(new DefaultLogger(loggerInfo.getLogger(),
                        loggerInfo.getDumpLogger(),
                        loggerInfo.getExceptionLogger(),
                        loggerInfo.isDebugMode()))
                .buildClient();
        graphClient.setServiceRoot("https://graph.microsoft.com/v1.0");
        return graphClient;
    }

    /**
     * Posts one assignment per role to the app's appRoleAssignedTo, with the app's principal as
     * principal and the resource principal as resource. With roles [A, B], two POSTs are sent; if
     * the second fails, A stays assigned. A failure whose message contains the constant above is
     * treated by grantExistingPermission as success.
     */
    private static void updateAppRoleAssignments(GraphServiceClient graphClient, ServicePrincipal resourceSp,
                                                 List<AppRole> appRoles, ServicePrincipal appSp) {
        for (AppRole ar : appRoles) {
            AppRoleAssignment appRoleAssignment = new AppRoleAssignment();
            appRoleAssignment.principalId = UUID.fromString(appSp.id);
            appRoleAssignment.resourceId = UUID.fromString(resourceSp.id);
            appRoleAssignment.appRoleId = ar.id;

            graphClient.servicePrincipals(appSp.id)
                    .appRoleAssignedTo()
                    .buildRequest()
                    .post(appRoleAssignment);
        }
    }

    /**
     * Finds or creates the entry for resourceAppId, adds a Role access item for each role whose id
     * is not yet listed, and returns just those new roles. Example: existing ids [A], roles [A, B]
     * gives one added item B and returns [B]. Only the in-memory app changes; the caller must
     * patch it.
     */
    private static List<AppRole> updateRequiredResourceAccess(Application app, String resourceAppId, List<AppRole> appRoles) {
        List<AppRole> newAppRoles = new ArrayList<>();
        RequiredResourceAccess requiredResourceAccess = null;
        for (RequiredResourceAccess required : app.requiredResourceAccess) {
            if (required.resourceAppId.equals(resourceAppId)) {
                requiredResourceAccess = required;
                break;
            }
        }
        if (requiredResourceAccess == null) {
            requiredResourceAccess = new RequiredResourceAccess();
            requiredResourceAccess.resourceAppId = resourceAppId;
            requiredResourceAccess.resourceAccess = new ArrayList<>();
            app.requiredResourceAccess.add(requiredResourceAccess);
        }
        // Used as a set of ids already granted, so each role is checked in constant time.
        Map<UUID, Boolean> existedResourceMap = new HashMap<>();
        for (ResourceAccess resource : requiredResourceAccess.resourceAccess) {
            existedResourceMap.put(resource.id, true);
        }
        for (AppRole ar : appRoles) {
            if (existedResourceMap.containsKey(ar.id)) {
                continue;
            }
            ResourceAccess resource = new ResourceAccess();
            resource.id = ar.id;
            resource.oDataType = ar.oDataType;
            resource.type = "Role";
            requiredResourceAccess.resourceAccess.add(resource);
            newAppRoles.add(ar);
        }
        return newAppRoles;
    }

    /**
     * Accepts certificate or secret authentication. Certificate registration, if needed, comes
     * before the permission read, so the read can sign in with that certificate. Role lists are
     * narrowed twice, first against permissions the app holds, then against its recorded resource
     * access; assignments are posted before the final patch, so an assignment failure leaves the
     * new resource access unsaved.
     */
    public GrantPermissionsResponse grantExistingPermission(GrantPermissionsRequest request) {
        GrantPermissionsResponse result = new GrantPermissionsResponse();
        try {
            LoggerInfo loggerInfo = getLoggerInfo();

            GraphServiceClient graphClient = createGraphClient(request, loggerInfo);

            ServicePrincipal msGraphSp;
            try {
                msGraphSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0000-c000-000000000000");
            } catch (Throwable t) {
                alerter.error(t);
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.cannot.access.ms.graph"));
            }

            ServicePrincipal exchangeOnlineSp = getServicePrincipalByAppId(graphClient, "00000002-0000-0ff1-ce00-000000000000");
            ServicePrincipal sharepointOnlineSp = getServicePrincipalByAppId(graphClient, "00000003-0000-0ff1-ce00-000000000000");

            if ((msGraphSp == null) || (exchangeOnlineSp == null) || (sharepointOnlineSp == null)) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.no.application"));
            }

            // Null when the filter matches zero apps or more than one, and both cases give the
            // no-application message.
            Application existingApp = getApplicationByAppId(graphClient, request.getClientId());

            if (existingApp == null) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.no.application"));
            }

            // Apps limited to personal accounts are rejected before any change is made.
            if (existingApp.signInAudience != null && existingApp.signInAudience.equals("PersonalMicrosoftAccount")) {
                return new GrantPermissionsResponse(Lang.get("office365.services.discovery.personal.accounts.not.supported"));
            }

            // Stays null for other auth types, so ExchangeGraphHostInfo then gets tenant, client
            // id and secret with no certificate.
            CertificateInfo certificateInfo = null;
            if (GrantPermissionsRequest.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType())) {
                boolean isCertificateRegistered = false;

                certificateInfo = Office365Utils.getCertificateInfo(gr, request.getClientCertificateVid());

                Pair<PrivateKey, X509Certificate> certificatePair =
                        CertificateUtils.getCertificateInfo(certificateInfo.getCertificateData(), certificateInfo.getPassword());
                X509Certificate x509Certificate = certificatePair.getTwo();

                // The label lets the break leave the loop at the first matching credential.
                nextAppKeyCredential:
                if (existingApp.keyCredentials != null) {
                    for (KeyCredential keyCredential : existingApp.keyCredentials) {
                        // The certificate's SHA-1 digest as uppercase hex is Base64-decoded and
                        // compared byte for byte with each credential's customKeyIdentifier.
                        String thumbPrint = DigestUtils.sha1Hex(x509Certificate.getEncoded()).toUpperCase();
                        if (Arrays.equals(keyCredential.customKeyIdentifier, Base64.getDecoder().decode(thumbPrint))) {
                            isCertificateRegistered = true;
                            break nextAppKeyCredential;
                        }
                    }
                }

                // patchApp carries only id, appId and the current key credentials, so the patch
                // changes key credentials alone; the certificate fields go into the response only
                // when a registration happened here.
                if (!isCertificateRegistered) {
                    Application patchApp = new Application();
                    patchApp.appId = existingApp.appId;
                    patchApp.id = existingApp.id;
                    patchApp.keyCredentials = existingApp.keyCredentials;
                    registerCertificate(certificateInfo.getCertificateName(), x509Certificate, patchApp, graphClient);

                    result
                            .setClientCertificateVid(request.getClientCertificateVid())
                            .setClientCertificateName(certificateInfo.getCertificateName());
                }
            }

            // Signs in as the app itself to list the permissions it holds; a failure here returns
            // an expired-key message when the root cause is an expired key, otherwise an
            // incorrect-credentials message.
            ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(request.getTenantId(), request.getClientId(), request.getClientSecret(), certificateInfo);

            List<String> existingPermissions;
            try (ExchangeGraphService exchangeService = new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo)) {
                existingPermissions = exchangeService.getPermissionList();
            } catch (Throwable t) {
                alerter.error(t);
                Throwable rootCause = Utils.getRootCause(t);
                String messageKey = "office365.services.discovery.incorrect.credentials";
                if (Office365Utils.isKeyExpiredException(rootCause)) {
                    messageKey = "office365.services.permission.expired.key";
                }
                return new GrantPermissionsResponse(Lang.get(messageKey));
            }

            alerter.l7info("office365.services.permission.grant.service",
                    request.getDiscoveryServices().stream().map(Enum::name).collect(Collectors.joining(",")));

            // The existing app's service principal, looked up by appId for use as the assignment
            // principal.
            ServicePrincipal newAppSp = getServicePrincipalByAppId(graphClient, existingApp.appId);
            List<String> requiredMsGraphPermissions = getRequiredMsGraphPermissions(request);
            // Only the MS Graph list is filtered against held permissions; the Exchange and
            // SharePoint lists are the full required sets, narrowed later by
            // updateRequiredResourceAccess.
            List<String> msGraphPermissionsToGrant = getPermissionsToGrant(existingPermissions, requiredMsGraphPermissions);
            List<AppRole> msGraphAppRoles = collectAppRolesFromPermissions(msGraphSp, msGraphPermissionsToGrant);

            List<String> exchangeOnlinePermissionsToGrant = getRequiredExchangeOnlinePermissions(request);
            List<AppRole> exchangeOnlineAppRoles = collectAppRolesFromPermissions(exchangeOnlineSp, exchangeOnlinePermissionsToGrant);

            List<AppRole> sharepointOnlineAppRoles = collectAppRolesFromPermissions(sharepointOnlineSp, getRequiredSharepointOnlinePermissions(request));

            // Nothing left to request; result may still carry certificate fields set above.
            if (msGraphAppRoles.isEmpty() && exchangeOnlineAppRoles.isEmpty() && sharepointOnlineAppRoles.isEmpty()) {
                alerter.l7info("office365.services.permission.grant.skip");
                return result;
            }

            // Returns the roles not already recorded for this resource on the app.
            List<AppRole> newMsGraphAppRoles = updateRequiredResourceAccess(existingApp, "00000003-0000-0000-c000-000000000000", msGraphAppRoles);

            List<AppRole> newExchangeOnlineAppRoles = Collections.emptyList();
            if (!exchangeOnlineAppRoles.isEmpty()) {
                newExchangeOnlineAppRoles =
                        updateRequiredResourceAccess(existingApp, "00000002-0000-0ff1-ce00-000000000000", exchangeOnlineAppRoles);
            }
            List<AppRole> newSharepointOnlineAppRoles = Collections.emptyList();
            if (!sharepointOnlineAppRoles.isEmpty()) {
                newSharepointOnlineAppRoles =
                        updateRequiredResourceAccess(existingApp, "00000003-0000-0ff1-ce00-000000000000", sharepointOnlineAppRoles);
            }
            // Every remaining role is already recorded on the app, so no assignment or patch is
            // made.
            if (newMsGraphAppRoles.isEmpty() && newExchangeOnlineAppRoles.isEmpty() && newSharepointOnlineAppRoles.isEmpty()) {
                alerter.l7info("office365.services.permission.grant.skip1");
                return result;
            }

            // MS Graph assignments use the whole filtered list, while the two calls below use only
            // the roles newly recorded on the app.
            updateAppRoleAssignments(graphClient, msGraphSp, msGraphAppRoles, newAppSp);

            if (!newExchangeOnlineAppRoles.isEmpty()) {
                updateAppRoleAssignments(graphClient, exchangeOnlineSp, newExchangeOnlineAppRoles, newAppSp);
            }

            if (!newSharepointOnlineAppRoles.isEmpty()) {
                updateAppRoleAssignments(graphClient, sharepointOnlineSp, newSharepointOnlineAppRoles, newAppSp);
            }

            // Sending only appId and requiredResourceAccess leaves every other property of the app
            // untouched by this patch.
            Application patchApp = new Application();
            patchApp.appId = existingApp.appId;
            patchApp.requiredResourceAccess = existingApp.requiredResourceAccess;
            graphClient
                    .applications(existingApp.id)
                    .buildRequest()
                    .patch(patchApp);
        } catch (Throwable t) {
            // A null message counts as a real failure, so it is logged and mapped.
            if (t.getMessage() == null || !t.getMessage().contains(PERMISSION_BEING_ASSIGNED_ALREADY_EXISTS_ON_THE_OBJECT)) {
                alerter.error(t);
                try {
                    result = handleGrantPermissionsFailure(false, t);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
        }
        return result;
    }

    /**
     * Filters applications by appId and returns null unless exactly one is on the first page of
     * results.
     */
    private static Application getApplicationByAppId(GraphServiceClient graphClient, String appId) {
        String formatFilter = String.format("appId eq '%s'", appId);
        List<Option> requestOptions = new LinkedList<>();
        requestOptions.add(new QueryOption("$filter", formatFilter));
        ApplicationCollectionPage page = graphClient
                .applications()
                .buildRequest(requestOptions)
                .get();
        List<Application> applications = page.getCurrentPage();
        if (applications.size() != 1) {
            return null;
        }
        return applications
                .get(0);
    }

    /**
     * Same rule as getApplicationByAppId: null unless the filter yields exactly one principal on
     * the first page.
     */
    private static ServicePrincipal getServicePrincipalByAppId(GraphServiceClient graphClient, String appId) {
        String formatFilter = String.format("appId eq '%s'", appId);
        List<Option> requestOptions = new LinkedList<>();
        requestOptions.add(new QueryOption("$filter", formatFilter));
        ServicePrincipalCollectionPage page = graphClient
                .servicePrincipals()
                .buildRequest(requestOptions)
                .get();
        List<ServicePrincipal> servicePrincipals = page.getCurrentPage();
        if (servicePrincipals.size() != 1) {
            return null;
        }
        return servicePrincipals
                .get(0);
    }

    /**
     * Maps role value to role for roles with at least one allowed member type, then picks roles in
     * the order of permissionsToGrant. Example: permissions [X, Y] with only X present among the
     * principal's roles gives [role X]. When two roles share a value the later one wins. Empty
     * input returns an immutable empty list without reading sp.appRoles.
     */
    private List<AppRole> collectAppRolesFromPermissions(ServicePrincipal sp, List<String> permissionsToGrant) {
        if (permissionsToGrant.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, AppRole> appRoleMap = new HashMap<>();
        List<AppRole> appRoles = sp.appRoles;
        for (AppRole ar : appRoles) {
            if (ar.allowedMemberTypes == null || ar.allowedMemberTypes.size() == 0) {
                continue;
            }
            for (int i = 0; i < ar.allowedMemberTypes.size(); i++) {
                appRoleMap.put(ar.value, ar);
            }
        }

        List<AppRole> requiredAppRoles = new ArrayList<>();
        for (String permission : permissionsToGrant) {
            if (appRoleMap.containsKey(permission)) {
                requiredAppRoles.add(appRoleMap.get(permission));
            }
        }

        return requiredAppRoles;
    }

    /**
     * Posts a single-organisation app, then posts a service principal for the appId the server
     * assigned, and returns the app as the server sent it back with id and appId filled in.
     */
    private static Application createNewApplication(GraphServiceClient graphClient, GrantPermissionsRequest request) {
        Application application = new Application();
        application.displayName = request.getName();
        application.signInAudience = "AzureADMyOrg";
        Application newApp = graphClient.applications()
                .buildRequest()
                .post(application);
        ServicePrincipal servicePrincipal = new ServicePrincipal();
        servicePrincipal.appId = newApp.appId;
        graphClient.servicePrincipals()
                .buildRequest()
                .post(servicePrincipal);
        return newApp;
    }

    /**
     * Unions the permission sets of all selected services; the set keeps each name once, so
     * choosing both Exchange services adds OPTIONAL_MAILBOX_PERMISSIONS once. The list order
     * follows the HashSet and is not stable. A null service list throws
     * FeatureNotSupportedException; an empty one gives an empty list.
     */
    private static List<String> getRequiredMsGraphPermissions(GrantPermissionsRequest request) {
        Set<String> requiredPermissions = new HashSet<>();
        if (request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }

        for (GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE: {
                    requiredPermissions.addAll(Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                    break;
                }
                case EXCHANGE_ONLINE_GROUP: {
                    requiredPermissions.addAll(Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                    break;
                }
                case ONE_DRIVE:
                    requiredPermissions.addAll(Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
                    break;
                case SHARE_POINT:
                    requiredPermissions.addAll(Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
                    break;
                case TEAM:
                    requiredPermissions.addAll(Office365LibraryConstants.TEAM_PERMISSIONS);
                    break;
                // Reached only by a service constant not handled above.
                default: {
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
                }
            }
        }

        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Only the two Exchange services contribute, adding OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS; a
     * null list throws as in getRequiredMsGraphPermissions.
     */
    private static List<String> getRequiredExchangeOnlinePermissions(GrantPermissionsRequest request) {
        Set<String> requiredPermissions = new HashSet<>();
        if (request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }
        for (GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case ONE_DRIVE:
                case SHARE_POINT:
                case TEAM: {
                    break;
                }
                case EXCHANGE_ONLINE:
                case EXCHANGE_ONLINE_GROUP: {
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_EXCHANGE_ONLINE_PERMISSIONS);
                    break;
                }
                default: {
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
                }
            }
        }
        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Only SHARE_POINT contributes, adding OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS.
     */
    private static List<String> getRequiredSharepointOnlinePermissions(GrantPermissionsRequest request) {
        Set<String> requiredPermissions = new HashSet<>();
        if (request.getDiscoveryServices() == null) {
            throw new FeatureNotSupportedException("No discovery services");
        }
        for (GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE discoveryService : request.getDiscoveryServices()) {
            switch (discoveryService) {
                case EXCHANGE_ONLINE:
                case EXCHANGE_ONLINE_GROUP:
                case ONE_DRIVE:
                case TEAM: {
                    break;
                }
                case SHARE_POINT: {
                    requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_SHAREPOINT_ONLINE_PERMISSIONS);
                    break;
                }
                default: {
                    throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
                }
            }
        }
        return new ArrayList<>(requiredPermissions);
    }

    /**
     * Keeps each required name that is neither held nor redundant according to
     * ExchangeGraphService.isRedundantPermission. Example: held [A], required [A, B] gives [B], or
     * [] when B is redundant. A null or empty held list returns a copy of all required names.
     */
    private static List<String> getPermissionsToGrant(List<String> existingPermissions, List<String> requiredPermissions) {
        if (existingPermissions == null || existingPermissions.isEmpty()) {
            return new ArrayList<>(requiredPermissions);
        }
        List<String> permissionsToGrant = new ArrayList<>();

        for (String requiredPermission : requiredPermissions) {
            if (!existingPermissions.contains(requiredPermission) &&
                    !ExchangeGraphService.isRedundantPermission(existingPermissions, requiredPermission)) {
                permissionsToGrant.add(requiredPermission);
            }
        }
        return permissionsToGrant;
    }

    /**
     * Checks the root cause in a fixed order and the first match picks the message key;
     * isNewPermission affects only the access-denied wording. Anything unmatched falls back to the
     * generic cannot-grant message.
     */
    private static GrantPermissionsResponse handleGrantPermissionsFailure(boolean isNewPermission, Throwable originalException) {
        String messageKey;
        Throwable rootCause = Utils.getRootCause(originalException);
        if (Office365Utils.isNotAuthorizedException(rootCause) ||
                Office365Utils.isNotAuthorizedSharePointException(rootCause)) {
            messageKey = "office365.services.permission.incorrect.credentials";
        } else if (Office365Utils.isAccessDeniedException(rootCause) ||
                Office365Utils.isAccessDeniedSharePointException(rootCause)) {
            if (isNewPermission) {
                messageKey = "office365.services.permission.new.insufficient.permission";
            } else {
                messageKey = "office365.services.permission.existing.insufficient.permission";
            }
        } else if (Office365Utils.isNotLicensedException(rootCause)) {
            messageKey = "office365.services.permission.no.licensed";
        } else if (Office365Utils.isKeyExpiredException(rootCause)) {
            messageKey = "office365.services.permission.expired.key";
        } else {
            messageKey = "office365.services.permission.cannot.grant";
        }
        return new GrantPermissionsResponse(Lang.get(messageKey));
    }
}
