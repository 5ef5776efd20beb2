/*
 * Persists one step of a site recovery job: its type, enabled flag, mode, waiting behavior, error
 * handling and position, plus one-to-one links to separate detail records for each kind of step.
 * The type field decides which detail record counts. getDetails maps each TYPE to one detail
 * field, and the source-object, container and policy-group methods pass through to that record
 * when it implements the matching interface. Otherwise they return an empty list or null, or
 * throw. getExcludedVid, getHvType and getActivity derive more values from type, so type must be
 * set before any of them is called.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.SiteRecoveryActionUtils;

import java.util.Collections;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Entity for site recovery action
 */
@Entity
@Table(name = "SiteRecoveryActions")
@Access(AccessType.FIELD)
public class SiteRecoveryAction implements Identifiable, IdentifiableUuid, Hierarchical, HasSourceContainers,
        HasSourceObjects, HasPolicyRuleGroup {
   /**
    * These constants hold the Java field names, not the column names; for example UUID_FIELD is
    * "uuid" while its column is "Uuid", and TYPE_FIELD matches both only because the column is
    * also named "type".
    */
   public static final String TYPE_FIELD = "type";
   public static final String JOB_FIELD = "job";
   public static final String POSITION_FIELD = "position";
   public static final String UUID_FIELD = "uuid";

   /**
    * With an identity strategy the database assigns the id on insert, so it stays null on a new
    * instance until the row has been written.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   private Long id;

   /**
    * Required column, and nothing in this class generates a value, so callers must set it through
    * setUuid before the entity is persisted.
    */
   @Basic
   @Column(name = "Uuid", nullable = false)
   private String uuid;

   /**
    * Required, because every type-driven method switches on it; switching on a null enum throws
    * NullPointerException, so getDetails, getExcludedVid and getActivity fail on a null type.
    */
   @Basic
   @Column(name = "type", nullable = false)
   private TYPE type;

   @Basic
   @Column(name = "Enabled", nullable = false)
   private Boolean enabled;

   @Basic
   @Column(name = "ActionMode", nullable = false)
   private ACTION_MODE actionMode;

   @Basic
   @Column(name = "WaitingBehavior", nullable = false)
   private WAITING_BEHAVIOR waitingBehavior;

   @Basic
   @Column(name = "ErrorHandlingMode", nullable = false)
   private ERROR_HANDLING_MODE errorHandlingMode;

   /**
    * With insertable and updatable both false, this mapping never writes JobId, so setJob changes
    * only the in-memory link that getParent returns; the association is lazy and may come back as
    * a proxy.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "JobId", insertable = false, updatable = false)
   private Job job;

   @Basic
   @Column(name = "Position", nullable = false)
   private Integer position;

   /**
    * Options are the only eagerly fetched association; cascade ALL persists and removes them with
    * this action, and they may be null.
    */
   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
   @JoinColumn(name = "OptionsId", nullable = true)
   private JobOptions options;

   /**
    * Only this detail link has orphanRemoval, so replacing or clearing it deletes the old row; the
    * other detail links cascade persist and remove but leave a replaced record in place.
    */
   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
   @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = true)
   private SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails;

   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   @JoinColumn(name = "SiteRecoveryWaitActionDetailsId", nullable = true)
   private SiteRecoveryWaitActionDetails siteRecoveryWaitActionDetails;

   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   @JoinColumn(name = "SiteRecoveryRunStopJobActionDetailsId", nullable = true)
   private SiteRecoveryRunStopJobActionDetails siteRecoveryRunStopJobActionDetails;

   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   @JoinColumn(name = "SiteRecoverySendEmailActionDetailsId", nullable = true)
   private SiteRecoverySendEmailActionDetails siteRecoverySendEmailActionDetails;

   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   @JoinColumn(name = "SiteRecoveryAttachDetachRepoActionDetailsId", nullable = true)
   private SiteRecoveryAttachDetachRepoActionDetails siteRecoveryAttachDetachRepoActionDetails;

   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   @JoinColumn(name = "SiteRecoveryCheckConditionActionDetailsId", nullable = true)
   private SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails;

   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   @JoinColumn(name = "SiteRecoveryRunScriptActionDetailsId", nullable = true)
   private SiteRecoveryRunScriptActionDetails siteRecoveryRunScriptActionDetails;

   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = true)
   private SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails;

   @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
   @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", nullable = true)
   private SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails;

   public enum TYPE {
      // failover actions
      VMWARE_FAILOVER,
      HYPERV_FAILOVER,
      AWS_FAILOVER,

      // failback actions
      VMWARE_FAILBACK,
      HYPERV_FAILBACK,
      AWS_FAILBACK,

      // start/stop vm actions
      VMWARE_START_VM,
      HYPERV_START_VM,
      AWS_START_INSTANCE,
      VMWARE_STOP_VM,
      HYPERV_STOP_VM,
      AWS_STOP_INSTANCE,

      // run/stop job actions
      RUN_JOB,
      STOP_JOB,

      // run script action
      RUN_SCRIPT,

      // repository actions
      ATTACH_REPOSITORY,
      DETACH_REPOSITORY,

      // email
      SEND_EMAIL,

      // wait
      WAIT,

      // condition
      CHECK_CONDITION,

      // real-time
      VMWARE_REAL_TIME_FAILOVER
   }

   /**
    * Also stored by ordinal under the JPA default, so the order of these three constants must stay
    * fixed once rows exist.
    */
   public enum ACTION_MODE {
      TESTING_AND_PRODUCTION,
      TESTING,
      PRODUCTION
   }

   /**
    * Stored by ordinal like the other enums here, so reordering these constants changes what
    * stored rows mean.
    */
   public enum WAITING_BEHAVIOR {
      WAIT_FOR_COMPLETION,
      START_IMMEDIATELY
   }

   /**
    * Stored by ordinal as well; STOP must keep ordinal 0 and CONTINUE ordinal 1.
    */
   public enum ERROR_HANDLING_MODE {
      STOP,
      CONTINUE
   }

   @Override
   public Long getId() {
      return id;
   }

   @Override
   public String getName() {
      // The name is not stored; each call builds it from this instance through
      // SiteRecoveryActionUtils.
      return SiteRecoveryActionUtils.getActionNameWithPosition(this);
   }

   @Override
   public Hierarchical getParent() {
      // Returns null when no job has been set, so hierarchy walks end at this action.
      return job;
   }

   @Override
   public boolean isAccessible() {
      // Every action reports itself accessible; nothing here checks state.
      return true;
   }

   /**
    * Both condition accessors throw unconditionally, and the entity keeps no condition state.
    */
   @Override
   public CONDITION getCondition() {
      throw new FeatureNotSupportedException();
   }

   @Override
   public void setCondition(CONDITION condition) {
      throw new FeatureNotSupportedException();
   }

   /**
    * Every setter returns this, so a new action can be built in one chain, e.g. new
    * SiteRecoveryAction().setUuid(u).setType(TYPE.WAIT).setPosition(0).
    */
   public SiteRecoveryAction setId(Long id) {
      this.id = id;
      return this;
   }

   @Override
   public String getUuid() {
      return uuid;
   }

   public SiteRecoveryAction setUuid(String uuid) {
      this.uuid = uuid;
      return this;
   }

   public TYPE getType() {
      return type;
   }

   public SiteRecoveryAction setType(TYPE type) {
      this.type = type;
      return this;
   }

   public Boolean getEnabled() {
      return enabled;
   }

   public SiteRecoveryAction setEnabled(Boolean enabled) {
      this.enabled = enabled;
      return this;
   }

   public ACTION_MODE getActionMode() {
      return actionMode;
   }

   public SiteRecoveryAction setActionMode(ACTION_MODE actionMode) {
      this.actionMode = actionMode;
      return this;
   }

   public WAITING_BEHAVIOR getWaitingBehavior() {
      return waitingBehavior;
   }

   public SiteRecoveryAction setWaitingBehavior(WAITING_BEHAVIOR waitingBehavior) {
      this.waitingBehavior = waitingBehavior;
      return this;
   }

   public ERROR_HANDLING_MODE getErrorHandlingMode() {
      return errorHandlingMode;
   }

   public SiteRecoveryAction setErrorHandlingMode(ERROR_HANDLING_MODE errorHandlingMode) {
      this.errorHandlingMode = errorHandlingMode;
      return this;
   }

   public Job getJob() {
      return job;
   }

   /**
    * See the job field: this assignment alone does not change the stored JobId.
    */
   public SiteRecoveryAction setJob(Job job) {
      this.job = job;
      return this;
   }

   public Integer getPosition() {
      return position;
   }

   public SiteRecoveryAction setPosition(Integer position) {
      this.position = position;
      return this;
   }

   public JobOptions getOptions() {
      return options;
   }

   public SiteRecoveryAction setOptions(JobOptions options) {
      this.options = options;
      return this;
   }

   public SiteRecoveryStartStopVmActionDetails getSiteRecoveryStartStopVmActionDetails() {
      return siteRecoveryStartStopVmActionDetails;
   }

   public SiteRecoveryAction setSiteRecoveryStartStopVmActionDetails(SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails) {
      this.siteRecoveryStartStopVmActionDetails = siteRecoveryStartStopVmActionDetails;
      return this;
   }

   public SiteRecoveryWaitActionDetails getSiteRecoveryWaitActionDetails() {
      return siteRecoveryWaitActionDetails;
   }

   public SiteRecoveryAction setSiteRecoveryWaitActionDetails(SiteRecoveryWaitActionDetails siteRecoveryWaitActionDetails) {
      this.siteRecoveryWaitActionDetails = siteRecoveryWaitActionDetails;
      return this;
   }

   public SiteRecoveryRunStopJobActionDetails getSiteRecoveryRunStopJobActionDetails() {
      return siteRecoveryRunStopJobActionDetails;
   }

   public SiteRecoveryAction setSiteRecoveryRunStopJobActionDetails(SiteRecoveryRunStopJobActionDetails siteRecoveryRunStopJobActionDetails) {
      this.siteRecoveryRunStopJobActionDetails = siteRecoveryRunStopJobActionDetails;
      return this;
   }

   public SiteRecoverySendEmailActionDetails getSiteRecoverySendEmailActionDetails() {
      return siteRecoverySendEmailActionDetails;
   }

   public SiteRecoveryAction setSiteRecoverySendEmailActionDetails(SiteRecoverySendEmailActionDetails siteRecoverySendEmailActionDetails) {
      this.siteRecoverySendEmailActionDetails = siteRecoverySendEmailActionDetails;
      return this;
   }

   public SiteRecoveryAttachDetachRepoActionDetails getSiteRecoveryAttachDetachRepoActionDetails() {
      return siteRecoveryAttachDetachRepoActionDetails;
   }

   public SiteRecoveryAction setSiteRecoveryAttachDetachRepoActionDetails(SiteRecoveryAttachDetachRepoActionDetails siteRecoveryAttachDetachRepoActionDetails) {
      this.siteRecoveryAttachDetachRepoActionDetails = siteRecoveryAttachDetachRepoActionDetails;
      return this;
   }

   public SiteRecoveryCheckConditionActionDetails getSiteRecoveryCheckConditionActionDetails() {
      return siteRecoveryCheckConditionActionDetails;
   }

   public SiteRecoveryAction setSiteRecoveryCheckConditionActionDetails(SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails) {
      this.siteRecoveryCheckConditionActionDetails = siteRecoveryCheckConditionActionDetails;
      return this;
   }

   public SiteRecoveryRunScriptActionDetails getSiteRecoveryRunScriptActionDetails() {
      return siteRecoveryRunScriptActionDetails;
   }

   public SiteRecoveryAction setSiteRecoveryRunScriptActionDetails(SiteRecoveryRunScriptActionDetails siteRecoveryRunScriptActionDetails) {
      this.siteRecoveryRunScriptActionDetails = siteRecoveryRunScriptActionDetails;
      return this;
   }

   public SiteRecoveryFailoverActionDetails getSiteRecoveryFailoverActionDetails() {
      return siteRecoveryFailoverActionDetails;
   }

   public SiteRecoveryAction setSiteRecoveryFailoverActionDetails(SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails) {
      this.siteRecoveryFailoverActionDetails = siteRecoveryFailoverActionDetails;
      return this;
   }

   public SiteRecoveryFailbackActionDetails getSiteRecoveryFailbackActionDetails() {
      return siteRecoveryFailbackActionDetails;
   }

   public SiteRecoveryAction setSiteRecoveryFailbackActionDetails(SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails) {
      this.siteRecoveryFailbackActionDetails = siteRecoveryFailbackActionDetails;
      return this;
   }

   /**
    * Only the detail field that matches type is returned; other detail fields are ignored even if
    * they are set. The result is null when the matching field is unset. For example, STOP_JOB
    * returns the run/stop job details, just as RUN_JOB does.
    */
   public Object getDetails() {
      final Object details;
      switch (type) {
         case WAIT:
            details = siteRecoveryWaitActionDetails;
            break;
         case RUN_JOB:
         case STOP_JOB:
            details = siteRecoveryRunStopJobActionDetails;
            break;
         case RUN_SCRIPT:
            details = siteRecoveryRunScriptActionDetails;
            break;
         case CHECK_CONDITION:
            details = siteRecoveryCheckConditionActionDetails;
            break;
         case ATTACH_REPOSITORY:
         case DETACH_REPOSITORY:
            details = siteRecoveryAttachDetachRepoActionDetails;
            break;
         case VMWARE_FAILOVER:
         case HYPERV_FAILOVER:
         case AWS_FAILOVER:
         // Real-time failover shares the ordinary failover details here, but getExcludedVid and
         // getActivity do not group it with the failover types.
         case VMWARE_REAL_TIME_FAILOVER:
            details = siteRecoveryFailoverActionDetails;
            break;
         case VMWARE_FAILBACK:
         case HYPERV_FAILBACK:
         case AWS_FAILBACK:
            details = siteRecoveryFailbackActionDetails;
            break;
         case SEND_EMAIL:
            details = siteRecoverySendEmailActionDetails;
            break;
         case VMWARE_START_VM:
         case HYPERV_START_VM:
         case AWS_START_INSTANCE:
         case VMWARE_STOP_VM:
         case HYPERV_STOP_VM:
         case AWS_STOP_INSTANCE:
            details = siteRecoveryStartStopVmActionDetails;
            break;
         // Every current TYPE constant has a case above, so only a constant added later without a
         // case reaches this throw.
         default:
            throw new FeatureNotSupportedException("Unsupported action type details: " + type);
      }
      return details;
   }

   @Override
   public List<? extends SourceObject> getObjects() {
      // A null or non-matching details object gives an empty list rather than an exception, so
      // callers can iterate without checks; for example, a WAIT action yields an empty list unless
      // its wait details implement HasSourceObjects.
      final Object actionDetails = getDetails();
      if (actionDetails instanceof HasSourceObjects)
         return ((HasSourceObjects) actionDetails).getObjects();
      return Collections.emptyList();
   }

   @Override
   public void addSourceObject(SourceObject sourceObject) {
      // Unlike getObjects, adding fails loudly with FeatureNotSupportedException when the details
      // are null or cannot hold source objects.
      final Object actionDetails = getDetails();
      if (actionDetails instanceof HasSourceObjects) {
         ((HasSourceObjects) actionDetails).addSourceObject(sourceObject);
      } else {
         throw new FeatureNotSupportedException();
      }
   }

   @Override
   public SourceObject createNewSourceObject() {
      // Creating a new source object follows the same rule as adding one: it throws when the
      // current details cannot hold source objects.
      final Object actionDetails = getDetails();
      if (actionDetails instanceof HasSourceObjects) {
         return ((HasSourceObjects) actionDetails).createNewSourceObject();
      } else {
         throw new FeatureNotSupportedException();
      }
   }

   @Override
   public List<? extends SourceContainer> getContainers() {
      // Follows the same rule as getObjects, but tests for HasSourceContainers, so a details
      // object may offer objects without offering containers.
      final Object actionDetails = getDetails();
      if (actionDetails instanceof HasSourceContainers)
         return ((HasSourceContainers) actionDetails).getContainers();
      return Collections.emptyList();
   }

   @Override
   public PolicyRuleGroup getPolicyRuleGroup() {
      // Null here means the current details have no policy rule group or are absent; it is not an
      // error.
      final Object actionDetails = getDetails();
      if (actionDetails instanceof HasPolicyRuleGroup)
         return ((HasPolicyRuleGroup) actionDetails).getPolicyRuleGroup();
      else
         return null;
   }

   /**
    * Reads the detail field directly, so the detail record matching type must be set and loadable.
    * VMWARE_REAL_TIME_FAILOVER is not listed and falls to the default, so it gets an empty list
    * even though getDetails gives it failover details.
    */
   public List<String> getExcludedVid() {
      switch (type) {
         case VMWARE_FAILOVER:
         case HYPERV_FAILOVER:
         case AWS_FAILOVER:
            return siteRecoveryFailoverActionDetails.getExcludedVid();
         case VMWARE_FAILBACK:
         case HYPERV_FAILBACK:
         case AWS_FAILBACK:
            return siteRecoveryFailbackActionDetails.getExcludedVid();
         case VMWARE_START_VM:
         case HYPERV_START_VM:
         case AWS_START_INSTANCE:
         case VMWARE_STOP_VM:
         case HYPERV_STOP_VM:
         case AWS_STOP_INSTANCE:
            return siteRecoveryStartStopVmActionDetails.getExcludedVid();
         default:
            return Collections.emptyList();
      }
   }

   /**
    * The hypervisor comes from the prefix of the constant's name, not from any detail record. For
    * example, VMWARE_REAL_TIME_FAILOVER gives VMWARE, AWS_START_INSTANCE gives AWS, and RUN_JOB
    * gives NONE. Renaming a constant can therefore change the result.
    */
   public CommonConstants.HvType getHvType() {
      String typeStr = type.name();
      if (typeStr.startsWith("VMWARE"))
         return CommonConstants.HvType.VMWARE;
      if (typeStr.startsWith("HYPERV"))
         return CommonConstants.HvType.HYPERV;
      if (typeStr.startsWith("AWS"))
         return CommonConstants.HvType.AWS;
      return CommonConstants.HvType.NONE;
   }

   /**
    * Only the six plain failover and failback types map to an activity. VMWARE_REAL_TIME_FAILOVER
    * and all other types give NONE.
    */
   public EventConstants.ACTIVITY getActivity() {
      switch (type) {
         case VMWARE_FAILOVER:
         case HYPERV_FAILOVER:
         case AWS_FAILOVER:
            return EventConstants.ACTIVITY.FAILOVER;
         case VMWARE_FAILBACK:
         case HYPERV_FAILBACK:
         case AWS_FAILBACK:
            return EventConstants.ACTIVITY.FAILBACK;
         default:
            return EventConstants.ACTIVITY.NONE;
      }
   }

   @Override
   public String toString() {
      // Prints only scalar columns, each on its own line, and leaves out job, options and details,
      // so logging it does not touch lazy associations.
      return "SiteRecoveryAction{" +
            "id=" + id +
            ",\n uuid=" + uuid +
            ",\n type=" + type +
            ",\n position=" + position +
            ",\n actionMode=" + actionMode +
            ",\n waitingBehavior=" + waitingBehavior +
            ",\n errorHandlingMode=" + errorHandlingMode +
            '}';
   }
}
