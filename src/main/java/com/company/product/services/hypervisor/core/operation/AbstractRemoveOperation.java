/*
 * Base for removing a discovery item. canRun asks the job service for the jobs that block the item
 * and wraps them in an OperationCheckResponse. run calls canRun first and refuses with a localized
 * error if anything blocks. It then has the subclass remove the item's contents and finally
 * removes the item in a gr.write block. Because canRun is public and overridable and run calls it,
 * an override that adds dependents also stops run. Every failure leaves as a
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Removes a discovery item with everything that was found through it. The removal is refused while
 * anything depends on the item; by default the jobs that use it, each platform adding its own
 * dependents.
 */
public abstract class AbstractRemoveOperation<T extends DiscoveryItem> {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    /**
     * Whether the item may be removed, with what blocks it.
     */
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // The query uses the ALL filter, and only the blocking jobs are kept from its answer.
            List<Job> blockingJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL)).getBlockingJobs();
            // The copy into a list of Identifiable lets the response hold dependents of other
            // kinds as well.
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs);
            // The second argument is null and the third is the proceed flag. For example, two
            // blocking jobs give false, which run turns into the dependent-items error naming the
            // item.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty()).setCheckedItem(di);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removes the item's contents and then the item, unless something depends on it.
     */
    public void run(T di) throws HypervisorDiscoveryServiceException {
        OperationCheckResponse check = canRun(di);
        if (!check.isCanProceed()) {
            throw new HypervisorDiscoveryServiceException(Lang.get("services.discovery.remove.dependent.items", di.getName()));
        }
        try {
            alerter.l7info(Options.prefixedBy(di), "services.discovery.remove.start", di.getName());
            // Contents go first, so the item is not removed while things found through it are
            // still stored. If this step throws, the item stays.
            removeDiscoveryItemContents(di);
            // The item is reattached inside the write block before removal, since the instance
            // passed in may come from outside it.
            gr.write(() -> gr.remove(gr.reattach(di)));
            alerter.l7info(Options.prefixedBy(di), "services.discovery.remove.done", di.getName());
        } catch (HypervisorDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removes what was found through the item, such as its hosts, machines and storages.
     */
    protected abstract void removeDiscoveryItemContents(T di) throws HypervisorDiscoveryServiceException;
}
