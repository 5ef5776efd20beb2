/*
 * Holds the button, content, image and title of an offer popup; the chained Lombok setters return
 * the object.
 */
package com.company.product.api.services.home.pql.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The popup of a product offer.
 */
@Data
@Accessors(chain = true)
public class ProductQualifiedLeadPopupDto {

    private String popupBtnColor;
    private String popupBtnLink;
    private String popupBtnText;
    private String popupContent;
    private String popupImageUrl;
    private String popupImageLink;
    private String popupTitle;
    /**
     * Primitive, so a popup that never sets it does not open on page load.
     */
    private boolean popupOpenOnPageLoad;
}
