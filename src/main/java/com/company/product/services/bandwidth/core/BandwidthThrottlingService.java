/*
 * Stores and edits BandwidthThrottlingRule entities through the GenericResolver, inside gr.write
 * blocks, and reads a job's rules with a Hibernate query on the current session. save copies
 * request fields onto a new or loaded rule. It keeps a schedule only in WAITING_ON_SCHEDULE state
 * and keeps targets only for PERJOB rules. setRuleTarget reconciles a job's rule membership in two
 * passes. filterListByScheduleItems trims a loaded list to the rules whose day mask and daily time
 * window overlap a given schedule.
 */
package com.company.product.services.bandwidth.core;

import com.company.product.services.bandwidth.core.call.SaveBandwidthThrottlingRuleRequest;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the bandwidth throttling rules: saves and removes them, switches them on and off, tells
 * which rules apply to a job and sets the rules of a job.
 */
@Service
public class BandwidthThrottlingService {

    /**
     * 86,400,000 ms, the exclusive end of a day window; it fits in an int.
     */
    private static final int DAY_MILLIS = 24 * 60 * 60 * 1000;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Creates the rule, or changes the rule of the request's id. A schedule is kept only for a
     * rule that waits on it.
     */
    public Long save(SaveBandwidthThrottlingRuleRequest request) throws Exception {
        // One-slot holder, because the lambda cannot assign a local; it is read only after
        // gr.write returns.
        BandwidthThrottlingRule[] saved = new BandwidthThrottlingRule[1];
        gr.write(() -> {
            // A null id creates a rule; otherwise the existing rule is loaded, and that load is
            // null when the id is unknown.
            BandwidthThrottlingRule rule = request.getId() == null ? new BandwidthThrottlingRule()
                    : gr.get(BandwidthThrottlingRule.class, request.getId());
            if (rule == null) {
                throw new IllegalArgumentException("No bandwidth throttling rule " + request.getId()); //no_translate
            }
            rule.setName(request.getName())
                    .setType(request.getType())
                    .setLimitNumber(request.getLimitNumber())
                    .setLimitUnit(request.getLimitUnit())
                    .setState(request.getState())
                    .setSchedule(BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE == request.getState()
                            ? request.getSchedule() : null);
            // Targets are cleared and then refilled, so the request replaces them; a GLOBAL rule,
            // or a null target list, ends with no targets.
            rule.getTargetVids().clear();
            if (request.getTargetVids() != null && rule.getType() == BandwidthThrottlingRule.TYPE.PERJOB) {
                rule.getTargetVids().addAll(request.getTargetVids());
            }
            saved[0] = gr.save(rule);
        });
        // The IDENTITY id is assigned on insert, so it is read from the saved entity once the
        // write is done.
        return saved[0].getId();
    }

    public void remove(Long... ids) throws Exception {
        gr.write(() -> gr.remove(gr.get(BandwidthThrottlingRule.class, ids).toArray()));
    }

    public void disableSelectedRules(Collection<BandwidthThrottlingRule> rules) throws Exception {
        gr.write(() -> {
            for (BandwidthThrottlingRule rule : rules) {
                gr.save(rule.setState(BandwidthThrottlingRule.STATE.DISABLED));
            }
        });
    }

    /**
     * Switches the rules on: a rule with a schedule waits on it, one without is active.
     */
    public void enableSelectedRules(Collection<BandwidthThrottlingRule> rules) throws Exception {
        gr.write(() -> {
            for (BandwidthThrottlingRule rule : rules) {
                // State follows the stored schedule text, which save clears for every state but
                // WAITING_ON_SCHEDULE, so such rules come back ACTIVE.
                gr.save(rule.setState(rule.getScheduleText() == null ? BandwidthThrottlingRule.STATE.ACTIVE
                        : BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE));
            }
        });
    }

    /**
     * The per-job rules that target the job.
     */
    public List<BandwidthThrottlingRule> getRuleList(String jobVid) {
        // The inner join on targetVids leaves out rules with no targets, so GLOBAL rules never
        // appear; distinct stops a rule being listed once per matching target.
        return sessionFactory.getCurrentSession()
                .createQuery("select distinct r from BandwidthThrottlingRule r join r.targetVids t where t = :vid", //no_translate
                        BandwidthThrottlingRule.class)
                .setParameter("vid", jobVid)
                .list();
    }

    /**
     * Makes the given per-job rules, and only those, target the job.
     */
    public void setRuleTarget(String jobVid, List<Long> ruleIds) {
        Collection<Long> wanted = new HashSet<>(ruleIds);
        // First pass drops the job from the rules it no longer belongs to; unlike the other
        // writers, it runs without gr.write.
        for (BandwidthThrottlingRule rule : getRuleList(jobVid)) {
            if (!wanted.contains(rule.getId())) {
                rule.getTargetVids().remove(jobVid);
                gr.save(rule);
            }
        }
        for (Long id : wanted) {
            BandwidthThrottlingRule rule = gr.get(BandwidthThrottlingRule.class, id);
            // Unknown ids and non-PERJOB rules are skipped silently; Set.add returns false when
            // the job is already a target, so no save is made then.
            if (rule != null && rule.getType() == BandwidthThrottlingRule.TYPE.PERJOB && rule.getTargetVids().add(jobVid)) {
                gr.save(rule);
            }
        }
    }

    /**
     * Keeps the rules whose schedule shares a day and a time of day with the given schedule.
     */
    public void filterListByScheduleItems(List<BandwidthThrottlingRule> rules, Schedule filter) {
        // Changes the given list in place, so it must be modifiable; rules without a schedule are
        // always removed.
        rules.removeIf(rule -> !overlaps(rule.getSchedule(), filter));
    }

    private static boolean overlaps(Schedule schedule, Schedule filter) {
        if (schedule == null) {
            return false;
        }
        // A missing day mask counts as ALL_DAYS; the bitwise AND is zero when the two masks share
        // no day.
        int days = (schedule.getOn() == null ? ScheduleUtils.ALL_DAYS : schedule.getOn()) & (filter.getOn() == null ? ScheduleUtils.ALL_DAYS : filter.getOn());
        if (days == 0) {
            return false;
        }
        int[] a = range(schedule);
        int[] b = range(filter);
        // The windows are half-open. 08:00-12:00 is [28,800,000, 43,200,000), and 12:00-14:00
        // starts at 43,200,000. So b[0] < a[1] fails, and touching windows do not overlap.
        return a[0] < b[1] && b[0] < a[1];
    }

    /** The daily window in milliseconds of the day; a window past midnight runs to the day's end. */
    private static int[] range(Schedule schedule) {
        int start = schedule.getStartTime() == null ? 0 : ScheduleUtils.millisOfDay(schedule.getStartTime());
        int end = schedule.getEndTime() == null ? DAY_MILLIS : ScheduleUtils.millisOfDay(schedule.getEndTime());
        // An end at or before the start is clamped to midnight: 22:00-02:00 gives [79,200,000,
        // 86,400,000), and an equal start and end covers the rest of the day.
        return new int[]{start, end <= start ? DAY_MILLIS : end};
    }
}
