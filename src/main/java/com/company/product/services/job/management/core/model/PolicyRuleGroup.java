package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.OrderBy;

/**
 * The policy rules that select the source objects of a job or of a site recovery action, or the
 * VMs that monitoring of a hypervisor type adds (isMonitoring), joined by one condition: AND takes
 * the objects that every rule finds, OR those that any rule finds. The group owns its rules:
 * removing a rule from the list deletes it.
 */
@Entity
@Table(name = "PolicyRuleGroups")
@Access(AccessType.FIELD)
public class PolicyRuleGroup {

    /**
     * Stored by ordinal: add new constants only at the end.
     */
    public enum CONDITION {
        AND,
        OR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition = CONDITION.AND;

    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = false)
    @OrderBy(clause = "position ASC")
    private List<PolicyRule> policyRules = new ArrayList<>();

    @Basic
    @Column(name = "IsMonitoring", nullable = false)
    private Boolean isMonitoring = false;

    @Basic
    @Column(name = "HvType")
    private CommonConstants.HvType hvType;

    public Long getId() {
        return id;
    }

    public PolicyRuleGroup setId(Long id) {
        this.id = id;
        return this;
    }

    public CONDITION getCondition() {
        return condition;
    }

    public PolicyRuleGroup setCondition(CONDITION condition) {
        this.condition = condition;
        return this;
    }

    public List<PolicyRule> getPolicyRules() {
        return policyRules;
    }

    public PolicyRuleGroup setPolicyRules(List<PolicyRule> policyRules) {
        this.policyRules = policyRules;
        return this;
    }

    public PolicyRuleGroup setMonitoring(Boolean monitoring) {
        this.isMonitoring = monitoring;
        return this;
    }

    public PolicyRuleGroup setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    /**
     * True when the rules are joined by AND; a missing condition counts as AND.
     */
    public boolean isAllCondition() {
        return condition != CONDITION.OR;
    }

    @Override
    public String toString() {
        return "PolicyRuleGroup{id=" + id + ", condition=" + condition + ", rules=" + (policyRules == null ? 0 : policyRules.size()) + '}';
    }

    /**
     * The condition and each rule in full, for the job's change log.
     */
    public String toStringExtended() {
        StringBuilder sb = new StringBuilder("PolicyRuleGroup{id=").append(id).append(", condition=").append(condition).append(", rules=[");
        if (policyRules != null) {
            for (int i = 0; i < policyRules.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(policyRules.get(i));
            }
        }
        return sb.append("]}").toString();
    }
}
