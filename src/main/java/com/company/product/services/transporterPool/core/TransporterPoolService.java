/*
 * Spring service that reads transporter pools by primary key through GenericResolver; it holds no
 * state and does no caching of its own.
 */
package com.company.product.services.transporterPool.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Looks up transporter pools.
 */
@Service
public class TransporterPoolService {

    @Autowired
    private GenericResolver gr;

    /**
     * @return the pool with the id, or null for a null id or a pool that no longer exists
     */
    public TransporterPool load(Long id) {
        return gr.get(TransporterPool.class, id);
    }
}
