/*
 * Event for a disabled tenant. Through ParameterAware it exposes the tenant id as the left
 * parameter and the tenant resource type id as the right parameter. The tenant's id and name are
 * copied at construction, so later reads do not go back to the Tenant object.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
		uuid = "8A9E9EF63EDB0756013EDB082BC40001",
		id = "tenant.disabled",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING,
				PlatformEventConstants.SEVERITY.ERROR
		}
)
public class TenantDisabledEvent extends AbstractEvent implements ParameterAware {

	private Long lParam;
	// Static, so it is read once when the class loads and every instance returns the same value.
	private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();
	private Long tenantId;
	private String tenantName;

	public TenantDisabledEvent(Tenant tenant) {
		// lParam and tenantId both come from getId, so getLParam and getTenantId always return the
		// same value.
		this.lParam = tenant.getId();
		this.tenantId = tenant.getId();
		this.tenantName = tenant.getName();

		setL7Title("event.mt.disabled.title");
		setL7Description("event.mt.disabled.text", tenant.getName());
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public String getTenantName() {
		return tenantName;
	}
}
