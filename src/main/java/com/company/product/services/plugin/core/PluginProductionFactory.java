/*
 * Maps each plugin type to a new plugin instance, creating a fresh object on every call rather
 * than reusing one. A switch resolves the type, and each case names a controller package's
 * PluginImpl.
 */
package com.company.product.services.plugin.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.nakivo.nbr.controller.vmware.PluginImpl;

public class PluginProductionFactory implements PluginFactory {
    @Override
    public Plugin createPlugin(PluginConstants.PLUGIN_TYPE type) {
        // A null type makes this switch throw NullPointerException before any case runs.
        switch (type) {
            // UNIVERSAL shares the imported VMware implementation with the VMWARE case, so both
            // produce the same class.
            case UNIVERSAL: {
                return new PluginImpl();
            }
            case AWS: {
                return new com.nakivo.nbr.controller.aws.PluginImpl();
            }
            case VMWARE: {
                return new PluginImpl();
            }
            case HYPERV: {
                return new com.nakivo.nbr.controller.hyperv.PluginImpl();
            }
            case PHYSICAL: {
                return new com.nakivo.nbr.controller.physical.PluginImpl();
            }
            case NUTANIX: {
                return new com.nakivo.nbr.controller.nutanix.PluginImpl();
            }
            case OFFICE365: {
                return new com.nakivo.nbr.controller.office365.PluginImpl();
            }
            case VCLOUD: {
                return new com.nakivo.nbr.controller.vcloud.PluginImpl();
            }
            case NAS: {
                return new com.nakivo.nbr.controller.nas.PluginImpl();
            }
            case PROXMOX: {
                return new com.nakivo.nbr.controller.proxmox.PluginImpl();
            }
            // Any type with no case above reaches here and fails with FeatureNotSupportedException
            // instead of returning null.
            default: {
                throw new FeatureNotSupportedException("unknown plugin type");
            }
        }
    }
}
