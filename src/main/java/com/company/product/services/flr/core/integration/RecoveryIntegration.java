/*
 * Defines the contract that each application type fills so that item recovery can treat those
 * types alike. Implementations return fixed data: extensions, a type-code table and container
 * classes. They also order a listing, resolve search attributes and convert download options.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.flr.FlrConstants;

import java.util.List;
import java.util.Map;

/**
 * What item recovery knows of one application type (none for plain file systems): its database
 * files, the item types that its sessions report, which of them hold other items, how listings are
 * ordered, which attributes a search can match and which download options it takes.
 */
public interface RecoveryIntegration {

    /**
     * The application type that the implementation serves; the shown implementations return a
     * constant.
     */
    FlrConstants.APP_TYPE getType();

    /**
     * The file extensions of the application's database files.
     */
    List<String> getSupportedAppDbExtensions();

    /**
     * The model class of each item type code that the application's sessions report.
     */
    Map<Float, Class> getTypeToClassMapping();

    /**
     * The model classes whose items hold other items.
     */
    List<Class> getContainerClasses();

    /**
     * Reorders the array in place; the shown implementations return at once on null or fewer than
     * two items.
     */
    void sortListResult(ApplicationItem[] files);

    /**
     * Resolves an attribute by name; the shown implementations throw for a name that the enum does
     * not hold.
     */
    OlrSearchAttribute getSearchAttribute(String searchAttribute);

    /**
     * Turns request option strings into download options; the shown implementations always return
     * an empty list.
     */
    List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options);

    /**
     * The localized application name shown in events.
     */
    String getApplicationTypeEventDisplayName();

    /**
     * Which items a listing of the application's database shows.
     */
    FlrConstants.LIST_FILTER getListFilterByApp();
}
