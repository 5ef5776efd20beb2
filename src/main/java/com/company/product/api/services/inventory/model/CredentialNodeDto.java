/*
 * Adds the credential type to the common node fields; @AllArgsConstructor thus takes that single
 * value and leaves the inherited fields unset.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a credential.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CredentialNodeDto extends InventoryNodeImpl {

    private ApiConstants.CREDENTIAL_TYPE credentialType;
}
