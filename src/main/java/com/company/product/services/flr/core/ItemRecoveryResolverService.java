/*
 * Answers each question through the RecoveryIntegration implementations found by
 * IntegrationLocatorService, asking either all of them in turn or the one registered for an
 * application type. Answers that do not depend on a type, such as file-system containers, are
 * settled before any integration is asked. The integrations are looked up again on every call, so
 * nothing is cached here.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Answers the questions about recovered items that depend on their application type, through the
 * recovery integration of each type.
 */
@Service
public class ItemRecoveryResolverService implements TenantLifecycleAware {

    /**
     * Asked for the RecoveryIntegration set anew on every call.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Whether the item holds other items: a disk, partition or folder of a file system, or an
     * application item of a container class of any application.
     */
    public boolean isContainer(boolean olrSupport, RestorableItem item) {
        // File-system disks, partitions and folders count as containers without consulting any
        // integration.
        if (item instanceof FlrFolder || item instanceof FlrDisk || item instanceof FlrPartition) {
            return true;
        }
        // With olrSupport false, only ApplicationItem instances are tested against the
        // integrations, and every other item is not a container. The first integration listing a
        // class that the item is an instance of decides the answer.
        if (olrSupport || item instanceof ApplicationItem) {
            for (RecoveryIntegration integration : getIntegrations()) {
                for (Class containerClass : integration.getContainerClasses()) {
                    if (containerClass.isInstance(item)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The model class of an item type code, looked up in every application; null when no
     * application knows the code.
     */
    public Class convertTypeToClass(Float type) {
        // Integrations are asked in iteration order and the first one mapping the code wins, so if
        // two of them mapped the same code, the earlier one's class would be returned. An
        // integration with a null mapping is skipped.
        for (RecoveryIntegration integration : getIntegrations()) {
            Map<Float, Class> mapping = integration.getTypeToClassMapping();
            if (mapping != null && mapping.containsKey(type)) {
                return mapping.get(type);
            }
        }
        return null;
    }

    public OlrSearchAttribute convertSearchAttribute(FlrConstants.APP_TYPE type, String searchAttribute) {
        // Requires an integration registered for the type, or for NONE when the type is null,
        // because the result is used without a null check.
        return getIntegration(type).getSearchAttribute(searchAttribute);
    }

    public List<? extends OlrDownloadRequest.DownloadOption> convertOptions(FlrConstants.APP_TYPE type, Map<String, String> options) {
        RecoveryIntegration integration = getIntegration(type);
        // When no integration is registered for the type, the result is an empty list rather than
        // null.
        return integration == null ? Collections.emptyList() : integration.convertSupportedOptions(options);
    }

    public void sortListResult(FlrConstants.APP_TYPE type, ApplicationItem[] items) {
        // Without an integration the array keeps its given order; otherwise it is sorted in place.
        RecoveryIntegration integration = getIntegration(type);
        if (integration != null) {
            integration.sortListResult(items);
        }
    }

    private RecoveryIntegration getIntegration(FlrConstants.APP_TYPE type) {
        // A null type is looked up as NONE. convertOptions and sortListResult treat a null result
        // as meaning no integration is registered.
        return integrationLocatorService.getIntegrations(RecoveryIntegration.class)
                .get(type == null ? FlrConstants.APP_TYPE.NONE : type);
    }

    private Iterable<RecoveryIntegration> getIntegrations() {
        return integrationLocatorService.getIntegrations(RecoveryIntegration.class).getIntegrations();
    }
}
