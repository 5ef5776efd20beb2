/*
 * Base for events tied to one backup repository. Subclass constructors set lParam to a repository
 * id, while rParam is a single static resource-type id shared by every subclass; both are returned
 * through the ParameterAware getters. The two getDescription overloads turn a maintenance action
 * or a detach reason into localized text through Lang.get, for subclasses to put in titles and
 * descriptions. Any enum constant without a case throws FeatureNotSupportedException.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

public abstract class AbstractRepositoryEvent extends AbstractEvent implements ParameterAware {

  /**
   * Stays null until a subclass constructor assigns it, and getLParam returns whatever is there at
   * the time.
   */
  protected Long lParam;
  /**
   * Static, so it is computed once when the class loads and has the same value for all subclasses.
   */
  protected static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

  /**
   * Each handled action maps to exactly one message key. A null action makes the switch throw
   * NullPointerException before any case runs.
   */
  public String getDescription(BackupService.REPO_ACTION action) {
    final String actionText;
    switch (action) {
      case ATTACH:
        actionText = Lang.get("services.backup.action.attach");
        break;
      case DETACH:
        actionText = Lang.get("services.backup.action.detach");
        break;
      case SELF_HEAL:
        actionText = Lang.get("services.backup.action.selfheal");
        break;
      case SPACE_RECLAIM:
        actionText = Lang.get("services.backup.action.reclaim");
        break;
      case VERIFICATION:
        actionText = Lang.get("services.backup.action.verification");
        break;
      default:
        throw new FeatureNotSupportedException();
    }
    return actionText;
  }

  /**
   * Unlike the action overload, the failure message here names the unhandled constant, giving
   * "unsupported reason: X" for a constant X added to DETACH_REASON without a case.
   */
  public String getDescription(StateInfo.DETACH_REASON reason) {
    final String actionText;
    switch (reason) {
      case USER:
        actionText = Lang.get("services.backup.action.user");
        break;
      case AUTO:
        actionText = Lang.get("services.backup.action.auto");
        break;
      case SCHEDULED:
        // SCHEDULED uses the same key as the DETACH action, so both produce the same text.
        actionText = Lang.get("services.backup.action.detach");
        break;
      case TENANT_DISABLE:
        actionText = Lang.get("services.backup.action.tenant");
        break;
      case SELF_HEAL:
        actionText = Lang.get("services.backup.action.selfheal");
        break;
      case SPACE_RECLAIM:
        actionText = Lang.get("services.backup.action.reclaim");
        break;
      case VERIFICATION:
        actionText = Lang.get("services.backup.action.verification");
        break;
      case EXPORT_SYSTEM:
        actionText = Lang.get("services.backup.action.exportsystem");
        break;
      case POWER_OFF_TRANSPORTER:
        actionText = Lang.get("services.backup.action.power.off.transporter");
        break;
      case SWITCH_DATABASE:
        actionText = Lang.get("services.backup.action.switch.database");
        break;
      case ENTER_MAINTENANCE:
        actionText = Lang.get("services.backup.action.enter.maintenance");
        break;
      default:
        throw new FeatureNotSupportedException("unsupported reason: " + reason);
    }
    return actionText;
  }

  @Override
  public Long getLParam() {
    return lParam;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }
}
