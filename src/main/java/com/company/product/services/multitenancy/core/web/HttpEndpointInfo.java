/*
 * Builds, per tenant id, a fixed set of relative URL paths for the web endpoints this process
 * serves. The create factory is the only way to get an instance. It fills every view path with a
 * constant and then derives the API, entry and bmr paths from two inputs: the multitenant mode and
 * whether the tenant is the master tenant. Instances are not changed after create returns, so the
 * getters just read the precomputed strings.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.VersionService;

/**
 * Convenience class for different beans providing information about HTTP-endpoints
 * used by this process.
 */
public class HttpEndpointInfo {

    private String rootMain;
    private String rootTenant;
    private String entryPoint;

    private String router;
    private String mainView;
    private String loginView;
    private String jobEditorView;
    private String configurationView;
    private String mtView;
    private String tenantEditorView;
    private String activitiesView;
    private String calendarView;
    private String globalSearchView;

    private String autoUpdatingView;
    private String monitoringView;
    private String overviewView;

    private String bmrView;
    private String bmrPoint;
    private String bmrCreateBootableMediaView;
    private String setupRtrServiceView;

    private String api;

    /**
     * Read once in create from VersionService; it decides the shape of entryPoint and bmrPoint but
     * not of api.
     */
    private Boolean mtMode;

    private HttpEndpointInfo() {

    }


    public static HttpEndpointInfo create(String tid) {
        HttpEndpointInfo he = new HttpEndpointInfo();

        he.mtMode = VersionService.isMultitenantMode();

        he.rootMain = "/c";
        he.rootTenant = "/t";

        he.router = "/router";
        he.loginView = "/login";
        he.mainView = "/main";
        he.jobEditorView = "/jobEditor";
        he.tenantEditorView = "/tenantEditor";
        he.configurationView = "/configuration";
        he.mtView = "/mt";
        he.activitiesView = "/activities";
        he.calendarView = "/calendar";
        he.globalSearchView = "/globalsearch";

        he.autoUpdatingView = "/autoUpdating";
        he.monitoringView = "/monitoring";
        he.overviewView = "/overview";

        he.bmrView = "/bmr";
        he.bmrCreateBootableMediaView = "/bmrCreateBootableMedia";
        he.setupRtrServiceView ="/setupRtrService";


        // The api path ignores mtMode. For a master tenant it is "/c/api"; for any other tenant,
        // for example tid "42", it is "/t/42/c/api".
        he.api = MultitenancyInfoService.isMasterTenant(tid) ? he.rootMain + "/api" : he.rootTenant + '/' + tid + he.rootMain + "/api";
        // There are three cases. With mtMode on, a master tenant gets "/c/mt" and tenant "42" gets
        // "/t/42/c/main". With mtMode off, every tenant gets "/c/main".
        he.entryPoint = he.mtMode ? MultitenancyInfoService.isMasterTenant(tid) ? he.rootMain + "/mt" : he.rootTenant + '/' + tid + he.rootMain + he.mainView : he.rootMain + he.mainView;
        // This follows the same pattern as entryPoint but always ends in "/bmr". Only a non-master
        // tenant in mtMode gets a tenant prefix, for example "/t/42/c/bmr".
        he.bmrPoint = he.mtMode ? MultitenancyInfoService.isMasterTenant(tid) ? he.rootMain + he.bmrView : he.rootTenant + '/' + tid + he.rootMain + he.bmrView : he.rootMain + he.bmrView;
        return he;
    }


    public String getApi() {
        return api;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    /**
     * The result does not depend on the tenant: it is always "/c/login".
     */
    public String getLoginPoint() {
        return rootMain + loginView;
    }

    public String getBmrPoint() {
        return bmrPoint;
    }

}
