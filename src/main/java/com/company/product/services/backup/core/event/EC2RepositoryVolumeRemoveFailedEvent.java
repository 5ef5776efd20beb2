/*
 * Builds an error or warning event for a failed EC2 repository volume removal, passing the
 * repository name into both title and description, where it is joined by the reason text that
 * getReason produces from the caller's reason.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "21431D320AD74CC385D7ECCB69E9AF23",
		id = "br.ec2.remove.failed",
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EC2RepositoryVolumeRemoveFailedEvent extends AbstractEvent
{
	public EC2RepositoryVolumeRemoveFailedEvent(String repositoryName, String reason)
	{
		setL7Title("event.br.ec2.remove.failed.text", repositoryName);
		setL7Description("event.br.ec2.remove.failed.title", repositoryName, getReason(reason));
	}
}
