/*
 * Caches one NetAppApiAccessor per distinct set of connection settings taken from a discovery
 * item, building it on the first request and returning the stored instance after that. The cache
 * is a static map shared by every instance of this service, and the lookup, creation and store all
 * run under one static lock, so concurrent callers with the same settings get the same accessor.
 * If creation fails, nothing is stored and the cause is wrapped in NetAppServiceException.
 */
package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.lib.netapp.api.accessor.NetAppApiAccessor;
import com.company.product.lib.netapp.dto.NetAppServerDto;
import com.company.product.services.core.facade.DtoHelperService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class NetAppApiService {

    /**
     * Static, so it guards the shared map across all instances; holding it over check-then-create
     * stops two threads from building two accessors for one key.
     */
    private static final Object LOCK = new Object();
    /**
     * Keyed by getAccessorCacheKey; this class only adds entries and never removes them.
     */
    private static final Map<String, NetAppApiAccessor> API_ACCESSORS = new HashMap<>();

    public NetAppApiAccessor getNetAppApiAccessor(NetAppDiscoveryItem di) throws NetAppServiceException {
        // The key is built outside the lock because it only reads the item's fields.
        String cacheKey = getAccessorCacheKey(di);
        synchronized (LOCK) {
            if (API_ACCESSORS.containsKey(cacheKey)) {
                return API_ACCESSORS.get(cacheKey);
            }
            try {
                // Any exception from the protocol conversion or the constructors is caught below
                // and wrapped.
                NetAppApiAccessor accessor = new NetAppApiAccessor(new NetAppServerDto(di.getHost(),
                                                                                       di.getUsername(),
                                                                                       di.getPassword(),
                                                                                       DtoHelperService.convertTo(
                                                                                               NetAppServerDto.PROTOCOL_TYPE.class,
                                                                                               di.getProtocolType()),
                                                                                       di.getPort()));
                // Recomputes the key, which matches the one looked up above as long as the item's
                // fields are unchanged.
                API_ACCESSORS.put(getAccessorCacheKey(di), accessor);
                return accessor;
            } catch (Exception e) {
                throw new NetAppServiceException(e);
            }
        }
    }

    private String getAccessorCacheKey(NetAppDiscoveryItem di) {
        return StringUtils.join(new String[] {
                di.getProtocolType() + di.getHost() + di.getUsername() + di.getPassword() + di.getPort() });
    }

}
