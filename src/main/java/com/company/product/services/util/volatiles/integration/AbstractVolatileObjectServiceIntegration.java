/*
 * Shared removal path for volatile object integrations. A subclass supplies the endpoint where an
 * object lives and picks the plugin service that can remove it, and removePluginObject does the
 * rest. It creates a plugin instance for the object's hypervisor type, turns the stored object
 * into a RemoveVolatileObjectRequest and hands it to that service. Every failure leaves as a
 * VolatileObjectServiceException.
 */
package com.company.product.services.util.volatiles.integration;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the volatile object integrations. An object that a plugin created is removed through
 * that plugin: the subclass tells where it is ({@link #constructEndpointInfo}) and which service of
 * the plugin removes it ({@link #getService}).
 */
public abstract class AbstractVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

    /**
     * Reads the details stored with the volatile objects.
     */
    protected static final Gson gson = SerializationUtils.createGsonSerializer().create();

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    /**
     * Creates the plugin instance that carries out each removal.
     */
    @Autowired
    private PluginService volatilePluginService;

    /**
     * Where the object is, null when that cannot be told.
     */
    protected abstract EndpointInfo constructEndpointInfo(VolatileObject vo, VolatileObjectInfo voInfo);

    /**
     * The service of the plugin that removes objects.
     */
    protected abstract SupportsVolatileObjectProcessing getService(Plugin plugin);

    /**
     * Has the plugin of the object's hypervisor type remove it; the listener gets the plugin's
     * events.
     */
    protected void removePluginObject(VolatileObject vo, VolatileObjectInfo voInfo, PluginEventListener listener)
            throws VolatileObjectServiceException {
        try {
            EndpointInfo endpointInfo = constructEndpointInfo(vo, voInfo);
            // Without an endpoint the object cannot be reached, so the call fails early with a
            // localized message naming the object.
            if (endpointInfo == null) {
                throw new VolatileObjectServiceException(Lang.get("services.volatile.no.endpoint", vo.getName()));
            }
            PluginConstants.PLUGIN_TYPE pluginType = PluginDtoHelperService.toPluginType(vo.getHvType());
            // A new plugin instance is made for each removal, and it logs to the main and dump
            // alerters.
            Plugin plugin = volatilePluginService.createPluginInstance(pluginType, new PluginLogServiceImpl(alerter, alerterDump));
            SupportsVolatileObjectProcessing service = getService(plugin);
            // A stored failure count of null is sent as 0, so the plugin always gets a number of
            // earlier failed attempts.
            RemoveVolatileObjectRequest request = new RemoveVolatileObjectRequest()
                    .setObjectType(vo.getObjectTypeId())
                    .setObjectIdentifier(vo.getObjectId())
                    .setParentType(vo.getParentTypeId())
                    .setParentIdentifier(vo.getParentId())
                    .setFailureCount(vo.getFailureCount() == null ? 0 : vo.getFailureCount())
                    .setPluginEventListener(listener);
            service.remove(request);
        } catch (VolatileObjectServiceException e) {
            // Rethrown unchanged so that the localized no-endpoint error, and any exception of
            // this type from the plugin, is not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            // Everything else, Errors included, is wrapped so that callers handle a single
            // exception type.
            throw new VolatileObjectServiceException(t);
        }
    }
}
