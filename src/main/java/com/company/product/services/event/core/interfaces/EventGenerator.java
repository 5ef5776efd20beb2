/*
 * Contract for raising events and alarms and managing them afterwards. Listeners are registered
 * per event class with on and un, or taken from an object with addListenersForInstance, and can be
 * paused as a whole with suspendListeners and resumeListeners. The raising methods return the
 * stored Event, which is the handle that the update and dismiss methods take later. Job info set
 * for a thread is given to the events raised later on that thread.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.Event;

import java.util.List;

/**
 * Raises events and alarms, dispatches them to listeners and manages the stored alarms.
 * The methods that raise an event return the stored record, or null when nothing was stored.
 */
public interface EventGenerator<SOURCE extends Enum> {

    void addListenersForInstance(Object instance);

    /**
     * Pass the same instance that was given to addListenersForInstance.
     */
    void removeListenersFromInstance(Object instance);

    void on(Class eventClass, GenericEventListener listener);

    /**
     * Takes the same class and listener instance that were passed to on.
     */
    void un(Class eventClass, GenericEventListener listener);

    /**
     * Call resumeListeners afterwards, in a finally block if the work in between can throw, so
     * that the pause always ends.
     */
    void suspendListeners();

    void resumeListeners();

    /**
     * Here the caller chooses the severity; the other raising methods fix it by their names.
     */
    Event event(PlatformEventConstants.SEVERITY severity, SOURCE source, BasicEvent event);

    Event eventInfo(SOURCE source, BasicEvent event);

    Event eventWarning(SOURCE source, BasicEvent event);

    Event eventError(SOURCE source, BasicEvent event);

    Event alarmInfo(SOURCE source, BasicEvent event);

    Event alarmWarning(SOURCE source, BasicEvent event);

    /**
     * Raises the alarm only when no open alarm of the same name and parameters exists; otherwise
     * that alarm is returned.
     */
    Event alarmWarningLazy(SOURCE source, BasicEvent event);

    Event alarmError(SOURCE source, BasicEvent event);

    /**
     * Error-severity counterpart of alarmWarningLazy.
     */
    Event alarmErrorLazy(SOURCE source, BasicEvent event);

    /**
     * The event must be one returned by a raising method. A null result from those methods,
     * meaning nothing was stored, cannot be passed here.
     */
    void updateProgressAndDescription(Event event, Integer progress, String description) throws EventServiceException;

    void updateTitleAndDescriptionNotDismissed(Class clazz, String title, String description) throws EventServiceException;

    void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException;

    void dismissAlarm(Event event);

    void dismissAlarms(List<Long> eventIds);

    void dismissAlarmsWithName(Identifiable job, Class... eventClass);

    void dismissAlarmsWithName(Class... eventClass);

    void dismissAlarmsWithName(String... eventName);

    void clearAlarmsByLRParam(Long lParam, Long rParam);

    /**
     * Dismisses all open alarms of the item.
     */
    default void clearAlarmsForItem(Identifiable item) {
        // The empty class array applies no class filter, which gives the all-alarms behaviour.
        clearAlarmsForItem(item, new Class[0]);
    }

    void clearAlarmsForItem(Identifiable item, Class... eventClass);

    void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class eventClass);

    void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class[] preserveEventClass);

    void removeAlarmsByLRParam(Long lParam, Long rParam);

    void removeAlarmsWithName(Class... eventClass);

    boolean existNotDismissed(Class clazz) throws EventServiceException;

    boolean existNotDismissed(Identifiable job, Class clazz) throws EventServiceException;

    /**
     * Note the order: rParam comes first here, unlike the LR methods, which take lParam first.
     */
    boolean existNotDismissed(Long rParam, Long lParam, Class clazz) throws EventServiceException;

    boolean exist(Class clazz) throws EventServiceException;

    Event getLastEventFor(Identifiable item, Class clazz) throws EventServiceException;

    /**
     * The job info of the calling thread, given to the events it raises that carry none.
     */
    void setJobInfo(EventJobInfo info);

    EventJobInfo getJobInfo();

    /**
     * Call this when the thread's work ends, so that later events on the same thread, for example
     * on a pooled thread, do not take this job.
     */
    void resetJobInfo();
}
