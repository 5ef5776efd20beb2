/*
 * Base for service requests, recording who started a request, whether it is silent, where its
 * errors should go and whether to skip it when a lock cannot be taken. Lombok supplies the
 * getters, while the hand-written setters return whatever type the caller chooses, so chains on
 * subclasses keep working. Subclasses may override failure and success as completion hooks. copyTo
 * passes the shared settings from one request on to another.
 */
package com.company.product.services.core.request;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.util.logging.core.AlerterImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.logging.log4j.Level;

@Getter
@Setter
@Accessors(chain=true)
public abstract class AbstractRequest implements SupportsSkipOnLockFail {

    public enum INITIATOR {
        SYSTEM,
        USER,
        SCHEDULE;
    }

    public enum ERROR_TARGET {
        ALERT, ALARM;

        public boolean isAlarm() {
            return this == ALARM;
        }
    }

    /**
     * Defaults: system-initiated, not silent, errors go to an alarm, and lock failures are not
     * skipped.
     */
    private INITIATOR initiator = INITIATOR.SYSTEM;
    private AccountInfo initiatorUser = BasicAccountInfo.createEvenIfEmpty();
    private boolean silent = false;
    private ERROR_TARGET preferredErrorTarget = ERROR_TARGET.ALARM;
    private boolean skipOnLockFail = false;

    /**
     * The setters give back the request as the type that the caller assigns it to, so a chain
     * begun on a subclass can end in one of these setters.
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractRequest> T setInitiator(INITIATOR initiator) {
        this.initiator = initiator;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractRequest> T setInitiatorUser(AccountInfo initiatorUser) {
        this.initiatorUser = initiatorUser;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractRequest> T setSilent(boolean silent) {
        this.silent = silent;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractRequest> T setPreferredErrorTarget(ERROR_TARGET preferredErrorTarget) {
        this.preferredErrorTarget = preferredErrorTarget;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractRequest> T setSkipOnLockFail(boolean skipOnLockFail) {
        this.skipOnLockFail = skipOnLockFail;
        return (T) this;
    }

    /**
     * The default failure handling only logs the throwable at ERROR level.
     */
    public void failure(Throwable throwable) {
        AlerterImpl.logExceptionStatic(Level.ERROR, throwable);
    }

    public void success() {
        // TO BE OVERRIDDEN
    }

    /**
     * Copies all five shared settings onto target and returns it, so a follow-up request keeps the
     * same initiator and error handling; fields declared in subclasses are not copied.
     */
    public <T extends AbstractRequest> T copyTo(T target) {
        target.setInitiator(initiator)
            .setInitiatorUser(initiatorUser)
            .setPreferredErrorTarget(preferredErrorTarget)
            .setSilent(silent)
            .setSkipOnLockFail(skipOnLockFail);
        return target;
    }

    public boolean isScheduleInitiator() {
        return INITIATOR.SCHEDULE.equals(initiator);
    }

    public boolean isUserInitiator() {
        return INITIATOR.USER.equals(initiator);
    }
}
