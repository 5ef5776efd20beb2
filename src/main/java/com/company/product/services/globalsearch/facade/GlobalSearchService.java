/*
 * Carries out global searches for the facade. search fans the request out to the integration
 * registered for each requested category and groups the hits per category. list runs a single
 * count-and-fetch through the data mining DAO. getDetail asks the category's integration for one
 * item. Both search paths turn the user's * and ? pattern into an SQL LIKE pattern with
 * convertToSQLWildcard, and they raise a GlobalSearchRunEvent when search text was given. Any
 * failure is rethrown as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest;
import com.company.product.api.services.globalsearch.dto.GlobalSearchResponse;
import com.company.product.api.services.globalsearch.dto.GroupItemDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.event.GlobalSearchRunEvent;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.mining.GlobalDataMiningDao;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemResponse;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GlobalDataMiningDao globalDataMiningDao;
    @Autowired
    private JobService jobService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterMain") protected Alerter alerter;

    @Transactional(readOnly = true)
    public GlobalSearchResponse search(final GlobalSearchRequest request) throws GlobalSearchServiceException {
        try {
            final List<GroupItemDto> groupItems = new ArrayList<>(request.getFilterCategories().size());
            // The current authentication must be a UserAuthenticationToken. Any other kind makes
            // the cast fail, and none makes the permission check throw; either way the whole
            // search fails.
            final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            final UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            final boolean hasJobAccess = auth.hasPermission("PERMISSION_ACCESS_JOB");

            for (final ApiConstants.GLOBAL_SEARCH_CATEGORY filterCategory : request.getFilterCategories()) {
                // Only AccessDeniedException is swallowed per category. Any other error leaves the
                // loop and fails the whole search.
                try {
                    // Job groups are left out of the result entirely, not returned empty, when the
                    // user lacks job access.
                    if (ApiConstants.GLOBAL_SEARCH_CATEGORY.JOB_GROUP.equals(filterCategory) && !hasJobAccess) {
                        continue;
                    }
                    // The API category is mapped to the internal CATEGORY to find its integration.
                    // The search pattern is converted again for every category, and the request
                    // limit is passed to each category's search separately.
                    final List<ItemDto> items = this.integrationLocatorService
                            .getIntegrations(GlobalSearchCategoryIntegration.class)
                            .get(DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, filterCategory))
                            .search(convertToSQLWildcard(request.getSearchRegExp()), request.getLimit());

                    groupItems.add(new GroupItemDto(filterCategory, filterCategory.name(), items));
                } catch (final AccessDeniedException ignore) {
                } // Categories the user may not access are skipped
            }
            // The event is raised once, after all categories were searched, and only when the raw
            // search text is not blank.
            if (!StringUtils.isBlank(request.getSearchRegExp())) {
                this.alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new GlobalSearchRunEvent());
            }
            return new GlobalSearchResponse().setSearchRegExp(request.getSearchRegExp()).setGroupItems(groupItems);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    public GetGlobalDataItemResponse list(GetGlobalDataItemRequest request) throws GlobalSearchServiceException {
        try {
            GetGlobalDataItemResponse response = new GetGlobalDataItemResponse();
            // Conversion, job type filtering, counting and fetching all run in the one callback
            // handed to gr.read, which fills response as a side effect.
            this.gr.read(() -> {
                // The request is changed in place, so the text checked below is already in SQL
                // form. Whitespace-only input such as two spaces becomes *  * and then %  %, which
                // is not blank and so still raises the event.
                request.setSearchText(convertToSQLWildcard(request.getSearchText()));

                // The job types the user can view travel with the request into both DAO calls.
                request.setJobTypes(this.jobService.collectCanViewJobTypes());

                // The count is taken first; it is both handed to getItems and returned as the
                // response total.
                long total = this.globalDataMiningDao.countItems(request);
                List<GlobalDataItemDto> items = this.globalDataMiningDao.getItems(request, total);
                response.setTotal(total).setList(items);
            });

            if (!StringUtils.isBlank(request.getSearchText())) {
                this.alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new GlobalSearchRunEvent());
            }
            return response;
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    public <T extends AbstractDetailResponse> T getDetail(String vid, ApiConstants.GLOBAL_SEARCH_CATEGORY category,
            Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // The API category is mapped to the internal CATEGORY to pick the integration, which
            // receives the vid and the client's UTC offset and builds the detail response.
            return this.integrationLocatorService.getIntegrations(GlobalSearchCategoryIntegration.class)
                    .get(DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, category)).getDetail(vid, clientTimeOffsetToUtc);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Turns a user pattern into a lowercase LIKE pattern. Null and empty text are returned
     * unchanged, so list and search pass them through as is.
     */
    private String convertToSQLWildcard(String searchRegExp) {
        if (searchRegExp == null || searchRegExp.isEmpty()) {
            return searchRegExp;
        }
        // A leading or trailing * or ? counts as the user's own wildcard. So ?abc gets only a
        // trailing *, becoming _abc%, and matches exactly one character before abc.
        if (!searchRegExp.startsWith("*") && !searchRegExp.startsWith("?")) {
            // Add at begin if there is not user wildcard
            searchRegExp = "*" + searchRegExp;
        }
        if (!searchRegExp.endsWith("*") && !searchRegExp.endsWith("?")) {
            // Add at end if there is not user wildcard
            searchRegExp = searchRegExp + "*";
        }

        // Literal _ and % are escaped with a backslash before the wildcards are translated, so
        // only characters the user typed are escaped. For example, Web_01 becomes *Web_01*, then
        // *Web\_01*, and finally %web\_01%.
        searchRegExp = searchRegExp.replaceAll("_", "\\\\_").replaceAll("%", "\\\\%");
        searchRegExp = searchRegExp.toLowerCase().replaceAll("\\*", "%").replaceAll("\\?", "_");

        return searchRegExp;
    }
}
