/*
 * Loads a JSON configuration of header texts and buttons, either downloaded with a signature check
 * from a link in the product update information or read from a file under userdata. It caches the
 * result in static fields for a configurable number of hours and filters it on each request
 * through every ProcessingStrategy bean. getAndRefineProductQualifiedLeadConfig drives the flow:
 * get the cached or fresh configuration, let each strategy collect data into one shared map,
 * validate the configuration, then keep the first matching header by priority and all matching
 * buttons. Stored ProductQualifiedLeadButton records, created by save, hold button uuids; they
 * decide which button may auto-open its popup, and they are pruned whenever a fresh configuration
 * no longer lists them. The local file name and the cache lifetime come from settings, which are
 * loaded when the master tenant is enabled and kept current by setting-change events.
 */
package com.company.product.services.home.pql.core;

import com.company.product.api.licensing.SigningUtils;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadConfigResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadHeaderResponse;
import com.company.product.services.home.pql.core.call.SaveProductQualifiedLeadButtonRequest;
import com.company.product.services.home.pql.core.expression.AbstractPqlExpression;
import com.company.product.services.home.pql.core.model.ProductQualifiedLeadButton;
import com.company.product.services.home.pql.core.refinement.ProcessingStrategy;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * The {@code ProductQualifiedLeadService} implement the basic functions to read, collect and refine product qualified
 * lead configurations.
 */
@Service
public class ProductQualifiedLeadService implements TenantLifecycleAware {

    /**
     * Receives every log line of this class; most calls pass a message key plus arguments rather
     * than literal text.
     */
    @Autowired @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Persistence access for ProductQualifiedLeadButton records, which are looked up, created and
     * removed by their uuid attribute.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Supplies the download link for the configuration as part of the product update information.
     */
    @Autowired
    private UpdateCheckService updateCheckService;

    /**
     * Source of the two system.pql settings read in initializeSettings.
     */
    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Created once in init and used only for configuration downloads; each download request also
     * sets its own timeouts.
     */
    private CloseableHttpClient httpClient;

    /**
     * Used both to parse configuration text and to deep-copy buttons before refinement changes
     * them.
     */
    private final Gson gson = SerializationUtils.getSharedGsonInstance();

    /**
     * Every ProcessingStrategy bean, keyed by bean name; each one collects data, validates entries
     * and decides matches, and a header or button must satisfy all of them.
     */
    private Map<String, ProcessingStrategy> processingStrategyBeans;

    /** The singleton object for locking */
    private static final Object OBJECT_LOCK = new Object();

    /** The cached response object. */
    private volatile static ProductQualifiedLeadConfigResponse response = null;
    /** The datetime of last check. */
    private volatile static DateTime lastCheckDatetime = null;

    /**
     * Connect timeout in milliseconds, 10 seconds, used for the shared client and again for each
     * download request.
     */
    private static final int UPDATE_CONNECT_TIMEOUT = 10 * 1000;
    /**
     * Socket timeout in milliseconds, 30 seconds, applied to each download request through its
     * RequestConfig.
     */
    private static final int UPDATE_SOCKET_TIMEOUT = 30 * 1000;

    /**
     * Only the first 20 headers of a configuration are considered, taken in file order before any
     * sorting by priority.
     */
    private static final int PRODUCT_QUALIFIED_LEAD_HEADER_MAX = 20;
    /**
     * Only the first 200 buttons are considered, both during refinement and in
     * checkProductQualifiedLeadButtonExisting.
     */
    private static final int PRODUCT_QUALIFIED_LEAD_BUTTON_MAX = 200;
    /**
     * Longest popup title, in chars, that validation accepts; a null title passes.
     */
    private static final int POPUP_TITLE_LENGTH_MAX = 140;
    /**
     * Longest popup content, in chars, that validation accepts; null content passes.
     */
    private static final int POPUP_CONTENT_LENGTH_MAX = 240;
    /**
     * readContents rejects any configuration whose formatVersion differs from this value.
     */
    private static final int PQL_FORMAT_VERSION = 1;

    /**
     * When null or blank the configuration is downloaded instead of read from a file; volatile
     * because setting events write it while request threads read it.
     */
    private volatile String customPqlFilePath;

    /**
     * Cache lifetime in hours, 8 until settings load; zero or less makes every call re-read the
     * configuration.
     */
    private volatile int cacheTtlHours = 8;

    @PostConstruct
    public void init() throws Exception {
        alerter.addListenersForInstance(this);

        // The last argument is true whenever the product is not in production mode.
        httpClient = HttpClientUtils.createHttpClient(UPDATE_CONNECT_TIMEOUT, 60000, 60000, !VersionService.isProductionMode());

        // With includeNonSingletons and allowEagerInit both false, Spring returns singleton
        // strategies only and does not eagerly initialize beans just to check their type; the map
        // is resolved once, here.
        processingStrategyBeans = applicationContext.getBeansOfType(ProcessingStrategy.class, false, false);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The settings are system-wide, so they are loaded only when the master tenant is enabled.
        if (request.isMasterTenant())
            initializeSettings();
    }

    private void initializeSettings() {
        try {
            // A failure here is logged and leaves the previous value, null at start, so the
            // configuration is then downloaded.
            customPqlFilePath = settingsService.getValue("system.pql.custom.file.name");
        } catch (SettingServiceException e) {
            alerter.error(e);
        }

        // 8 is passed as the default value for this setting.
        cacheTtlHours = settingsService.getIntegerValue("system.pql.cache.ttl.hours", 8);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Events raised in a non-master tenant context are ignored, so only system-level changes
        // reach these shared fields.
        if (!MultitenancyInfoService.isMasterTenant())
            return;

        // A new file name does not invalidate the cached configuration; it is used at the next
        // reload after the TTL expires.
        if ("system.pql.custom.file.name".equals(event.getName())) {
            customPqlFilePath = event.getNewValue();
        } else if ("system.pql.cache.ttl.hours".equals(event.getName())) {
            // A non-numeric value makes parseInt throw NumberFormatException, and the previous TTL
            // stays in place.
            cacheTtlHours = Integer.parseInt(event.getNewValue());
        }
    }

    /**
     * Get the product qualified lead configuration.
     *
     * <p>This method retrieves the product qualified lead configuration, collects data through the processing
     * strategies, and then returns the configurations that match the collected data.</p>
     *
     * @return the product qualified lead configurations.
     * @throws ProductQualifiedLeadServiceException if an exception occurs.
     */
    public ProductQualifiedLeadConfigResponse getAndRefineProductQualifiedLeadConfig() throws ProductQualifiedLeadServiceException {
        // Any failure, whether from reading, strategies or refinement, reaches the caller wrapped
        // in ProductQualifiedLeadServiceException.
        try {
            final ProductQualifiedLeadConfigResponse response = getProductQualifiedLeadConfig();

            // Null means the last read failed, and that outcome stays cached until the TTL
            // expires.
            if (response == null)
                return null;

            // Data is collected on every call, even when the configuration came from the cache.
            final Map<String, Object> collectedData = collectProductQualifiedLeadData();

            if (collectedData == null)
                return null;

            // Buttons whose uuid is in this list are kept from auto-opening their popup during
            // refinement.
            final List<String> alreadyUuidBtnList = getAlreadyProductQualifiedLeadButtonUuidList();

            return refineProductQualifiedLeadConfigResponse(response, collectedData, alreadyUuidBtnList);
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    /**
     * Returns the shared cached configuration, reloading it under OBJECT_LOCK when
     * shouldReadProductQualifiedLeads reports it stale, so concurrent callers wait for one reload
     * instead of each reading the source.
     */
    private ProductQualifiedLeadConfigResponse getProductQualifiedLeadConfig() {
        final ProductQualifiedLeadConfigResponse response;

        synchronized (OBJECT_LOCK) {
            if (shouldReadProductQualifiedLeads()) {
                try {
                    // The class qualifier selects the static cache rather than the local variable
                    // of the same name.
                    ProductQualifiedLeadService.response = readProductQualifiedLeadConfig();
                    lastCheckDatetime = DateTime.now();

                    final List<ProductQualifiedLeadButtonResponse> buttons = ProductQualifiedLeadService.response.getButtons();
                    final List<String> buttonList = buttons.stream()
                            .map(ProductQualifiedLeadButtonResponse::getUuid)
                            .collect(Collectors.toList());

                    // Deletes stored records absent from the fresh configuration; for example,
                    // stored {a, b} with new buttons {b, c} removes a.
                    clearOldProductQualifiedLeadButtons(buttonList);
                } catch (ProductQualifiedLeadServiceException e) {
                    ProductQualifiedLeadService.response = null;
                    // Setting the timestamp on failure too caches the null result, so no retry
                    // happens until the TTL passes, unless cacheTtlHours is zero or less.
                    lastCheckDatetime = DateTime.now();

                    // Connection problems only get a warning; any other failure is logged as an
                    // error.
                    if (Utils.isConnectionException(e)) {
                        alerter.l7warn("services.read.product.qualified.lead.configuration.cannot.read", Utils.getDescription(e));
                    } else {
                        alerter.error(e);
                    }
                }
            }

            // Read inside the lock so the returned value is the one this call's check or reload
            // left in place.
            response = ProductQualifiedLeadService.response;
        }

        return response;
    }

    private boolean shouldReadProductQualifiedLeads() {
        // Example: last check at 09:00 with a TTL of 8 returns true only after 17:00; a TTL of 0
        // or less always returns true.
        return lastCheckDatetime == null
                || cacheTtlHours <= 0
                || lastCheckDatetime.plusHours(cacheTtlHours).isBeforeNow();
    }

    /**
     * Checks against the cached configuration, which may trigger a reload; a null or empty uuid
     * returns false without touching the cache.
     */
    public boolean checkProductQualifiedLeadButtonExisting(final String buttonUuid) {
        if (StringUtils.isEmpty(buttonUuid)) {
            return false;
        }

        final ProductQualifiedLeadConfigResponse productQualifiedLeadConfig = getProductQualifiedLeadConfig();

        if (productQualifiedLeadConfig == null) {
            return false;
        }

        final List<ProductQualifiedLeadButtonResponse> buttons = productQualifiedLeadConfig.getButtons();

        // Stops at PRODUCT_QUALIFIED_LEAD_BUTTON_MAX so a uuid beyond the buttons refinement would
        // consider is reported as absent.
        for (int i = 0; i < buttons.size() && i < PRODUCT_QUALIFIED_LEAD_BUTTON_MAX; i ++) {
            final ProductQualifiedLeadButtonResponse button = buttons.get(i);
            if (buttonUuid.equals(button.getUuid())) {
                return true;
            }
        }

        return false;
    }

    private List<String> getAlreadyProductQualifiedLeadButtonUuidList() {
        // Reads every stored record; the list order is whatever gr.getAll returns.
        final List<ProductQualifiedLeadButton> buttonList = gr.getAll(ProductQualifiedLeadButton.class);
        return buttonList.stream()
                .map(ProductQualifiedLeadButton::getUuid)
                .collect(Collectors.toList());
    }

    /**
     * An empty currentButtonList removes every stored record.
     */
    public void clearOldProductQualifiedLeadButtons(final List<String> currentButtonList) {
        final List<String> alreadyUuidBtnList = getAlreadyProductQualifiedLeadButtonUuidList();

        for (final String uuid : alreadyUuidBtnList) {
            if (!currentButtonList.contains(uuid)) {
                gr.removeByAttribute(ProductQualifiedLeadButton.class, null, "uuid", uuid);
            }
        }
    }

    /**
     * All strategies write into one shared map, so a later strategy can see or overwrite keys put
     * there by an earlier one, in the iteration order of processingStrategyBeans.
     */
    private Map<String, Object> collectProductQualifiedLeadData() throws ProductQualifiedLeadServiceException {
        try {
            final Map<String, Object> context = new HashMap<>();

            for (final ProcessingStrategy bean : processingStrategyBeans.values()) {
                bean.collect(context);
            }

            // The whole collected map is logged through its toString.
            alerter.l7info("services.collect.product.qualified.lead.data", context.toString());

            return context;
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    /**
     * Builds a fresh response from the cached one; returns null when validation fails or no button
     * matches.
     */
    private ProductQualifiedLeadConfigResponse refineProductQualifiedLeadConfigResponse(
            ProductQualifiedLeadConfigResponse response, Map<String, Object> collectedData, List<String> alreadyUuidBtnList)
            throws ProductQualifiedLeadServiceException {
        try {
            // A single invalid header or button discards the whole configuration for this call.
            if (!validateProductQualifiedLeadResponse(response)) {
                return null;
            }

            final ProductQualifiedLeadConfigResponse result = new ProductQualifiedLeadConfigResponse();

            List<ProductQualifiedLeadHeaderResponse> headers = response.getHeaders();

            // Example: 25 headers leave the first 20 in file order; the last five are never
            // considered, whatever their priority.
            if (headers.size() > PRODUCT_QUALIFIED_LEAD_HEADER_MAX) {
                alerter.l7warn("services.refine.product.qualified.lead.header.max.size.exceed", PRODUCT_QUALIFIED_LEAD_HEADER_MAX);

                final List<ProductQualifiedLeadHeaderResponse> newHeaders = new ArrayList<>();

                for (final ProductQualifiedLeadHeaderResponse header : headers) {
                    if (newHeaders.size() < PRODUCT_QUALIFIED_LEAD_HEADER_MAX) {
                        newHeaders.add(header);
                    }
                }

                headers = new ArrayList<>(newHeaders);
            }

            // Sorts in place, lowest priority value first; without truncation this reorders the
            // cached response's own list.
            headers.sort(Comparator.comparing(ProductQualifiedLeadHeaderResponse::getPriority));

            for (final ProductQualifiedLeadHeaderResponse header : headers) {
                boolean isHeaderMatched = true;

                final List<String> reason = new ArrayList<>();

                // Every strategy is asked even after one rejects, so reason gathers the message of
                // each rejecting strategy.
                for (final ProcessingStrategy bean : processingStrategyBeans.values()) {
                    final Pair<Boolean, String> checkingResult = bean.match(header, collectedData);
                    isHeaderMatched &= checkingResult.getOne();

                    if (!checkingResult.getOne()) {
                        reason.add(checkingResult.getTwo());
                    }
                }

                if (!isHeaderMatched) {
                    alerter.l7info("services.refine.product.qualified.lead.header.not.match", header.getToolbarText(), reason.isEmpty() ? "" : StringUtils.join(reason));
                    continue;
                }

                // Only the first matching header in priority order is returned; the break ends the
                // search.
                final List<ProductQualifiedLeadHeaderResponse> tmp = new ArrayList<>();

                tmp.add(header);

                result.getHeaders().addAll(tmp);

                alerter.l7info("services.refine.product.qualified.lead.header.match", header.getToolbarText());

                break;
            }

            if (result.getHeaders().isEmpty())
                alerter.l7info("services.refine.product.qualified.lead.no.header.matched");

            List<ProductQualifiedLeadButtonResponse> buttons = response.getButtons();
            final List<String> alreadyAdded = new ArrayList<>();
            final List<ProductQualifiedLeadButtonResponse> validButtons = new ArrayList<>();

            // Same truncation as for headers: the first 200 buttons in file order are kept.
            if (buttons.size() > PRODUCT_QUALIFIED_LEAD_BUTTON_MAX) {
                alerter.l7warn("services.refine.product.qualified.lead.button.max.size.exceed", PRODUCT_QUALIFIED_LEAD_BUTTON_MAX);

                final List<ProductQualifiedLeadButtonResponse> newButtons = new ArrayList<>();

                for (final ProductQualifiedLeadButtonResponse button : buttons) {
                    if (newButtons.size() < PRODUCT_QUALIFIED_LEAD_BUTTON_MAX) {
                        newButtons.add(button);
                    }
                }

                buttons = new ArrayList<>(newButtons);
            }

            for (final ProductQualifiedLeadButtonResponse button : buttons) {
                // For a duplicated uuid only the first occurrence is evaluated; later ones are
                // skipped even if the first did not match.
                if (alreadyAdded.contains(button.getUuid())) {
                    alerter.l7info("services.refine.product.qualified.lead.duplicated.button", button.getUuid());
                    continue;
                }

                alreadyAdded.add(button.getUuid());

                boolean isButtonMatched = true;
                final List<String> reason = new ArrayList<>();

                for (final ProcessingStrategy bean : processingStrategyBeans.values()) {
                    final Pair<Boolean, String> checkingResult = bean.match(button, collectedData);
                    isButtonMatched &= checkingResult.getOne();

                    if (!checkingResult.getOne()) {
                        reason.add(checkingResult.getTwo());
                    }
                }

                if (isButtonMatched) {
                    // The Gson round trip makes an independent copy, so setting
                    // popupOpenOnPageLoad below does not change the cached button.
                    validButtons.add(gson.fromJson(gson.toJson(button), ProductQualifiedLeadButtonResponse.class));
                    alerter.l7info("services.refine.product.qualified.lead.button.match", button.getUuid());
                } else {
                    alerter.l7info("services.refine.product.qualified.lead.button.not.match", button.getUuid(), reason.isEmpty() ? "" : StringUtils.join(reason));
                }
            }

            // No matching button returns null even when a header matched, so callers never receive
            // a header-only result.
            if (validButtons.isEmpty()) {
                alerter.l7info("services.refine.product.qualified.lead.no.button.matched");
                return null;
            }

            // btnIndex is a character sequence, as its isEmpty check shows, so ordering follows
            // its natural order; for String values "10" sorts before "2".
            validButtons.sort(Comparator.comparing(ProductQualifiedLeadButtonResponse::getBtnIndex));

            // Ensures at most one popup opens on page load per response.
            boolean firstAutoOpenFlag = false;

            for (final ProductQualifiedLeadButtonResponse button : validButtons) {
                final boolean isAutoOpen = AbstractPqlExpression.isTrue(button.getPopupOpenOnPageLoad());

                // Example: valid buttons A, B and C all flagged auto-open, with A already stored,
                // leave only B set to "true"; A and C get "false".
                if (!firstAutoOpenFlag && isAutoOpen && !alreadyUuidBtnList.contains(button.getUuid())) {
                    button.setPopupOpenOnPageLoad(Boolean.TRUE.toString());
                    firstAutoOpenFlag = true;
                } else {
                    button.setPopupOpenOnPageLoad(Boolean.FALSE.toString());
                }
            }

            result.getButtons().addAll(validButtons);

            return result;
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    /**
     * Save a product qualified lead button with given uuid.
     *
     * @param request the request data.
     * @return the id of saved product qualified lead button.
     * @throws ProductQualifiedLeadServiceException if an exception occurs.
     */
    public Long save(final SaveProductQualifiedLeadButtonRequest request) throws ProductQualifiedLeadServiceException {
        try {
            // The one-element array carries the id out of the lambda, which cannot assign a local
            // variable.
            final Long[] result = new Long[1];

            gr.write(() -> {
                final DateTime now = DatetimeUtils.getCurrentDatetime();

                // Looking up the uuid first makes repeated saves return the existing record's id
                // without adding a second record; the added time is set only on creation.
                ProductQualifiedLeadButton button = gr.getSingleByAttribute(ProductQualifiedLeadButton.class, null, "uuid", request.getUuid());

                if (button == null) {
                    button = new ProductQualifiedLeadButton().setUuid(request.getUuid()).setAdded(now);
                    gr.save(button);
                }

                result[0] = button.getId();
            });

            return result[0];
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    /**
     * Same uuid list as getAlreadyProductQualifiedLeadButtonUuidList, with failures wrapped for
     * callers outside this class.
     */
    public List<String> getButtonsAutoOpenPopupAlready() throws ProductQualifiedLeadServiceException {
        try {
            final List<ProductQualifiedLeadButton> buttons = gr.getAll(ProductQualifiedLeadButton.class);
            return buttons.stream()
                    .map(ProductQualifiedLeadButton::getUuid)
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    private ProductQualifiedLeadConfigResponse open(final HttpEntity httpEntity) throws ProductQualifiedLeadServiceException {
        try {
            // A null entity passes null bytes on to signature extraction.
            final byte[] pqlFileRaw = httpEntity != null ? EntityUtils.toByteArray(httpEntity) : null;

            // The key stream is closed by the overload that reads it.
            final InputStream keyStream = licenseService.openPublicKey();

            return readProductQualifiedLeadConfigResponse(pqlFileRaw, keyStream);
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    private ProductQualifiedLeadConfigResponse readProductQualifiedLeadConfigResponse(byte[] pqlRaw, final InputStream publicKeyFileStream) throws ProductQualifiedLeadServiceException {
        try {
            if (publicKeyFileStream == null)
                throw new ProductQualifiedLeadServiceException(Lang.get("services.read.product.qualified.lead.missing.key"));

            // The key is read as exactly as many bytes as available() reports at this point.
            int size = publicKeyFileStream.available();

            byte[] key = IOUtils.readFully(publicKeyFileStream, size);

            final PublicKey publicKey = licenseService.readPublicKey(key);

            return readProductQualifiedLeadConfigResponse(pqlRaw, publicKey);
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        } finally {
            try {
                // A close failure is only printed, since the result or error is already decided.
                if (publicKeyFileStream != null) { publicKeyFileStream.close(); }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private ProductQualifiedLeadConfigResponse readProductQualifiedLeadConfigResponse(byte[] pqlRaw, final PublicKey publicKey) throws ProductQualifiedLeadServiceException {
        try {
            // extractBytes returns whether the signature verified and the payload bytes; only a
            // verified payload is parsed.
            final Pair<Boolean, byte[]> result = SigningUtils.extractBytes(pqlRaw, publicKey);

            if (!result.getOne())
                throw new ProductQualifiedLeadServiceException(Lang.get("services.read.product.qualified.lead.signature.invalid"));

            // Decoded with the platform default charset, since none is passed.
            final String fileContent = new String(result.getTwo());

            return readContents(fileContent);
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    private ProductQualifiedLeadConfigResponse readContents(final String content) throws ProductQualifiedLeadServiceException {
        // Both the download path and the local-file path end here, so both are held to the same
        // format version.
        final ProductQualifiedLeadConfigResponse response = gson.fromJson(content, ProductQualifiedLeadConfigResponse.class);

        if (response.getFormatVersion() != PQL_FORMAT_VERSION)
            throw new ProductQualifiedLeadServiceException(Lang.get("services.read.product.qualified.lead.format.version.not.supported"));

        return response;
    }

    /**
     * Checks run in order and the first failure logs an error and returns false, skipping all
     * later checks and entries.
     */
    private boolean validateProductQualifiedLeadResponse(ProductQualifiedLeadConfigResponse response) {
        final List<ProductQualifiedLeadHeaderResponse> headers = response.getHeaders();

        for (final ProductQualifiedLeadHeaderResponse header : headers) {
            if (header == null) {
                alerter.l7error("services.product.qualified.lead.header.null");
                return false;
            }

            // Headers need licenseTypes and toolbarText; an empty toolbarText still passes, as
            // only null is checked.
            if (header.getLicenseTypes() == null) {
                alerter.l7error("services.product.qualified.lead.field.required", "header.licenseType");
                return false;
            }

            if (header.getToolbarText() == null) {
                alerter.l7error("services.product.qualified.lead.field.required", "header.toolbarText");
                return false;
            }

            for (final ProcessingStrategy bean : processingStrategyBeans.values()) {
                final Pair<Boolean, String> result = bean.validate(header);

                if (!result.getOne()) {
                    // Strategy messages are logged as given, not as message keys.
                    alerter.error(result.getTwo());
                    return false;
                }
            }
        }

        final List<ProductQualifiedLeadButtonResponse> buttons = response.getButtons();

        for (final ProductQualifiedLeadButtonResponse button : buttons) {
            if (button == null) {
                alerter.l7error("services.product.qualified.lead.button.null");
                return false;
            }

            // Button uuid, image URL, text and index must each be non-null and non-empty.
            if (StringUtils.isEmpty(button.getUuid())) {
                alerter.l7error("services.product.qualified.lead.field.required", "button.uuid");
                return false;
            }

            if (StringUtils.isEmpty(button.getBtnImageUrl())) {
                alerter.l7error("services.product.qualified.lead.field.required", "button.btnImageUrl");
                return false;
            }

            if (StringUtils.isEmpty(button.getBtnText())) {
                alerter.l7error("services.product.qualified.lead.field.required", "button.btnText");
                return false;
            }

            if (StringUtils.isEmpty(button.getBtnIndex())) {
                alerter.l7error("services.product.qualified.lead.field.required", "button.btnIndex");
                return false;
            }

            // Length counts UTF-16 chars; for example, a 141-char title fails while 140 passes.
            if (button.getPopupTitle() != null && button.getPopupTitle().length() > POPUP_TITLE_LENGTH_MAX) {
                alerter.l7error("services.product.qualified.lead.field.max.length.exceed", "button.popupTitle");
                return false;
            }

            if (button.getPopupContent() != null && button.getPopupContent().length() > POPUP_CONTENT_LENGTH_MAX) {
                alerter.l7error("services.product.qualified.lead.field.max.length.exceed", "button.popupContent");
                return false;
            }

            for (final ProcessingStrategy bean : processingStrategyBeans.values()) {
                final Pair<Boolean, String> result = bean.validate(button);

                if (!result.getOne()) {
                    alerter.error(result.getTwo());
                    return false;
                }
            }
        }

        return true;
    }

    private ProductQualifiedLeadConfigResponse readProductQualifiedLeadConfig() throws ProductQualifiedLeadServiceException {
        final ProductQualifiedLeadConfigResponse pqlResponse;

        // A blank path such as "  " is treated like null and falls back to the download.
        if (customPqlFilePath != null && !customPqlFilePath.trim().isEmpty()) {
            pqlResponse = readProductQualifiedLeadConfigFromLocalFile(this.customPqlFilePath);
        } else {
            pqlResponse = readProductQualifiedLeadConfigFromWeb();
        }

        return pqlResponse;
    }

    private ProductQualifiedLeadConfigResponse readProductQualifiedLeadConfigFromLocalFile(final String path) throws ProductQualifiedLeadServiceException {
        try {
            final File file = new File(path);
            // Only the file-name part of the configured path is used, resolved under the relative
            // directory userdata; for example, "/opt/data/pql.json" reads "userdata/pql.json".
            final File targetFile = new File("userdata", file.getName());

            if (!targetFile.exists()) {
                throw new ProductQualifiedLeadServiceException(Lang.get("services.read.product.qualified.lead.missing.file", targetFile.getName()));
            }

            // A directory or an unreadable file fails with its own message, distinct from a
            // missing file.
            if (targetFile.isDirectory() || !targetFile.canRead()) {
                throw new ProductQualifiedLeadServiceException(Lang.get("services.read.product.qualified.lead.invalid.file", targetFile.getName()));
            }

            // Read as UTF-8 and passed directly to readContents.
            final String content = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8);

            return readContents(content);
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        }
    }

    private ProductQualifiedLeadConfigResponse readProductQualifiedLeadConfigFromWeb() throws ProductQualifiedLeadServiceException {
        HttpGet httpGet = null;
        CloseableHttpResponse response = null;
        HttpEntity responseEntity = null;

        try {
            // The configuration's download link comes from the product update information.
            final ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(true);

            final String pqlDownloadLink = updateCheckResponse.getPqlDownloadLink();

            // A missing link fails the read, which getProductQualifiedLeadConfig then caches as
            // null.
            if (pqlDownloadLink == null)
                throw new ProductQualifiedLeadServiceException(Lang.get("services.read.product.qualified.lead.missing.link"));

            alerter.l7info("services.read.product.qualified.lead.configuration.run", pqlDownloadLink);

            httpGet = new HttpGet(pqlDownloadLink);

            // Per-request timeouts: 10 seconds to connect and 30 seconds of socket inactivity.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(UPDATE_CONNECT_TIMEOUT)
                    .setSocketTimeout(UPDATE_SOCKET_TIMEOUT)
                    .build();

            httpGet.setConfig(requestConfig);

            // Both no-cache headers ask intermediate caches for a fresh copy, so a changed
            // configuration is seen at the next reload.
            httpGet.addHeader(new BasicHeader("Pragma", "no-cache"));
            httpGet.addHeader(new BasicHeader("Cache-Control", "no-cache"));

            response = httpClient.execute(httpGet);
            responseEntity = response.getEntity();

            // Only status 200 is parsed; for example, 404 Not Found becomes "404: Not Found", and
            // the ##### pattern prints the code without grouping separators.
            if (response.getStatusLine().getStatusCode() == 200) {
                final ProductQualifiedLeadConfigResponse result = open(responseEntity);

                alerter.l7info("services.read.product.qualified.lead.configuration.run2", result);

                return result;
            } else {
                String reason = MessageFormat.format("{0,number,#####}: {1}", response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase());

                throw new ProductQualifiedLeadServiceException(reason);
            }
        } catch (ProductQualifiedLeadServiceException e) {
            // This class's own exceptions are rethrown as they are, so their messages are not
            // wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new ProductQualifiedLeadServiceException(t);
        } finally {
            // Each cleanup step has its own try, so a failure in one still lets the next run;
            // consuming the entity lets the client reuse the connection.
            if (responseEntity != null) {
                try {
                    EntityUtils.consume(responseEntity);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            if (httpGet != null) {
                try {
                    httpGet.reset();
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
        }
    }
}
