/*
 * uuid names the button in the auto-open calls. btnIndex is boxed and may be null, and popupDto
 * holds the popup it opens.
 */
package com.company.product.api.services.home.pql.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A button of a product offer and the popup it opens.
 */
@Data
@Accessors(chain = true)
public class ProductQualifiedLeadButtonDto {

    private String uuid;
    private String btnImageUrl;
    private String btnText;
    private String btnTooltip;
    private Integer btnIndex;
    private ProductQualifiedLeadPopupDto popupDto;
}
