/*
 * Declares how the offer configuration is read and how buttons that have already opened on their
 * own are recorded. setAutoOpenAlready marks one button by its uuid, and getButtonsAutoOpenAlready
 * returns a list of uuid strings. Every call can fail with
 * ProductQualifiedLeadManagementException.
 */
package com.company.product.api.services.home.pql;

import com.company.product.api.services.home.pql.dto.ProductQualifiedLeadConfigDto;

import java.util.List;

/**
 * Remoting API of the ProductQualifiedLeadManagement action; ProductQualifiedLeadFacade implements it.
 */
public interface ProductQualifiedLeadManagement {

    ProductQualifiedLeadConfigDto getProductQualifiedLeadConfig() throws ProductQualifiedLeadManagementException;

    void setAutoOpenAlready(String buttonUuid) throws ProductQualifiedLeadManagementException;

    List<String> getButtonsAutoOpenAlready() throws ProductQualifiedLeadManagementException;
}
