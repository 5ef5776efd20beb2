/*
 * Holds the loaded details of an email. The constructor takes the attachments, body type, both
 * bodies, cc and embedded attachments, while name and recipients come later through chained
 * setters. toString prints only name, type and cc, so the bodies are not printed.
 */
package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The details of an email: its attachments, its body (with an alternative body in another format),
 * the copy recipients shown joined, all senders and recipients, and the items embedded in it.
 */
@Getter
@Setter
@ToString(of = {"name", "type", "cc"})
@NoArgsConstructor
@Accessors(chain = true)
public class EmailExtendedInfo implements ApplicationItemExtendedInfo {

    private String name;
    private EmailAttachment[] attachments;
    private InfoType type;
    private byte[] body;
    private byte[] bodyAlternative;
    private String cc;
    private List<RecipientInfo> recipients;
    private List<EmailAttachment> embeddedAttachments;

    public EmailExtendedInfo(EmailAttachment[] attachments, InfoType type, byte[] body, byte[] bodyAlternative, String[] cc,
                             List<EmailAttachment> embeddedAttachments) {
        this.attachments = attachments;
        this.type = type;
        this.body = body;
        this.bodyAlternative = bodyAlternative;
        setCc(cc);
        this.embeddedAttachments = embeddedAttachments;
    }

    // Replaces Lombok's setCc(String), so cc can only be set as an array. The array is joined with
    // a comma and a space, so {a, b} becomes "a, b". A null array leaves cc null, and an empty
    // array gives an empty string.
    public EmailExtendedInfo setCc(String[] cc) {
        this.cc = cc == null ? null : String.join(", ", cc);
        return this;
    }
}
