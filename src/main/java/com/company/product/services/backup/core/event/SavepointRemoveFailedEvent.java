/*
 * Builds a persistent event for a savepoint removal that left some savepoints behind. The
 * constructor compares the planned savepoints with the uuids actually removed, lists the uuids of
 * the rest, and puts them with the backup object name, repository name and reason text into the
 * description. The left parameter is the repository id; the right is the static backup repository
 * type uuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@EventObject(uuid = "8A9E9EF03F18B070013F1A30C8570002",
		id = "sp.remove.failed",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class SavepointRemoveFailedEvent extends AbstractEvent implements ParameterAware
{
	private Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

	public SavepointRemoveFailedEvent(List<Savepoint> planned, Collection<String> actuallyRemoved, BackupObject bo, BackupRepository br, String reason)
	{
		List<String> spNames = new ArrayList<>(1);

		for (Savepoint sp : planned)
		{
			// Matching is by uuid: planned a, b, c with only b removed puts "a,c" in the text; if
			// every planned savepoint was removed the joined text is empty.
			if (actuallyRemoved.contains(sp.getUuid()))
			{
				continue;
			}

			spNames.add(sp.getUuid());
		}

		setL7Title("event.sp.remove.failed.title");
		setL7Description("event.sp.remove.failed.text", StringUtils.join(spNames, ","), bo.getName(), br.getName(), getReason(reason));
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
