/*
 * Holds the full details read for one contact. Most values are plain strings, and the repeated
 * ones are arrays of typed entries. Setters chain and return this class.
 */
package com.company.product.api.services.recovery.dto.exchange;

import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The details of a contact.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class ContactExtendedInfoDto extends OlrExtendedInfoDto {

    private String name;

    private String position;

    private String company;

    private String website;

    private String im;

    private String homePhone;

    private String businessAddress;

    private String notes;

    /**
     * Raw image bytes. The constructor stores the caller's array itself, so later changes to that
     * array show here.
     */
    private byte[] photo;

    /**
     * Each entry carries its own kind in type, so several phones, sites or addresses of one
     * contact can be told apart.
     */
    private ContactPropertyDto[] phones;

    private ContactPropertyDto[] webSites;

    private ContactPropertyDto[] addresses;

    private String significantOther;

    private String yomiCompany;

    private String yomiName;

    private String nickname;

    private String other;

    private DateTime birthday;

    private DateTime anniversary;

    private String firstName;

    private String lastName;

    private String middleName;

    private String suffix;

    private String title;

    private String manager;

    private String assistant;

    /**
     * Fills only eight fields. Name, the name parts, phones, sites, addresses, dates and the rest
     * stay null until set through the chained setters, since no all-arguments constructor exists.
     */
    public ContactExtendedInfoDto(String position, String company, String website, String im, String homePhone,
                                  String businessAddress, String notes, byte[] photo) {
        this.position = position;
        this.company = company;
        this.website = website;
        this.im = im;
        this.homePhone = homePhone;
        this.businessAddress = businessAddress;
        this.notes = notes;
        this.photo = photo;
    }
}
