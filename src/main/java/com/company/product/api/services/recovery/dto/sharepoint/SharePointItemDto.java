/*
 * Lists a site, library, list or list item with its fields as a string-to-string map. The map is
 * stored as passed, not copied.
 */
package com.company.product.api.services.recovery.dto.sharepoint;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A SharePoint site, library, list or list item, with its fields.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SharePointItemDto extends RecoverableItemDto {

    private Map<String, String> fields;

    /**
     * Whether a list item has attachments.
     */
    private boolean attachments;

    /**
     * Sets only fields and attachments; uuid, name and the other base fields are set afterwards
     * through the inherited setters.
     */
    public SharePointItemDto(Map<String, String> fields, boolean attachments) {
        this.fields = fields;
        this.attachments = attachments;
    }
}
