/*
 * Lets an Authentication expose the account it stands for to BasicAccountInfo.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;

/**
 * An authentication that carries the account it stands for.
 */
public interface AccountInfoSupport {

    AccountInfo getAccountInfo();
}
