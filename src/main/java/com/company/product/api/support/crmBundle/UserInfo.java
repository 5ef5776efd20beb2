/*
 * Both constructors exist; the all-args one takes fullName then email, so reordering the fields
 * changes what each argument sets.
 */
package com.company.product.api.support.crmBundle;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The user a CRM bundle is sent for.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class UserInfo {

    private String fullName;

    private String email;
}
