/*
 * Carries a folder name, a tenant id and two flags for a folder lookup, all set once through the
 * all-args constructor.
 */
package com.company.product.services.util.storage.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetFolderRequest {
    private String name;
    private String tid;
    private boolean silent;
    private boolean skipValidation;
}
