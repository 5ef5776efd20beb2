/*
 * Tests the geo location rule for product qualified lead buttons. validate refuses a button whose
 * country list is present but empty. match reads the geolocation entry that collect leaves in the
 * context, accepts a button that lists that country or lists none, and refuses the rest with a
 * localized message naming the button's list.
 */
package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.Pair;
import com.company.product.services.home.pql.core.call.ProductQualifiedLeadButtonResponse;
import com.company.product.services.home.pql.core.expression.PqlList;
import com.company.product.services.i18n.Lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeoLocationProcessingStrategyTest {

    private final GeoLocationProcessingStrategy strategy = new GeoLocationProcessingStrategy();

    /**
     * Builds a button with a fixed uuid whose country list holds the given codes; with no
     * arguments the list is present but empty.
     */
    private static ProductQualifiedLeadButtonResponse button(String... countries) {
        return new ProductQualifiedLeadButtonResponse().setUuid("b-1").setGeoLocations(new PqlList(List.of(countries)));
    }

    @Test
    void aButtonThatNamesCountriesMustNameAtLeastOne() {
        // The refusal message names the field button.geoLocations through the empty list key.
        Pair<Boolean, String> empty = strategy.validate(button());
        assertFalse(empty.getOne());
        assertEquals(Lang.get("services.product.qualified.lead.field.empty.list", "button.geoLocations"), empty.getTwo());

        assertTrue(strategy.validate(button("DE")).getOne());
        // A button with no country list at all passes validation, unlike one whose list is empty.
        assertTrue(strategy.validate(new ProductQualifiedLeadButtonResponse()).getOne());
    }

    @Test
    void aButtonIsShownOnlyInTheCountriesItNames() throws Exception {
        Map<String, Object> context = new HashMap<>();
        context.put("geolocation", "de");
        // collect leaves an existing geolocation entry as it stands, so match below sees "de".
        strategy.collect(context);
        assertEquals("de", context.get("geolocation"));

        // The button holds upper case codes and the context a lower case one, so the match ignores
        // case: "de" matches "DE".
        assertTrue(strategy.match(button("FR", "DE"), context).getOne());
        // A button that names no countries is shown everywhere.
        assertTrue(strategy.match(new ProductQualifiedLeadButtonResponse(), context).getOne());

        ProductQualifiedLeadButtonResponse elsewhere = button("FR", "US");
        Pair<Boolean, String> rejected = strategy.match(elsewhere, context);
        assertFalse(rejected.getOne());
        // The refusal text is built from the button's own list, here FR and US.
        assertEquals(Lang.get("services.refine.product.qualified.lead.geo.location.not.match", elsewhere.getGeoLocations()), rejected.getTwo());
    }
}
