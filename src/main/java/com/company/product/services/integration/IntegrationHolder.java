/*
 * Holds one integration implementation per enum discriminator and resolves the one to use, either
 * from a key directly or from an item vid whose type info supplies the key. The lookup methods
 * never return null: when nothing is found they throw FeatureNotSupportedException.
 */
package com.company.product.services.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class IntegrationHolder<T> {
    /**
     * Stored as passed in. The key set and values returned below are views of this map, not
     * copies.
     */
    private Map<Enum, T> integrations;

    public IntegrationHolder(Map<Enum, T> integrations) {
        this.integrations = integrations;
    }

    public Set<Enum> getIntegrationKeys(){
        return integrations.keySet();
    }

    public Collection<T> getIntegrations(){
        return integrations.values();
    }

    public boolean exists(Enum<?> key){
        return integrations.containsKey(key);
    }

    /**
     * returns integration by key. throws FeatureNotSupportedException if integration isn't found
     */
    public T get(Enum<?> key){
        // A key that is mapped to a null value is treated the same as an absent key.
        T integration = integrations.get(key);
        if(integration == null){
            throw new FeatureNotSupportedException("unknown integration discriminator: " + key);
        }
        return integration;
    }

    public T getByVid(String someItemVid){
        // The map key here is the HvType from the vid's TypeInfo, not the vid itself.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(someItemVid);
        T integration = integrations.get(typeInfo.getHvType());
        if(integration == null){
            throw new FeatureNotSupportedException("unknown integration discriminator: " + typeInfo.getHvType());
        }
        return integration;
    }

}
