/*
 * Declares two update-check calls that take content to be hashed and return text; the second also
 * stores what it reads.
 */
package com.company.product.api.services.home.updateCheck;

/**
 * Remoting API of the UpdateCheckManagement action; UpdateCheckFacade implements it.
 */
public interface UpdateCheckManagement {

    String readProductUpdateCheckContent(String contentToBeHashed);

    String readAndStoreProductUpdateCheckContent(String contentToBeHashed);
}
