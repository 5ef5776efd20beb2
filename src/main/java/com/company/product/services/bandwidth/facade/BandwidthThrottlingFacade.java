/*
 * Serves bandwidth throttling rules to remote callers: it checks permission and license flags
 * through annotations, validates input, reads rules through GenericResolver and sends writes to
 * BandwidthThrottlingService. Listing rewrites the caller's filter before the query runs. A
 * schedule criterion is parsed and dropped so it can be matched in memory after the fetch. A
 * job-name criterion becomes an IN criterion on target vids built from matching job ids. Rules
 * become DTOs through toDto, which works out whether each rule is active right now, and each
 * public method wraps failures from its try block in BandwidthThrottlingManagementException.
 */
package com.company.product.services.bandwidth.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.bandwidth.BandwidthThrottlingManagement;
import com.company.product.api.services.bandwidth.BandwidthThrottlingManagementException;
import com.company.product.api.services.bandwidth.dto.BandwidthThrottlingRuleDto;
import com.company.product.api.services.bandwidth.dto.GetBandwidthThrottlingRuleListRequestDto;
import com.company.product.api.services.bandwidth.dto.SaveBandwidthThrottlingRuleRequestDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.util.ApiUtils;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.bandwidth.core.BandwidthThrottlingService;
import com.company.product.services.bandwidth.core.call.GetBandwidthThrottlingRuleListRequest;
import com.company.product.services.bandwidth.core.call.SaveBandwidthThrottlingRuleRequest;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRuleFilter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the remoting implementation of BandwidthThrottlingManagement, so each public
 * method's annotations decide who may call it and, for save and enable, whether the license
 * property must be set.
 */
@Service
@RemotingApiAction(BandwidthThrottlingManagement.class)
public class BandwidthThrottlingFacade implements BandwidthThrottlingManagement {

    /**
     * Handles saving, removal, enabling and disabling, and the in-memory schedule match used by
     * listing.
     */
    @Autowired
    private BandwidthThrottlingService bandwidthThrottlingService;

    /**
     * Loads rules by id, by id array, or by a filter converted with FilterUtils.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Used only to turn a job-name filter value into job ids.
     */
    @Autowired
    private JobService jobService;

    /**
     * A null request or a request without a filter gives every rule sorted by name. Otherwise the
     * request's own filter object is edited in place and then used for the query, so the caller
     * sees the rewritten criteria afterwards.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BANDWIDTH_THROTTLING")
    @Transactional(readOnly = true)
    /**
     * Gets bandwidth throttling rules.
     */
    public ListResponse<BandwidthThrottlingRuleDto> getBandwidthThrottlingRules(ListRequest request) throws BandwidthThrottlingManagementException {
        try {

            DataFilter filter;

            Schedule filterSchedule = null;
            // Holds the vids of jobs matched by the job criterion; it stays empty when no job
            // criterion is given.
            List<String> filterTargetVids = new ArrayList<String>();

            // Filter
            if (request == null || request.getFilter() == null) {
                filter = DataFilter.createSortedBy(BandwidthThrottlingRuleFilter.NAME);
            } else {
                String scheduleField = BandwidthThrottlingRuleFilter.SCHEDULE.getField();
                String jobField = BandwidthThrottlingRuleFilter.JOB_NAME.getField();

                // The schedule criterion is parsed into a Schedule and removed from the criteria,
                // so FilterUtils.convertCriteria never receives it. The match is applied
                // afterwards by filterListByScheduleItems.
                if (request.containsCriterion(scheduleField)) {
                    filterSchedule = ScheduleUtils.fromUiScheduleString(request.getStringValue(scheduleField));

                    // The name comparison ignores case, so every criterion whose name equals the
                    // schedule field in any casing is dropped.
                    List<DataFilterCriterion> updateCriteria = request.getFilter().getCriteria().stream()
                            .filter(i -> !i.getName().equalsIgnoreCase(scheduleField))
                            .collect(Collectors.toList());

                    request.getFilter().setCriteria(updateCriteria);
                }
                if(request.containsCriterion(jobField)) {
                    // Job ids are looked up by the job name filter value, and each id becomes a
                    // JOB-type vid. For example, ids 5 and 7 give two vids from ApiUtils.toVid.
                    List<Long> jobList = jobService.getJobIdsByFilterName(request.getStringValue(jobField));
                    jobList.forEach(id -> {
                        filterTargetVids.add(ApiUtils.toVid(ApiConstants.TYPE.JOB,id));
                    });
                    List<DataFilterCriterion> updateCriteria = request.getFilter().getCriteria().stream()
                            .filter(i -> !i.getName().equalsIgnoreCase(jobField))
                            .collect(Collectors.toList());

                    // The job-name criterion is replaced by an IN criterion on TARGET_VID, so the
                    // query keeps only rules that target one of the matched jobs.
                    DataFilterCriterion criterion = DataFilterCriterion.create(BandwidthThrottlingRuleFilter.TARGET_VID, DataFilterCriterion.TYPE.IN).setValues(filterTargetVids);
                    updateCriteria.add(criterion);
                    request.getFilter().setCriteria(updateCriteria);
                }
                filter = request.getFilter();
            }

            // Runs the query with the rewritten filter; the total count of this ListResult does
            // not account for the schedule match.
            ListResult list = gr.getList(BandwidthThrottlingRule.class, FilterUtils.convertCriteria(BandwidthThrottlingRuleFilter.class, filter));

            List<BandwidthThrottlingRule> bandwidthThrottlingRuleList = list.getList();
            if (!bandwidthThrottlingRuleList.isEmpty() && filterSchedule != null) {
                // The return value is not used, so the size read later reflects whatever this call
                // leaves in the list.
                bandwidthThrottlingService.filterListByScheduleItems(bandwidthThrottlingRuleList, filterSchedule);
            }

            List<BandwidthThrottlingRuleDto> dtoRules = toDtoRules(bandwidthThrottlingRuleList);

            // Sorting by state is applied to the converted DTOs.
            if (BandwidthThrottlingRuleFilter.STATE.getField().equalsIgnoreCase(filter.getSort())) {
                Comparator<BandwidthThrottlingRuleDto> comparing = Comparator.comparing(BandwidthThrottlingRuleDto::getState);
                dtoRules.sort(filter.getSortAsc() ? comparing : comparing.reversed());
            }

            // The total is the count of all matching rules from ListResult, or the size of this
            // list when the schedule filter ran on it.
            return new ListResponse<>(dtoRules, filterSchedule != null ? bandwidthThrottlingRuleList.size() : list.getTotalCount());
        } catch (Exception e) {
            // Any failure in the try block, including a bad schedule string or a failed lookup,
            // reaches the caller in this wrapper type.
            throw new BandwidthThrottlingManagementException(e);
        }
    }

    /**
     * Saves bandwidth throttling rule.
     */
    @Override
    @RemotingApiMethod
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_BANDWIDTH_THROTTLING, value = true)
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public Long save(SaveBandwidthThrottlingRuleRequestDto requestDto) throws BandwidthThrottlingManagementException {

        // These checks run before the try block, so their failures are not wrapped in
        // BandwidthThrottlingManagementException. The id may be null, but a non-null id must pass
        // the valid-id check.
        ValidationUtils.assertNotNull(requestDto, "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto"});
        ValidationUtils.assertNullOrValidId(requestDto.getId(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.id"});

        ValidationUtils.assertNotNull(requestDto.getType(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.type"});
        ValidationUtils.assertNotEmpty(requestDto.getName(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.name"});

        ValidationUtils.assertNotNull(requestDto.getLimitUnit(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.limitUnit"});
        ValidationUtils.assertNotNull(requestDto.getLimitNumber(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.limitNumber"});
        // The limit must lie between the minimum and maximum bandwidth limit numbers in
        // CommonConstants; the unit is checked for presence only.
        ValidationUtils.assertInRange(requestDto.getLimitNumber(), CommonConstants.MIN_BANDWIDTH_LIMIT_NUMBER, CommonConstants.MAX_BANDWIDTH_LIMIT_NUMBER, "common.error.valid.number.range", new Object[]{"bandwidthThrottlingRuleDto.limitNumber"});

        ValidationUtils.assertNotNull(requestDto.getState(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.state"});

        try {
            // Enums in the DTO are mapped to core enums by DtoHelperService, and target vids are
            // passed through as given.
            SaveBandwidthThrottlingRuleRequest request = new SaveBandwidthThrottlingRuleRequest()
                    .setId(requestDto.getId())
                    .setType(DtoHelperService.convertTo(BandwidthThrottlingRule.TYPE.class, requestDto.getType()))
                    .setName(requestDto.getName())
                    .setLimitNumber(requestDto.getLimitNumber())
                    .setLimitUnit(DtoHelperService.convertTo(BandwidthThrottlingRule.LIMIT_UNIT.class, requestDto.getLimitUnit()))
                    .setState(DtoHelperService.convertTo(BandwidthThrottlingRule.STATE.class, requestDto.getState()))
                    .setTargetVids(requestDto.getTargetVids());

            // A schedule is required and copied only when the state is WAITING_ON_SCHEDULE. For
            // any other state, a schedule in the DTO is ignored. This check sits inside the try,
            // so its failure is wrapped.
            if (BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(request.getState())) {
                ValidationUtils.assertNotNull(requestDto.getSchedule(), "common.error.empty.value", new Object[]{"bandwidthThrottlingRuleDto.schedule"});
                request.setSchedule(DtoHelperService.create(requestDto.getSchedule()));
            }

            // Returns the id given back by the service.
            return bandwidthThrottlingService.save(request);
        } catch (Exception e) {
            throw new BandwidthThrottlingManagementException(e);
        }
    }

    /**
     * Read-only lookup of a single rule. The result carries the derived activeNow flag and display
     * state from toDto.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_BANDWIDTH_THROTTLING")
    @Transactional(readOnly = true)
    public BandwidthThrottlingRuleDto get(Long id) throws BandwidthThrottlingManagementException {

        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});

        try {
            BandwidthThrottlingRule rule = gr.get(BandwidthThrottlingRule.class, id);
            return toDto(rule);
        } catch (Exception e) {
            throw new BandwidthThrottlingManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void remove(Long... ids) throws BandwidthThrottlingManagementException {
        // The id array is validated as a whole before any removal is tried.
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            bandwidthThrottlingService.remove(ids);
        } catch (Throwable t) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void disable(Long... ids) throws BandwidthThrottlingManagementException {
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            // Rules are loaded first and then handed to the service as entities, not as ids.
            List<BandwidthThrottlingRule> rules = gr.get(BandwidthThrottlingRule.class, ids);
            bandwidthThrottlingService.disableSelectedRules(rules);
        } catch (Throwable t) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Licensed(property = LicensingConstants.PROPERTY.JOB_USE_BANDWIDTH_THROTTLING, value = true)
    @Secured("PERMISSION_MANAGE_BANDWIDTH_THROTTLING")
    public void enable(Long... ids) throws BandwidthThrottlingManagementException {
        // Enabling needs both the manage permission and the license property, on top of valid ids.
        ValidationUtils.assertValidId(ids, "common.error.valid.id", new Object[]{"ids"});
        try {
            List<BandwidthThrottlingRule> rules = gr.get(BandwidthThrottlingRule.class, ids);
            bandwidthThrottlingService.enableSelectedRules(rules);
        } catch (Throwable t) {
            throw new BandwidthThrottlingManagementException(t);
        }
    }

    /**
     * Gets DTO rule items of coreRuleList.
     */
    private List<BandwidthThrottlingRuleDto> toDtoRules(List<BandwidthThrottlingRule> list) {
        // Null or empty input gives an immutable empty list, not a new ArrayList.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }

        List<BandwidthThrottlingRuleDto> dtoList = new ArrayList<BandwidthThrottlingRuleDto>(list.size());
        for (BandwidthThrottlingRule rule : list) {
            dtoList.add(toDto(rule));
        }

        return dtoList;
    }

    /**
     * Return DTO bandwidth throttling rule item.
     */
    private BandwidthThrottlingRuleDto toDto(BandwidthThrottlingRule rule) {
        // The schedule DTO stays null for rules without a schedule.
        ScheduleDto scheduleDto = null;
        Schedule schedule = rule.getSchedule();
        if (schedule != null) {
            scheduleDto = DtoHelperService.create(schedule);
        }

        BandwidthThrottlingRuleDto dto = new BandwidthThrottlingRuleDto()
                .setId(rule.getId())
                .setName(rule.getName())
                .setType(DtoHelperService.convertTo(BandwidthThrottlingRuleDto.TYPE.class, rule.getType()))
                .setLimitNumber(rule.getLimitNumber())
                .setLimitUnit(DtoHelperService.convertTo(BandwidthThrottlingRuleDto.LIMIT_UNIT.class, rule.getLimitUnit()))
                .setTargetVids(CollectionUtils.isNullOrEmpty(rule.getTargetVids()) ? Collections.emptySet() : rule.getTargetVids())
                .setActiveNow(!BandwidthThrottlingRule.STATE.DISABLED.equals(rule.getState()) && (schedule == null || ScheduleUtils.isOnSchedule(schedule)))
                .setState(DtoHelperService.convertTo(BandwidthThrottlingRuleDto.STATE.class, rule.getState()))
                .setSchedule(scheduleDto);

        // Internal state for rule still remains WAITING_ON_SCHEDULE but we are showing it as ACTIVE_ON_SCHEDULE on UI.
        if (BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(rule.getState()) && dto.getActiveNow()) {
            dto.setState(BandwidthThrottlingRuleDto.STATE.ACTIVE_ON_SCHEDULE);
        }

        return dto;
    }


    /**
     * Builds a core list request from a DTO's named criteria and its limit range.
     */
    private GetBandwidthThrottlingRuleListRequest createGetBandwidthListRequest(GetBandwidthThrottlingRuleListRequestDto request) {

        GetBandwidthThrottlingRuleListRequest cri = new GetBandwidthThrottlingRuleListRequest();

        cri.setName(request.getStringValue("name"));
        cri.setRuleName(request.getStringValue("ruleName"));
        cri.setJobName(request.getStringValue("job"));
        cri.setLimitFrom(request.getLimitFrom());
        cri.setLimitTo(request.getLimitTo());

        List<DataFilterCriterion> criReq = request.getFilter().getCriteria();

        // Only the presence of a limitUnit criterion matters here. Its value is ignored, and the
        // unit is always set to MBITPS.
        Optional<DataFilterCriterion> limitUnit = criReq.stream()
                .filter(c -> c.getName().equals("limitUnit"))
                .findFirst();

        limitUnit.ifPresent(dataFilterCriterion -> cri.setLimitUnit(BandwidthThrottlingRule.LIMIT_UNIT.MBITPS));

        // Type ordinals outside those of PERJOB and GLOBAL are dropped, and the rest are mapped
        // back to enum values. For example, the PERJOB ordinal plus an unknown 99 gives just
        // [PERJOB].
        List<Integer> typeValues = request.getListIntegerValue("type");
        List<BandwidthThrottlingRule.TYPE> types = new ArrayList<>();
        if (!CollectionUtils.isNullOrEmpty(typeValues)) {
            types.addAll(typeValues.stream().filter(getFilterTypes()::contains)
                    .map(c -> c == BandwidthThrottlingRule.TYPE.PERJOB.ordinal() ? BandwidthThrottlingRule.TYPE.PERJOB : BandwidthThrottlingRule.TYPE.GLOBAL).collect(Collectors.toList()));

        }
        cri.setTypes(types);

        // Only the ACTIVE and DISABLED ordinals are kept. Any other state ordinal, including that
        // of WAITING_ON_SCHEDULE, is filtered out, and each remaining value maps to ACTIVE or
        // DISABLED.
        List<Integer> stateValues = request.getListIntegerValue("state");
        List<BandwidthThrottlingRule.STATE> states = new ArrayList<>();
        if (!CollectionUtils.isNullOrEmpty(stateValues)) {
            states.addAll(stateValues.stream().filter(getFilterStates()::contains)
                    .map(c -> c == BandwidthThrottlingRule.STATE.ACTIVE.ordinal() ? BandwidthThrottlingRule.STATE.ACTIVE : BandwidthThrottlingRule.STATE.DISABLED).collect(Collectors.toList()));

        }
        cri.setStates(states);

        // A null sortAsc counts as descending, because only Boolean.TRUE gives true.
        cri.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc()))
                .setSortColumnName(request.getFilter().getSort())
                .setStart(request.getFilter().getStart())
                .setCount(request.getFilter().getCount());

        return cri;
    }

    /**
     * Builds a new list of the accepted type ordinals on each call; it is used as the allow-list
     * when reading the type filter.
     */
    private List<Integer> getFilterTypes() {
        List<Integer> types = new ArrayList<>();
        types.add(BandwidthThrottlingRule.TYPE.PERJOB.ordinal());
        types.add(BandwidthThrottlingRule.TYPE.GLOBAL.ordinal());

        return types;
    }

    /**
     * Builds a new list of the accepted state ordinals on each call; it is used as the allow-list
     * when reading the state filter.
     */
    private List<Integer> getFilterStates() {
        List<Integer> states = new ArrayList<>();
        states.add(BandwidthThrottlingRule.STATE.ACTIVE.ordinal());
        states.add(BandwidthThrottlingRule.STATE.DISABLED.ordinal());

        return states;
    }
}
