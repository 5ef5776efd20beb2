/*
 * JPA entity for one workflow step that runs a script file through a chosen interpreter, kept in
 * the ExpertAutomationRunShellScriptAction table with a read-write second-level cache. Each row
 * points to its AutomationWorkflow through the AutomationWorkflowId column and holds a required
 * index, script path and interpreter, optional arguments, and added and updated times converted by
 * the custom Hibernate type named in @Type.
 */
package com.company.product.services.util.expert.automation.core.action.shell.core.model;

import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
@Table(name = "ExpertAutomationRunShellScriptAction")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ToString(exclude = "workflow")
@Getter
@Setter
@Accessors(chain = true)
public class RunShellScriptAction implements AutomationWorkflowAction {

    /**
     * String name of the workflow property; it must stay equal to the field name, since
     * string-based lookups do not follow a rename.
     */
    public static final String WORKFLOW_FIELD = "workflow";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy fetch loads the workflow only on access, and toString leaves it out so printing an
     * action does not force that load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AutomationWorkflowId")
    private AutomationWorkflow workflow;

    /**
     * Required by the column, and not generated, so callers must set it before saving.
     */
    @Basic
    @Column(name = "Index", nullable = false)
    private Integer index;

    @Enumerated(EnumType.STRING)
    @Column(name = "ScriptInterpreter", nullable = false)
    private SCRIPT_INTERPRETER scriptInterpreter;

    @Basic
    @Column(name = "Path", nullable = false, columnDefinition = "TEXT")
    private String path;

    /**
     * May be null, unlike path, which is required.
     */
    @Basic
    @Column(name = "Arguments", nullable = true, columnDefinition = "TEXT")
    private String arguments;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    // The action has no name of its own, so its id is used instead
    @Override
    public String getName() {
        // Before the row is saved the id is null, and String.valueOf then returns the text "null".
        return String.valueOf(getId());
    }

    /**
     * Stored by constant name, so renaming a constant breaks rows already saved, while reordering
     * does not.
     */
    public enum SCRIPT_INTERPRETER {
        NONE,
        BASH,
        SH,
        CMD,
        POWERSHELL
    }
}
