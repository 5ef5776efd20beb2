/*
 * Builds a persistent error365 notification for a backup repository that holds duplicated backup
 * objects. The title uses the repository's desired name and the description only the duplicate
 * count; the names travel as custom info, serialized by RenderingUtils and encoded as UTF-8 bytes
 * for CustomInfoAware readers. The repository id becomes the left parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.i18n.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@EventObject(uuid = "8A9E9EEF3D922965013D9310D1F2C099",
		id = "error365",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class EventError365 extends AbstractRepositoryEvent implements CustomInfoAware
{
	// Public constant holding the same text as the annotation id.
	public static final String ERROR_365 = "error365";

	private byte[] customInfo;

	public EventError365(BackupRepository br, List<BackupObject> duplicatedBackupObjects)
	{
		setL7Title("notification.error365.title", br.getNameDesired());
		setL7Description("notification.error365.text", duplicatedBackupObjects.size());

		// Names are collected in input order, one per object, so equal names appear repeatedly; an
		// empty input gives a count of 0 and an empty name list passed to serialize.
		List<String> backupObjects = new ArrayList<>();
		for (BackupObject backupObject : duplicatedBackupObjects)
		{
			backupObjects.add(backupObject.getName());
		}
		setCustomInfo(RenderingUtils.serialize(backupObjects).getBytes(StandardCharsets.UTF_8));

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

	@Override
	public byte[] getCustomInfo()
	{
		return customInfo;
	}

	public void setCustomInfo(byte[] customInfo)
	{
		this.customInfo = customInfo;
	}
}
