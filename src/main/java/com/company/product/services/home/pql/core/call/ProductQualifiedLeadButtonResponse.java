/*
 * A data holder for one button, with Lombok-generated chained getters and setters, equals,
 * hashCode and toString.
 */
package com.company.product.services.home.pql.core.call;

import com.company.product.services.home.pql.core.expression.PqlList;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A button of the product-qualified-lead configuration and the popup it opens. Flags and the index
 * are kept as the text the configuration holds.
 */
@Data
@Accessors(chain = true)
public class ProductQualifiedLeadButtonResponse {

    private String uuid;
    private String btnImageUrl;
    private String btnText;
    private String btnTooltip;
    private String btnIndex;
    private String popupTitle;
    private String popupContent;
    private String popupImageUrl;
    private String popupImageLink;
    private String popupBtnText;
    private String popupBtnColor;
    private String popupBtnLink;
    private String popupOpenOnPageLoad;
    /**
     * The country codes the button is shown in; null shows it everywhere.
     */
    private PqlList geoLocations;

    /**
     * True for an empty list too, so only null counts as having no list.
     */
    public boolean hasGeoLocations() {
        return geoLocations != null;
    }
}
