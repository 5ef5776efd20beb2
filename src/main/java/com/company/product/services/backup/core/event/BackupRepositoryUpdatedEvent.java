/*
 * Builds a persistent event reporting a backup repository update, with the repository name and
 * elapsed time in its description. It implements ParameterAware itself: the left parameter is the
 * repository id set per instance, and the right parameter is the backup repository resource type
 * uuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EB53A3021E1013A3021E1400000",
		id = "br.updated",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class BackupRepositoryUpdatedEvent extends AbstractEvent implements ParameterAware
{
	private Long lParam;
	// Static, so it is computed once when the class loads and every instance of this event returns
	// the same value.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

	public BackupRepositoryUpdatedEvent(BackupRepository br, int secondsSpent)
	{
		setL7Title("event.br.updated.title");
		setL7Description("event.br.updated.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
		lParam = br.getId();
	}

	public Long getLParam()
	{
		return lParam;
	}

	public Long getRParam()
	{
		return rParam;
	}
}
