/*
 * Spring service for tenant license records: it hands criteria queries straight to the data-mining
 * DAO, and deletes a tenant's license record through the generic resolver. Removal runs in three
 * steps: it finds the single record by tenant uuid, reattaches that record, then removes the
 * reattached copy.
 */
package com.company.product.services.msptenantdata.tenantlicense.core;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.msptenantdata.tenantlicense.core.mining.TenantLicenseDataMiningDao;
import com.company.product.services.msptenantdata.tenantlicense.core.model.TenantLicenses;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TenantLicenseService {

    @Autowired
    private TenantLicenseDataMiningDao tenantLicenseDataMiningDao;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    /**
     * The filter and the tenant uuid collection are passed on unchanged; this service adds no
     * checks of its own.
     */
    public ListResult getTenantLicenseByCriteria(Filter filter, Collection<String> connectedTenantUuidList) {
        return tenantLicenseDataMiningDao.getTenantLicenseByCriteria(filter, connectedTenantUuidList);
    }

    /**
     * Returns the removed record's id, or null when the lookup finds no license for this tenant,
     * in which case nothing is removed.
     */
    public Long removeTenantLicenseByTenant(String tid) throws EventServiceException {
        Long tenantLicenseId = null;
        TenantLicenses tenantLicenses = getListTenantLicenseByTid(tid);
        if (tenantLicenses != null) {
            // The id is read from the looked-up record before reattaching, so the return value
            // does not depend on what reattach hands back.
            tenantLicenseId = tenantLicenses.getId();
            tenantLicenses = (TenantLicenses) gr.reattach(tenantLicenses);
            // remove takes an array, so the single record is wrapped in a one-element Identifiable
            // array.
            gr.remove(new Identifiable[]{tenantLicenses});
        }
        return tenantLicenseId;
    }

    /**
     * The "tenant" alias lets the "tenant.uuid" attribute path reach the related tenant's uuid.
     */
    private TenantLicenses getListTenantLicenseByTid(String tid) throws EventServiceException {
        try {
            return (TenantLicenses) gr.getSingleByAttribute(
                    TenantLicenses.class,
                    Restriction.withAlias("tenant"),
                    "tenant.uuid", tid);
        } catch (Throwable t) {
            // Any Throwable, including Errors, is wrapped, so callers see only
            // EventServiceException.
            throw new EventServiceException(t);
        }
    }
}
