/*
 * Builds a persistent event reporting that a backup repository repair failed, naming the
 * repository and the time spent, with the repository id as the left parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EB53A3021E1013A3021E1497G81",
		id = "br.repair.failed",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class BackupRepositoryRepairFailedEvent extends AbstractRepositoryEvent
{
	public BackupRepositoryRepairFailedEvent(BackupRepository br, int secondsSpent)
	{
		setL7Title("event.br.repair.failed.title");
		// Callers pass plain seconds; prettySeconds turns the count into the text placed in the
		// description.
		setL7Description("event.br.repair.failed.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
		// The id goes into the inherited lParam, which getLParam returns; rParam keeps whatever
		// value the base class gives it.
		lParam = br.getId();
	}

	@Override
	public Long getLParam()
	{
		return lParam;
	}

	@Override
	public Long getRParam()
	{
		return rParam;
	}
}
