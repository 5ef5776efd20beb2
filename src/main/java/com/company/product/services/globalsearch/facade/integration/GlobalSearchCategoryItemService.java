/*
 * Backs the search categories with two lookups. A name search builds a mining request for one
 * category, limited to the job types the user may view, sorted ascending and cut to the first
 * limit items. Each mined row is then mapped into an ItemDto, with the category converted to its
 * API constant. A job lookup asks the job service for an item's dependent jobs and turns the
 * blocking ones into JobItemDtos, one per job id. Any failure in either comes back as
 * GlobalSearchServiceException with the original as cause.
 */
package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.mining.GlobalDataMiningDao;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * What the global search categories share: finding the items of a category by name through its
 * data mining query, and the jobs that use an item as a source or a target.
 */
@Service
public class GlobalSearchCategoryItemService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalDataMiningDao globalDataMiningDao;
    @Autowired
    private JobService jobService;

    /**
     * The first items of the category, by name, whose names match the search text (a SQL LIKE
     * pattern); at most limit of them.
     */
    public List<ItemDto> searchByMining(GlobalSearchConstants.CATEGORY category, String searchText, int limit) throws GlobalSearchServiceException {
        try {
            // The request is restricted to the job types that jobService reports as viewable.
            GetGlobalDataItemRequest request = new GetGlobalDataItemRequest()
                    .setCategories(CollectionUtils.arl(category))
                    .setSearchText(searchText)
                    .setJobTypes(jobService.collectCanViewJobTypes());
            // The page starts at zero and holds limit rows sorted ascending; limit is also passed
            // to getItems itself.
            DataFilter filter = new DataFilter();
            filter.setStart(0);
            filter.setCount(limit);
            filter.setSortAsc(true);
            request.setFilter(filter);

            List<GlobalDataItemDto> found = new ArrayList<>();
            // found is filled inside the callback given to gr.read; a list declared outside is
            // used because a lambda cannot assign a local, only add to it.
            gr.read(() -> found.addAll(globalDataMiningDao.getItems(request, limit)));
            List<ItemDto> items = new ArrayList<>(found.size());
            for (GlobalDataItemDto dataItem : found) {
                items.add(new ItemDto()
                        .setId(dataItem.getId())
                        .setName(dataItem.getName())
                        .setCategory(DtoHelperService.convertTo(ApiConstants.GLOBAL_SEARCH_CATEGORY.class, category))
                        .setHvType(dataItem.getHvType())
                        .setType(dataItem.getType())
                        .setSubType(dataItem.getSubType())
                        .setSpecificInfo(dataItem.getSpecificInfo()));
            }
            // Items keep the order the mining query returned them in.
            return items;
        } catch (Throwable t) {
            // Every Throwable, errors included, becomes a GlobalSearchServiceException with it as
            // cause.
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The jobs that have the item among their sources or targets, each once.
     */
    public List<JobItemDto> getJobsUseItemAsEitherSourceOrTarget(String vid) throws GlobalSearchServiceException {
        try {
            // The blocking jobs of the dependent-job lookup for the item, asked with the ALL
            // filter type.
            List<Job> jobs = jobService.getDependentJobs(GetDependentJobsRequest.create(vid, Job.FILTER_TYPE.ALL)).getBlockingJobs();
            // Keyed by job id in insertion order, so a job listed twice keeps its first entry and
            // first position; a null job list gives an empty result.
            Map<Long, JobItemDto> result = new LinkedHashMap<>();
            if (jobs != null) {
                for (Job job : jobs) {
                    result.computeIfAbsent(job.getId(), id -> new JobItemDto()
                            .setId(job.getId())
                            .setName(job.getName())
                            .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType()))
                            .setType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType())));
                }
            }
            return new ArrayList<>(result.values());
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
