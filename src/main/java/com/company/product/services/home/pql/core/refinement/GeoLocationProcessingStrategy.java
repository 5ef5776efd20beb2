/*
 * Filters product-qualified-lead buttons by a country code that an IP lookup service returns; the
 * service's URL comes from the update-check info. validate rejects a button that declares geo
 * locations but leaves the list empty. collect puts the country code into the shared context under
 * the "geolocation" key. match then compares each button's geo locations against that code, so
 * collect must run on the same context before match. The lookup result is cached in a static field
 * shared by all instances.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.ProductQualifiedLeadServiceException;
import com.company.product.services.home.pql.core.call.IpLookupResponse;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.HttpClientUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Product-qualified-lead processing strategy for geolocations: <br/>
 * - fetches the current country through an IP lookup; <br/>
 * - checks geo location of button and skip this button if it is not matched; <br/>
 */
@Service
public class GeoLocationProcessingStrategy implements ProcessingStrategy {
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private UpdateCheckService updateCheckService;

    /**
     * Context key that collect writes and match reads.
     */
    private final static String GEO_LOCATION = "geolocation";

    /**
     * Holds the first successful lookup for the life of the class. A failed lookup stores nothing,
     * so the next call tries again.
     */
    private static volatile IpLookupResponse ipLookupResponse = null;

    private Gson gson = SerializationUtils.getSharedGsonInstance();

    /**
     * Null input and objects that are not buttons always pass with an empty reason. Only buttons
     * can fail here.
     */
    @Override
    public Pair<Boolean, String> validate(Object obj) {
        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            boolean result = true;
            String reason = "";
            if (button.hasGeoLocations()) {
                PqlList locationList = button.getGeoLocations();
                // A declared but empty list could never contain any country, so it is reported as
                // a configuration error instead of silently hiding the button.
                if (locationList.isEmpty()) {
                    reason = Lang.get("services.product.qualified.lead.field.empty.list", "button.geoLocations");
                    result = false;
                }
            }
            return new ImmutablePair(result, reason);
        } else {
            return new ImmutablePair(Boolean.TRUE, "");
        }
    }

    @Override
    public void collect(Map<String, Object> context) throws Exception {
        // The lookup runs only when the key is absent, so a country already in the context is
        // reused. A lookup failure propagates to the caller and nothing is stored.
        if (!context.containsKey(GEO_LOCATION)) {
            IpLookupResponse resp = lookupIp();
            String countryCode = resp.getCountryCode();
            context.put(GEO_LOCATION, countryCode);
        }
    }

    @Override
    public Pair<Boolean, String> match(Object obj, Map<String, Object> context) {
        // This is null if collect has not run on this context.
        String countryCode = (String) context.get(GEO_LOCATION);
        if (obj != null && obj instanceof ProductQualifiedLeadButtonResponse) {
            ProductQualifiedLeadButtonResponse button = (ProductQualifiedLeadButtonResponse) obj;
            // A button with no geo locations matches every country. For example, with locations
            // containing "DE", country "DE" gives true and "FR" gives false, and the reason then
            // lists the configured locations.
            Boolean result = !button.hasGeoLocations() || button.getGeoLocations().contains(countryCode);
            String reason = result ? "" :
                    Lang.get("services.refine.product.qualified.lead.geo.location.not.match", button.getGeoLocations());
            return new ImmutablePair(result, reason);
        } else {
            return new ImmutablePair(Boolean.TRUE, "");
        }
    }

    /**
     * Returns the cached response if there is one. Otherwise it reads the lookup URL from the
     * update-check info, issues a GET, requires status 200 and a body, parses the JSON, and caches
     * the result before returning it.
     */
    private IpLookupResponse lookupIp() throws Exception {
        if (ipLookupResponse != null) {
            return ipLookupResponse;
        }
        CloseableHttpClient httpClient = null;
        HttpGet httpGet = null;
        try {
            httpClient = HttpClientUtils.createHttpClient(
                    10000,
                    60000,
                    60000,
                    !VersionService.isProductionMode());
            ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(true);
            httpGet = new HttpGet(updateCheckResponse.getIpLookupUrl());
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                HttpEntity responseEntity = response.getEntity();

                // Any status other than 200 becomes an exception whose message looks like "404:
                // Not Found". The "#####" pattern prints the code without grouping separators.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    String reason = MessageFormat.format("{0,number,#####}: {1}", response.getStatusLine().getStatusCode(),
                            response.getStatusLine().getReasonPhrase());
                    throw new ProductQualifiedLeadServiceException(reason);
                }

                // A response without an entity is treated as empty and fails the same way as a
                // missing body.
                String responseText = responseEntity != null ? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8) : null;
                if (responseText == null) {
                    throw new ProductQualifiedLeadServiceException(Lang.get("services.update.check.empty.response"));
                }
                IpLookupResponse lookupResponse = gson.fromJson(responseText, IpLookupResponse.class);
                // The cache is written only after parsing succeeds, so a body that cannot be
                // parsed leaves it empty.
                ipLookupResponse = lookupResponse;
                return lookupResponse;
            }
        } finally {
            // Cleanup runs on success and on failure. Errors from abort and close are only sent to
            // the alerter, so they never replace the returned value or the exception already
            // thrown.
            if (httpGet != null) {
                try {
                    httpGet.abort();
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    alerter.error(e);
                }
            }
        }
    }
}
