/*
 * Alarm about an inaccessible tenant, flagged isCritical in its annotation. It exposes the tenant
 * id and the tenant resource type id as its parameter pair. The title takes the tenant name, and
 * the description takes the name plus the inherited getReason result for the given reason.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
		uuid = "8A9E9EF6428038470142805578F20004",
		id = "mt30",
		isTransient = false,
		isCritical = true,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING,
				PlatformEventConstants.SEVERITY.ERROR
		}
)
public class TenantInaccessibleAlarm extends AbstractEvent implements ParameterAware {

	private Long lParam;
	// Static, so one value read at class load serves every alarm.
	private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();
	private Long tenantId;
	private String tenantName;

	public TenantInaccessibleAlarm(Tenant tenant, String reason) {
		// The first line throws NullPointerException for a null tenant. lParam gets the same id as
		// tenantId, so getLParam and getTenantId return the same value.
		this.tenantId = tenant.getId();
		this.tenantName = tenant.getName();
		this.lParam = tenant.getId();

		setL7Title("notification.mt30.title", tenant.getName());
		setL7Description("notification.mt30.text", tenant.getName(), getReason(reason));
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
