/*
 * Holds the properties of one directory object as an ordered list of name and value pairs. The
 * list stays null unless it is set or passed to the constructor.
 */
package com.company.product.api.services.recovery.dto.msad;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The properties of an Active Directory object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class ItemExtendedInfoDto extends OlrExtendedInfoDto {

    private List<PropertyDto> properties;
}
