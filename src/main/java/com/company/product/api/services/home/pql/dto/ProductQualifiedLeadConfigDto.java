/*
 * Holds the toolbar's text and colours and the list of offer buttons; Lombok generates the
 * accessors, and its setters return the object so calls chain.
 */
package com.company.product.api.services.home.pql.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The toolbar and the buttons of the product offers to show.
 */
@Data
@Accessors(chain = true)
public class ProductQualifiedLeadConfigDto {

    private String toolbarText;
    private String toolbarColor;
    private String toolbarTextColor;
    private List<ProductQualifiedLeadButtonDto> buttonDtoList;
}
