/*
 * Builds a persistent event for savepoints removed from a backup object in a repository. From the
 * planned savepoints it keeps only those whose uuid appears in the removed set, collecting their
 * ids for getSpIdList and their formatted creation times for the description. The left parameter
 * is the repository id, the right the static backup repository type uuid.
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
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@EventObject(uuid = "8A9E9EF03F18B070013F1A30C8570001",
		id = "sp.removed",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class SavepointRemovedEvent extends AbstractEvent implements ParameterAware
{
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

	private Long lParam;
	private List<Long> spIdList;

	public SavepointRemovedEvent(List<Savepoint> planned, Collection<String> actuallyRemoved, BackupObject bo, BackupRepository br)
	{
		List<String> spNames = new ArrayList<>(1);
		// Sized to the removed count only as a hint; uuids in actuallyRemoved that match no
		// planned savepoint add nothing, and a planned savepoint listed twice is added twice.
		spIdList = new ArrayList<>(actuallyRemoved.size());

		for (Savepoint sp : planned)
		{
			// Example: planned a, b, c with removed {a, c} yields the ids of a and c and their two
			// timestamps joined by a comma.
			if (!actuallyRemoved.contains(sp.getUuid()))
			{
				continue;
			}

			spIdList.add(sp.getId());
			spNames.add(RenderingUtils.prettyDate(sp.getCreated(), LocaleUtils.getTimestampFormat3()));
		}

		setL7Title("event.sp.removed.title");
		setL7Description("event.sp.removed.text", StringUtils.join(spNames, ","), bo.getName(), br.getName());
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

	public List<Long> getSpIdList()
	{
		return spIdList;
	}
}
