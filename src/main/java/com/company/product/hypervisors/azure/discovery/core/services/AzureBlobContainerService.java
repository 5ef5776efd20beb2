/*
 * Looks up blob containers whose discoveryItem attribute equals the given item through
 * GenericResolver. It returns them either as a list or as a count, and wraps any failure in
 * AzureBlobContainerServiceException.
 */
package com.company.product.hypervisors.azure.discovery.core.services;

import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up the stored blob containers of an Azure storage account.
 */
@Service
public class AzureBlobContainerService {

    @Autowired
    private GenericResolver gr;

    public List<AzureBlobContainer> getByDiscoveryItem(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        try {
            // No restriction is passed. The match is on the discoveryItem attribute alone.
            return gr.getMultipleByAttribute(AzureBlobContainer.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw new AzureBlobContainerServiceException(t);
        }
    }

    public int getAzureBlobContainerCount(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        try {
            // Counts the matching containers without loading them.
            return gr.getInstanceCount(AzureBlobContainer.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw new AzureBlobContainerServiceException(t);
        }
    }
}
