/*
 * JPA entity for a named workflow in the ExpertAutomationWorkflow table, cached read-write at the
 * second level. It records whether the workflow is enabled, the single job outcome that triggers
 * it, an optional description, and added and updated times. Its actions, such as
 * RunShellScriptAction, point back to it through their own workflow field; this entity holds no
 * link to them, so toString prints only its own columns.
 */
package com.company.product.services.util.expert.automation.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Table(name = "ExpertAutomationWorkflow")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class AutomationWorkflow implements Identifiable {

    /**
     * String names of the triggerCondition and enabled properties; keep each equal to its field
     * name, since string-based lookups do not follow a rename.
     */
    public static final String TRIGGER_CONDITION_FIELD = "triggerCondition";

    public static final String ENABLED_FIELD = "enabled";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Boxed but non-null in the table, so saving with this left null fails.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    /**
     * Stored by constant name such as JOB_FAILED, so existing rows survive reordering the enum but
     * not renaming a constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "TriggerCondition", nullable = false)
    private ExpertAutomationConstants.TRIGGER_CONDITION triggerCondition;

    @Basic
    @Column(name = "Description", nullable = true, columnDefinition = "TEXT")
    private String description;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public String getName() {
        // Returns the field as is, so an unset name comes back as null, unlike an action's
        // id-based name, which becomes the text "null".
        return name;
    }
}
