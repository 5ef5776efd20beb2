/*
 * Supplies the site knowledge that item recovery needs for one application type. One type code
 * maps to SharePointItem, which is also the only container class. sortListResult therefore puts
 * every SharePointItem before items of any other class, and orders each group by name. Search
 * attribute names resolve through a shared enum, and requests take no database extensions or
 * download options. All state is static and built once.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Item recovery of Microsoft 365 SharePoint sites: sites, lists, libraries and their items.
 */
@Service
public class SharePointRecoveryIntegration implements RecoveryIntegration {

    /**
     * Holds only the site type code; any other reported code has no entry and looks up as null.
     */
    private static final Map<Float, Class> TYPE_TO_CLASS;

    static {
        Map<Float, Class> mapping = new HashMap<>();
        mapping.put(FlrConstants.TYPE_SHARE_POINT_SITE, SharePointItem.class);
        // Made unmodifiable because the static map is returned to every caller; a put throws
        // UnsupportedOperationException.
        TYPE_TO_CLASS = Collections.unmodifiableMap(mapping);
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.SHARE_POINT;
    }

    @Override
    public List<String> getSupportedAppDbExtensions() {
        // Returns an empty list, so the application claims no database file extensions.
        return Collections.emptyList();
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        return TYPE_TO_CLASS;
    }

    @Override
    public List<Class> getContainerClasses() {
        // SharePointItem is the only container class, so every SharePointItem counts as a
        // container whatever it stands for.
        return Arrays.<Class>asList(SharePointItem.class);
    }

    /**
     * Containers first, then the other items, each group by name ignoring case; nameless items
     * last.
     */
    @Override
    public void sortListResult(ApplicationItem[] files) {
        // Nothing to reorder for null or fewer than two items; the array is left as it is.
        if (files == null || files.length < 2) {
            return;
        }
        // Read once before sorting so that each comparison does not rebuild the list.
        List<Class> containers = getContainerClasses();
        // In-place, stable sort: items that compare as equal keep the order in which they arrived.
        Arrays.sort(files, (f1, f2) -> {
            boolean c1 = containers.stream().anyMatch(c -> c.isInstance(f1));
            boolean c2 = containers.stream().anyMatch(c -> c.isInstance(f2));
            if (c1 != c2) {
                // Example: a SharePointItem against an item of another class returns -1, so the
                // SharePointItem comes first regardless of name.
                return c1 ? -1 : 1;
            }
            if (f1.getName() == null || f2.getName() == null) {
                // A nameless item sorts after a named one; two nameless items compare as 0.
                return f1.getName() == null ? (f2.getName() == null ? 0 : 1) : -1;
            }
            // Case is ignored, so "Site" and "site" tie and keep their input order.
            return f1.getName().compareToIgnoreCase(f2.getName());
        });
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(String searchAttribute) {
        // Shares the mail application's attribute enum; valueOf throws for names it does not hold
        // and for null.
        return ExchangeConstants.SEARCH_ATTRIBUTE.valueOf(searchAttribute);
    }

    /**
     * The application takes no download options.
     */
    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        return Collections.emptyList();
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        // The localized application name for events.
        return Lang.get("services.olr.office365.sharepoint.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        return FlrConstants.LIST_FILTER.NORMAL;
    }
}
