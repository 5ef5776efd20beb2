/*
 * Adds the id of an existing entry to the create request's fields, for updates.
 */
package com.company.product.services.ipac.core.call;

public class UpdateIpAccessControlRequest extends CreateIpAccessControlRequest {

    private Long id;

    public Long getId() {
        return id;
    }

    public UpdateIpAccessControlRequest setId(Long id) {
        this.id = id;
        return this;
    }
}
