/*
 * Models a mailbox contact as an Exchange item, with its email address, two phone numbers and
 * optional details in info. toString prints only the email address besides the inherited output.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A contact of a mailbox. The details are loaded into the info on request.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"emailAddress"})
@NoArgsConstructor
@Accessors(chain = true)
public class Contact extends ExchangeItem {

    private String emailAddress;
    private String businessPhone;
    private String cellPhone;
    private ContactExtendedInfo info;

    // Sets uuid, name and parent path on the base item but leaves size and flags untouched. A
    // no-argument constructor also exists for filling everything by setters.
    public Contact(String uuid, String name, String emailAddress, String businessPhone, String cellPhone,
                   String parentFolderPath, ContactExtendedInfo info) {
        setUuid(uuid);
        setName(name);
        setParentFolderPath(parentFolderPath);
        this.emailAddress = emailAddress;
        this.businessPhone = businessPhone;
        this.cellPhone = cellPhone;
        this.info = info;
    }
}
