/*
 * Lists a contact with its address and two phone numbers beside the base fields. The
 * three-argument constructor leaves uuid, name and the other base fields unset; set them
 * afterwards through the inherited setters, which return the base type.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A contact of Exchange.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ContactDto extends RecoverableItemDto {

    private String emailAddress;

    private String businessPhone;

    private String cellPhone;

    public ContactDto(String emailAddress, String businessPhone, String cellPhone) {
        this.emailAddress = emailAddress;
        this.businessPhone = businessPhone;
        this.cellPhone = cellPhone;
    }
}
