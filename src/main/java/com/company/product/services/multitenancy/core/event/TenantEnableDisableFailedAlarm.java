/*
 * Alarm about enabling or disabling a tenant. It carries the tenant id as the left parameter and
 * the tenant resource type id as the right parameter. The constructor's boolean picks one of two
 * pairs of title and description keys and is kept for isEnabled.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
		uuid = "8A9E9EF63EDB0756013EDB0C34540003",
		id = "mt20",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING,
				PlatformEventConstants.SEVERITY.ERROR
		}
)
public class TenantEnableDisableFailedAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
	// Static and shared by every instance; it is set once at class load.
	private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();
	private Long tenantId;
	private boolean enabled;
	private String tenantName;

	public TenantEnableDisableFailedAlarm(Tenant tenant, String reason, boolean enable) {
		this.lParam = tenant.getId();
		this.tenantId = tenant.getId();
		this.enabled = enable;
		this.tenantName = tenant.getName();

		// With enable=false the title key is notification.mt20.title.2, filled with the tenant
		// name. The description key is notification.mt20.text.2, filled with the name and the
		// inherited getReason result. With true the .1 keys are used.
		setL7Title(enable ? "notification.mt20.title.1" : "notification.mt20.title.2", tenant.getName());
		setL7Description(enable ? "notification.mt20.text.1" : "notification.mt20.text.2", tenant.getName(), getReason(reason));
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

	// Returns the enable argument exactly as passed to the constructor.
	public boolean isEnabled() {
		return enabled;
	}

	public String getTenantName() {
		return tenantName;
	}
}
