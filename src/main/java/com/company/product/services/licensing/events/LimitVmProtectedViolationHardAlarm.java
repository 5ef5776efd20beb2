/*
 * Builds the lic66 notification for a list of jobs. The constructor turns each job into a link
 * with the inherited toItemLink, joins the links with ", ", and passes that string as the only
 * description argument, alongside fixed title and description keys.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@EventObject(uuid = "8A9E9EF63EB1C326013EB2CD2B2C0002", id = "lic66", dismissible = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitVmProtectedViolationHardAlarm extends AbstractEvent {

    private String name;

    public LimitVmProtectedViolationHardAlarm(final List<Job> jobs) {

        // An empty job list gives an empty link string, while a null list throws on size().
        final List<String> jobLinkList = new ArrayList<>(jobs.size());
        for (final Job j : jobs) {
            jobLinkList.add(toItemLink(j));
        }

        final String jobLinks = StringUtils.join(jobLinkList, ", ");

        setL7Title("notification.lic66.title");
        setL7Description("notification.lic66.text", jobLinks);
    }

}
