package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event about an Azure page blob repository used by the {@link Job}.
 *
 * <ul>
 * <li>context: {@link Job}</li>
 * <li>item: {@link String} name of the Azure page blob repository</li>
 * <li>item: {@link String} link to the configuration page</li>
 * <li>severity: {@link PlatformEventConstants.SEVERITY#INFO}, {@link PlatformEventConstants.SEVERITY#ERROR},
 * or {@link PlatformEventConstants.SEVERITY#WARNING}</li>
 * </ul>
 */
@EventObject(uuid = "69562E89FE8F44E8A64E54B7ACE5AC70",
        id = "abb02",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class JobHasAzurePageBlobRepositoryAlarm extends AbstractJobEvent {

    // job must be non-null. Unlike the scan events, no null check guards it.
    public JobHasAzurePageBlobRepositoryAlarm(Job job, String repositoryName) {
        setL7Title("event.job.has.azure.page.blob.repository.title",
                repositoryName);
        // The repository name appears in both texts. The second item is the fixed configuration
        // link from AzureConstants, the link item listed in the class description.
        setL7Description("event.job.has.azure.page.blob.repository.text",
                repositoryName, AzureConstants.LINK_CONFIGURATION);

        // Set after the texts. Callers get no event at all when job is null.
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
