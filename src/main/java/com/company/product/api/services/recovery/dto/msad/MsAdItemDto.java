/*
 * Lists a directory object with its description and a text form of its kind. The constructor sets
 * name through the inherited setter and ignores the returned this.
 */
package com.company.product.api.services.recovery.dto.msad;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An object of Active Directory.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class MsAdItemDto extends RecoverableItemDto {

    private String description;

    /**
     * The kind of the object, as a text.
     */
    private String typeText;

    /**
     * Takes name as its first argument, unlike the other item constructors here, which leave base
     * fields for later.
     */
    public MsAdItemDto(String name, String description, String typeText) {
        setName(name);
        this.description = description;
        this.typeText = typeText;
    }
}
