/*
 * Builds a persistent event for the removal of several savepoints at once. The constructor renders
 * each savepoint's creation time with the third timestamp format and joins them into the
 * description, then keeps the savepoint ids for getSpIds.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@EventObject(uuid = "8A9E9EB53A2BFDD0013A2C048FF30001",
		id = "sp.bulk.removed",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class SavepointBulkRemovedEvent extends AbstractEvent
{
	private List<Long> spIds;

	public SavepointBulkRemovedEvent(List<Savepoint> savepoints)
	{
		// Capacity 1 is only a sizing hint; the list grows to one entry per savepoint, in input
		// order.
		List<String> spNames = new ArrayList<>(1);

		for (Savepoint savepoint : savepoints)
		{
			spNames.add(RenderingUtils.prettyDate(savepoint.getCreated(), LocaleUtils.getTimestampFormat3()));
		}

		setL7Title("event.sp.bulk.removed.title");
		// Joined without spaces: three savepoints give one argument such as "a,b,c", and an empty
		// list gives an empty string.
		setL7Description("event.sp.bulk.removed.text", StringUtils.join(spNames, ","));
		spIds = CommonUtils.extractIdsToList(savepoints);
	}

	public List<Long> getSpIds()
	{
		return spIds;
	}
}
