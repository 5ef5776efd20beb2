/*
 * Serves the job-and-group category of global search, where one vid can name either a job or a
 * group. getDetail splits the vid, converts its first part to ApiConstants.TYPE, and switches on
 * it. For a JOB it loads the job and returns the first job summary entry. For a GROUP it loads the
 * group summary. Times in both are shown in a zone built from the client's UTC offset. Any other
 * type raises FeatureNotSupportedException, and every failure, that one included, reaches the
 * caller as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.jobgroup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.jobgroup.GroupDetailResponse;
import com.company.product.api.services.globalsearch.dto.jobgroup.job.JobDetailResponse;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;

import java.util.List;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchJobGroupIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private GlobalSearchJobGroupService globalSearchJobGroupService;
    @Autowired
    private JobSummaryService jobSummaryService;

    // region Item

    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchJobGroupService.searchByName(searchText, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    // endregion

    // region Detail

    @PreAuthorize("@JobSecurityCheckService.canViewAnyJob(authentication)")
    @Override
    public <T extends AbstractDetailResponse> T getDetail(String vid, @NN Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            // The vid's type part selects the branch below, so a job vid yields JOB and a group
            // vid yields GROUP.
            ApiConstants.TYPE type = DtoHelperService.convertTo(ApiConstants.TYPE.class, pair.getOne());
            // Joda reads the offset as milliseconds, so 3600000 gives a +01:00 zone; a null offset
            // fails on unboxing and ends as GlobalSearchServiceException.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            switch (type) {
                case JOB: {
                    Job job = gr.get(Job.class, pair.getTwo());
                    List<JobInfoDto> jobInfoList = jobSummaryService.getJobInfo(job, clientZone, null, null, null);
                    // Only the first entry is used; an empty list throws
                    // IndexOutOfBoundsException, which the catch below wraps.
                    JobInfoDto jobInfoDto = jobInfoList.get(0);
                    // The unchecked cast is erased at runtime, so a caller whose T does not match
                    // the vid's type gets a ClassCastException at its own assignment, outside this
                    // catch.
                    return (T) new JobDetailResponse()
                            .setJobInfo(jobInfoDto);
                }
                case GROUP: {
                    Group group = gr.get(Group.class, pair.getTwo());
                    GroupInfoDto groupInfo = jobSummaryService.getGroupInfo(group, clientZone, false, null, null);
                    return (T) new GroupDetailResponse()
                            .setGroupInfo(groupInfo);
                }
            }
            // Reached for any type with no case above; a null type would already have failed in
            // the switch with a NullPointerException.
            throw new FeatureNotSupportedException();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    // endregion

}
