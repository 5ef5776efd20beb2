/*
 * Holds the loaded details of a contact. The constructor takes the common fields; everything from
 * name and phones through manager is filled later with chained setters, and name can only be set
 * that way. Multi-valued data is kept as lists of ContactProperty, each value paired with its
 * kind. toString prints only name and company.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The details of a contact. The photo is given as a data URI and kept as its bytes.
 */
@Getter
@Setter
@ToString(of = {"name", "company"})
@NoArgsConstructor
@Accessors(chain = true)
public class ContactExtendedInfo implements ApplicationItemExtendedInfo {

    private String name;
    private String position;
    private String company;
    private String website;
    private String im;
    private String homePhone;
    private String businessAddress;
    private String notes;
    private byte[] photo;
    private List<String> categories;
    private List<ContactProperty> phones;
    private List<ContactProperty> webSites;
    private List<ContactProperty> addresses;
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

    public ContactExtendedInfo(String position, String company, String website, String im, String homePhone,
                               String businessAddress, String notes, String photo, List<String> categories) {
        this.position = position;
        this.company = company;
        this.website = website;
        this.im = im;
        this.homePhone = homePhone;
        this.businessAddress = businessAddress;
        this.notes = notes;
        // Routing through setPhoto means the constructor and later callers store the photo the
        // same way.
        setPhoto(photo);
        this.categories = categories;
    }

    // Stores the UTF-8 bytes of the string exactly as given; nothing is decoded, so a data URI
    // keeps its prefix and its text form. Because this method exists, Lombok makes no
    // setPhoto(byte[]). A null photo stays null.
    public ContactExtendedInfo setPhoto(String photo) {
        this.photo = photo == null ? null : photo.getBytes(StandardCharsets.UTF_8);
        return this;
    }
}
