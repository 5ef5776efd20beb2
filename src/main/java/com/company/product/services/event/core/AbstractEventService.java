/*
 * Raising runs through raise. It takes job info from the event or the calling thread, builds a
 * record, and stores or merges it in its own transaction; then it logs, notifies and dispatches.
 * Subclasses supply the external notification, the item type, the current user and two permission
 * checks. Job info and listener suspension live in thread locals, so they follow the raising
 * thread, while the listener maps are shared by all threads. Dismiss and remove methods go through
 * write, which logs failures; update and query methods wrap failures in EventServiceException.
 */
package com.company.product.services.event.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.EventGenerator;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.NameAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Raises events: each one is stored as an {@link Event} record (unless it is transient), written
 * to the log (unless it is silent) and handed to the listeners of its class, in the calling
 * thread. Listeners are the methods marked {@link EventListener} of the registered instances and
 * the raw listeners given to {@link #on}; a raw listener on {@link Event} receives every event.
 * A failing listener is logged and does not stop the others.
 */
public abstract class AbstractEventService<SOURCE extends Enum> implements EventGenerator<SOURCE> {

    /**
     * Runs the closures that touch the store: writeInNew for changes and readAndReturn for
     * queries.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Receives the log lines and every caught failure; failures in listeners, notifications and
     * writes end here instead of reaching the caller.
     */
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected EventDao eventDao;

    /**
     * Listener methods, by the event class of their parameter.
     */
    private final Map<Class<?>, List<MethodListener>> methodListeners = new ConcurrentHashMap<>();
    /**
     * Raw listeners, by the event class they were registered for.
     */
    private final Map<Class<?>, List<GenericEventListener>> rawListeners = new ConcurrentHashMap<>();

    /**
     * Set per thread by setJobInfo and read when an event carries no job of its own. A pooled
     * thread that does not reset it carries it into later, unrelated events.
     */
    private final ThreadLocal<EventJobInfo> jobInfo = new ThreadLocal<>();
    /**
     * Holds TRUE while suspended and nothing otherwise, since resumeListeners removes the value.
     */
    private final ThreadLocal<Boolean> listenersSuspended = new ThreadLocal<>();

    /**
     * Sends the event outside the program (e.g. by email). Called only when
     * {@link #isNotificationAllowed} allows it.
     */
    protected abstract void sendExternalNotification(@N Event e, BasicEvent event, EventJobInfo jobInfo);

    /**
     * Gives the item's type. Its uuid is used as rParam, with the item's id as lParam, to find the
     * item's alarms.
     */
    protected abstract HasTypeId resolveType(Identifiable item);

    /**
     * May throw when no account is current; createRecord then stores no user.
     */
    protected abstract Long getCurrentUserId();

    /**
     * Asked only for events that are not silent, after the record was stored.
     */
    protected abstract boolean isNotificationAllowed(PlatformEventConstants.SEVERITY severity);

    /**
     * False keeps the record from being stored; the listeners still get the event.
     */
    protected abstract boolean isSaveAllowed(Event general);

    // listeners

    @Override
    public void addListenersForInstance(Object instance) {
        // The proxy's target is registered rather than the proxy, so removeListenersFromInstance
        // finds the listeners by identity when given either one.
        Object target = unwrap(instance);
        // getDeclaredMethods does not list inherited methods, so the loop walks the superclasses
        // up to Object. A method annotated both in a class and in its superclass is registered
        // once per level. Since invoke dispatches virtually, the overriding method then runs twice
        // per event.
        for (Class<?> c = AopUtils.getTargetClass(target); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(EventListener.class) || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                // The check runs method by method, so the listeners found before a method with the
                // wrong parameter count stay registered when it throws.
                if (method.getParameterCount() != 1) {
                    throw new IllegalArgumentException("event listener must take one parameter: " + method);
                }
                // Lets private and package-private listener methods be invoked.
                method.setAccessible(true);
                // The parameter type is the key. dispatch matches it with isInstance, so a
                // listener on a supertype or interface also gets every subclass event. Registering
                // an instance twice makes each of its methods run twice.
                methodListeners.computeIfAbsent(method.getParameterTypes()[0], k -> new CopyOnWriteArrayList<>())
                        .add(new MethodListener(target, method));
            }
        }
    }

    @Override
    public void removeListenersFromInstance(Object instance) {
        Object target = unwrap(instance);
        for (List<MethodListener> listeners : methodListeners.values()) {
            // Identity, not equals, decides. Lists left empty stay in the map and simply hold
            // nothing to call.
            listeners.removeIf(l -> l.instance == target);
        }
    }

    @Override
    public void on(Class eventClass, GenericEventListener listener) {
        // Duplicates are kept, so the same listener added twice is called twice; un removes one of
        // the two.
        rawListeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void un(Class eventClass, GenericEventListener listener) {
        List<GenericEventListener> listeners = rawListeners.get(eventClass);
        if (listeners != null) {
            // List.remove drops only the first equal entry.
            listeners.remove(listener);
        }
    }

    /**
     * Events raised by the calling thread reach no listener until {@link #resumeListeners}.
     */
    @Override
    public void suspendListeners() {
        listenersSuspended.set(Boolean.TRUE);
    }

    @Override
    public void resumeListeners() {
        listenersSuspended.remove();
    }

    // job info

    @Override
    public void setJobInfo(@N EventJobInfo info) {
        // Null clears the thread's value rather than storing null, so getJobInfo falls back to
        // EMPTY.
        if (info == null) {
            jobInfo.remove();
        } else {
            jobInfo.set(info);
        }
    }

    @Override
    public EventJobInfo getJobInfo() {
        EventJobInfo info = jobInfo.get();
        // Callers get EMPTY instead of null and need no check.
        return info == null ? EventJobInfo.EMPTY : info;
    }

    @Override
    public void resetJobInfo() {
        jobInfo.remove();
    }

    // raising

    @Override
    public Event event(PlatformEventConstants.SEVERITY severity, SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.EVENT, severity, source, event, false);
    }

    @Override
    public Event eventInfo(SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.EVENT, PlatformEventConstants.SEVERITY.INFO, source, event, false);
    }

    @Override
    public Event eventWarning(SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.EVENT, PlatformEventConstants.SEVERITY.WARNING, source, event, false);
    }

    @Override
    public Event eventError(SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.EVENT, PlatformEventConstants.SEVERITY.ERROR, source, event, false);
    }

    @Override
    public Event alarmInfo(SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.ALARM, PlatformEventConstants.SEVERITY.INFO, source, event, false);
    }

    @Override
    public Event alarmWarning(SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.ALARM, PlatformEventConstants.SEVERITY.WARNING, source, event, false);
    }

    /**
     * The lazy variants return an open alarm with the same name, parameters and job untouched, if
     * one exists. In that case nothing is logged, notified or dispatched.
     */
    @Override
    public Event alarmWarningLazy(SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.ALARM, PlatformEventConstants.SEVERITY.WARNING, source, event, true);
    }

    @Override
    public Event alarmError(SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.ALARM, PlatformEventConstants.SEVERITY.ERROR, source, event, false);
    }

    @Override
    public Event alarmErrorLazy(SOURCE source, BasicEvent event) {
        return raise(PlatformEventConstants.TYPE.ALARM, PlatformEventConstants.SEVERITY.ERROR, source, event, true);
    }

    /**
     * Builds the record and stores it. A unique alarm updates the open alarm of the same name and
     * parameters instead of adding one; a lazy alarm leaves that open alarm as it is.
     */
    private Event raise(final PlatformEventConstants.TYPE type, final PlatformEventConstants.SEVERITY severity,
                        final SOURCE source, final BasicEvent event, final boolean lazy) {
        // Looked up on the runtime class. A missing annotation gives null, which the helpers below
        // treat as all defaults.
        final EventObject annotation = event.getClass().getAnnotation(EventObject.class);
        // An event class that does not support jobs gets EMPTY, which ignores both its own job
        // info and the thread's.
        final EventJobInfo info = annotation != null && !annotation.supportsJobs() ? EventJobInfo.EMPTY : resolveJobInfo(event);
        // The record is built even when it will not be stored, because isSaveAllowed and the log
        // line read it.
        final Event record = createRecord(type, severity, source, event, annotation, info);

        // A TransientAware event with a non-null answer overrides the annotation.
        boolean isTransient = isTransient(event, annotation);
        boolean silent = annotation != null && annotation.isSilent();

        Event stored = null;
        // When nothing is stored, stored stays null. The notification and the listeners then get
        // null, and the log line has no id.
        if (!isTransient && isSaveAllowed(record)) {
            // One-element arrays carry the outcome out of the lambda, which can capture only
            // effectively final locals.
            final Event[] result = new Event[1];
            final boolean[] created = new boolean[1];
            try {
                gr.writeInNew(() -> {
                    Event existing = null;
                    // The lookup runs for unique alarms and also for lazy alarms without unique.
                    // It matches name, lParam, rParam and job id. Plain events always add a
                    // record.
                    if (type == PlatformEventConstants.TYPE.ALARM && (lazy || (annotation != null && annotation.unique()))) {
                        existing = eventDao.getOpenAlarm(record.getName(), record.getlParam(), record.getrParam(), record.getJobId());
                    }
                    if (existing != null && lazy) {
                        result[0] = existing;
                        return;
                    }
                    if (existing != null) {
                        // Only the listed fields are copied; the added time and every other field
                        // of the open alarm stay as they were, and the caller gets back the open
                        // alarm's id. Example: a unique alarm raised three times leaves one
                        // record, updated twice.
                        existing.setSeverity(record.getSeverity())
                                .setSource(record.getSource())
                                .setTitle(record.getTitle())
                                .setDescription(record.getDescription())
                                .setCustomInfo(record.getCustomInfo())
                                .setJobExecutionId(record.getJobExecutionId())
                                .setTriggeredByUserId(record.getTriggeredByUserId())
                                .setUpdated(record.getUpdated());
                        eventDao.save(existing);
                        result[0] = existing;
                    } else {
                        eventDao.save(record);
                        result[0] = record;
                    }
                    // Set for update and insert alike, so a unique alarm is logged, notified and
                    // dispatched each time it is raised.
                    created[0] = true;
                });
            } catch (Throwable t) {
                // A store failure returns null at once, so the event is not logged as an event,
                // notified or dispatched.
                alerter.error(t);
                return null;
            }
            stored = result[0];
            if (!created[0]) {
                // a lazy alarm that is already open: nothing new to tell
                return stored;
            }
        }

        // Silent skips the log and the notification, but the listeners still run.
        if (!silent) {
            log(record, stored);
            if (isNotificationAllowed(severity)) {
                try {
                    // A failing notification is logged, and the listeners still run.
                    sendExternalNotification(stored, event, info);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        // Runs after writeInNew has returned, so the listeners get the stored record with its id.
        dispatch(source, event, stored);
        return stored;
    }

    private Event createRecord(PlatformEventConstants.TYPE type, PlatformEventConstants.SEVERITY severity, SOURCE source,
                               BasicEvent event, @N EventObject annotation, EventJobInfo info) {
        // One timestamp for added and updated, so a new record shows no later change.
        DateTime now = DateTime.now();
        Event record = new Event()
                .setName(getEventName(event, annotation))
                .setType(type)
                .setSeverity(severity)
                .setSource(source == null ? 0 : source.ordinal())
                .setAdded(now)
                .setUpdated(now)
                .setDismissed(false)
                .setDismissible(annotation == null || annotation.dismissible())
                .setIsCritical(annotation != null && annotation.isCritical())
                .setHidden(false)
                .setJobId(info.getJobId())
                .setJobExecutionId(info.getJobExecutionId());
        // The user who started the job wins over the current user.
        if (info.getInitiatedByUserId() != null) {
            record.setTriggeredByUserId(info.getInitiatedByUserId());
        } else {
            try {
                record.setTriggeredByUserId(getCurrentUserId());
            } catch (Throwable t) {
                // raised outside of any account
                record.setTriggeredByUserId(null);
            }
        }
        if (event instanceof TitleAware) {
            // Text that is too long is cut to the limit, not rejected.
            record.setTitle(truncate(((TitleAware) event).getTitle(), Event.MAX_TITLE_LEN));
        }
        if (event instanceof DescriptionAware) {
            record.setDescription(truncate(((DescriptionAware) event).getDescription(), Event.MAX_DESCRIPTION_LEN));
        }
        if (event instanceof ParameterAware) {
            // These two values also key the lookup of unique and lazy alarms and the item-based
            // dismissals.
            record.setlParam(((ParameterAware) event).getLParam()).setrParam(((ParameterAware) event).getRParam());
        }
        if (event instanceof CustomInfoAware) {
            record.setCustomInfo(((CustomInfoAware) event).getCustomInfo());
        }
        if (event instanceof RelatedEntityAware) {
            record.setRelatedVids(((RelatedEntityAware) event).getRelatedVids());
        }
        return record;
    }

    private EventJobInfo resolveJobInfo(BasicEvent event) {
        // The event's own job info is used unless it is null or the EMPTY instance, compared by
        // identity. Otherwise the thread's job info is used, which may itself be EMPTY.
        if (event instanceof JobAware) {
            EventJobInfo info = ((JobAware) event).getJobInfo();
            if (info != null && info != EventJobInfo.EMPTY) {
                return info;
            }
        }
        return getJobInfo();
    }

    private static boolean isTransient(BasicEvent event, @N EventObject annotation) {
        // A null from TransientAware defers to the annotation, and without an annotation the event
        // is stored.
        if (event instanceof TransientAware) {
            Boolean value = ((TransientAware) event).getTransient();
            if (value != null) {
                return value;
            }
        }
        return annotation != null && annotation.isTransient();
    }

    private static String getEventName(BasicEvent event, @N EventObject annotation) {
        // A non-null NameAware name wins, then the annotation id, then the simple class name. The
        // Class overload below skips the first step, so methods that select by class do not match
        // events that renamed themselves.
        if (event instanceof NameAware) {
            String name = ((NameAware) event).getName();
            if (name != null) {
                return name;
            }
        }
        return annotation != null ? annotation.id() : event.getClass().getSimpleName();
    }

    /**
     * The stored name of the events of a class: the id of its annotation.
     */
    protected static String getEventName(Class<?> eventClass) {
        EventObject annotation = eventClass.getAnnotation(EventObject.class);
        return annotation != null ? annotation.id() : eventClass.getSimpleName();
    }

    /**
     * A null array and null entries are skipped, so the result may be empty but is never null.
     */
    private static List<String> getEventNames(Class... eventClasses) {
        List<String> names = new ArrayList<>();
        if (eventClasses != null) {
            for (Class eventClass : eventClasses) {
                if (eventClass != null) {
                    names.add(getEventName(eventClass));
                }
            }
        }
        return names;
    }

    private static String truncate(String text, int max) {
        // With max 4, "abcdef" gives "abcd", while "abc" and null come back unchanged.
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }

    private void log(Event record, @N Event stored) {
        // Example: a stored record with id 42 for job 7 gets " #42 job=7" after its name. Without
        // a store or a job those parts are left out, and a missing title prints as null.
        String text = "[" + record.getType() + "/" + record.getSeverity() + "] " + record.getName()
                + (stored == null ? "" : " #" + stored.getId())
                + (record.getJobId() == null ? "" : " job=" + record.getJobId())
                + ": " + record.getTitle();
        // INFO goes through the default branch.
        switch (record.getSeverity()) {
            case DEBUG:
                alerter.debug(text);
                break;
            case WARNING:
                alerter.warn(text);
                break;
            case ERROR:
                alerter.error(text);
                break;
            default:
                alerter.info(text);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(SOURCE source, BasicEvent event, @N Event stored) {
        // Only events raised by a suspended thread are skipped, and by this point storing, logging
        // and notifying have already happened.
        if (Boolean.TRUE.equals(listenersSuspended.get())) {
            return;
        }
        // Method listeners run before raw ones, each group in map order rather than in
        // class-hierarchy order. The concurrent map and the copy-on-write lists let listeners
        // register or unregister during dispatch without breaking the loop.
        for (Map.Entry<Class<?>, List<MethodListener>> entry : methodListeners.entrySet()) {
            if (!entry.getKey().isInstance(event)) {
                continue;
            }
            for (MethodListener listener : entry.getValue()) {
                try {
                    // A method listener receives only the event, not the source or the record.
                    listener.method.invoke(listener.instance, event);
                } catch (InvocationTargetException e) {
                    // The listener's own exception is unwrapped before it is logged.
                    alerter.error(e.getTargetException());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        for (Map.Entry<Class<?>, List<GenericEventListener>> entry : rawListeners.entrySet()) {
            // A raw listener on Event takes every event; any other needs the event to be an
            // instance of its class.
            if (entry.getKey() != Event.class && !entry.getKey().isInstance(event)) {
                continue;
            }
            for (GenericEventListener listener : entry.getValue()) {
                try {
                    listener.onEvent(source, event, stored);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    private static Object unwrap(Object instance) {
        if (instance instanceof Advised) {
            try {
                // Falls back to the object itself when the proxy has no target or asking for one
                // fails.
                Object target = ((Advised) instance).getTargetSource().getTarget();
                return target == null ? instance : target;
            } catch (Exception e) {
                return instance;
            }
        }
        return instance;
    }

    // updates

    @Override
    public void updateProgressAndDescription(final Event event, @N final Integer progress, @N final String description) throws EventServiceException {
        // An event that was never stored has no id, so nothing is written.
        if (event == null || event.getId() == null) {
            return;
        }
        try {
            gr.writeInNew(() -> {
                Event stored = eventDao.get(event.getId());
                // A record removed in the meantime is skipped.
                if (stored == null) {
                    return;
                }
                if (progress != null) {
                    stored.setProgress(progress);
                }
                if (description != null) {
                    stored.setDescription(truncate(description, Event.MAX_DESCRIPTION_LEN));
                }
                stored.setUpdated(DateTime.now());
                eventDao.save(stored);
            });
            // The passed object changes only after the write succeeds. Its description stays
            // whole, while the stored one may be cut.
            if (progress != null) {
                event.setProgress(progress);
            }
            if (description != null) {
                event.setDescription(description);
            }
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    public void updateTitleAndDescriptionNotDismissed(final Class clazz, final String title, final String description) throws EventServiceException {
        try {
            gr.writeInNew(() -> {
                DateTime now = DateTime.now();
                // Overwrites the title and description of every record of the class's name that is
                // not dismissed, all with one timestamp; null text sets null.
                for (Event stored : eventDao.getNotDismissed(getEventNames(clazz))) {
                    stored.setTitle(truncate(title, Event.MAX_TITLE_LEN))
                            .setDescription(truncate(description, Event.MAX_DESCRIPTION_LEN))
                            .setUpdated(now);
                    eventDao.save(stored);
                }
            });
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    public void updateTitleAndDescriptionAndResetDismissed(final Event event, final String title, final String description) throws EventServiceException {
        try {
            gr.writeInNew(() -> {
                Event stored = eventDao.get(event.getId());
                if (stored != null) {
                    stored.setTitle(truncate(title, Event.MAX_TITLE_LEN))
                            .setDescription(truncate(description, Event.MAX_DESCRIPTION_LEN))
                            .setDismissed(false)
                            .setUpdated(DateTime.now());
                    eventDao.save(stored);
                }
            });
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    // dismissing

    @Override
    public void dismissAlarm(Event event) {
        if (event != null && event.getId() != null) {
            // write logs failures instead of throwing, so the object is marked dismissed even when
            // the store was not changed.
            dismissAlarms(Collections.singletonList(event.getId()));
            event.setDismissed(true);
        }
    }

    @Override
    public void dismissAlarms(final List<Long> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) {
            return;
        }
        // All ids go in one call with one timestamp.
        write(() -> eventDao.dismissByIds(eventIds, DateTime.now()));
    }

    @Override
    public void dismissAlarmsWithName(final Identifiable job, final Class... eventClass) {
        // dismiss takes, in order: the names to match, the names to keep, lParam, rParam, source,
        // severities, job ids, two flags and the time. A null leaves that filter out, and the last
        // flag carries onlyDismissible.
        final List<String> names = getEventNames(eventClass);
        if (names.isEmpty() || job == null || job.getId() == null) {
            return;
        }
        // Only this job's alarms of those names are dismissed.
        write(() -> eventDao.dismiss(names, null, null, null, null, null, Collections.singletonList(job.getId()), false, false, DateTime.now()));
    }

    @Override
    public void dismissAlarmsWithName(final Class... eventClass) {
        // Returns early through the String overload when no class yields a name.
        dismissAlarmsWithName(getEventNames(eventClass).toArray(new String[0]));
    }

    @Override
    public void dismissAlarmsWithName(final String... eventName) {
        if (eventName == null || eventName.length == 0) {
            return;
        }
        write(() -> eventDao.dismiss(Arrays.asList(eventName), null, null, null, null, null, null, false, false, DateTime.now()));
    }

    @Override
    public void clearAlarmsByLRParam(final Long lParam, final Long rParam) {
        // With both null the call returns. With one null, that side is left unfiltered.
        if (lParam == null && rParam == null) {
            return;
        }
        write(() -> eventDao.dismiss(null, null, lParam, rParam, null, null, null, false, false, DateTime.now()));
    }

    /**
     * Dismisses the open alarms of the item; only those of the given classes when some are given.
     */
    @Override
    public void clearAlarmsForItem(final Identifiable item, final Class... eventClass) {
        // The item's alarms are those with its id as lParam and its type uuid as rParam.
        final Long rParam = resolveType(item).getTypeUuid();
        // Null names match every name.
        final List<String> names = eventClass == null || eventClass.length == 0 ? null : getEventNames(eventClass);
        write(() -> eventDao.dismiss(names, null, item.getId(), rParam, null, null, null, false, false, DateTime.now()));
    }

    @Override
    public void clearAlarmsForItemByLParamAndType(final Long lParam, final HasTypeId type, final Class eventClass) {
        final List<String> names = eventClass == null ? null : getEventNames(eventClass);
        write(() -> eventDao.dismiss(names, null, lParam, type.getTypeUuid(), null, null, null, false, false, DateTime.now()));
    }

    @Override
    public void clearAlarmsWithPreservedEventsForItem(final Identifiable item, final Class[] preserveEventClass) {
        final Long rParam = resolveType(item).getTypeUuid();
        final List<String> preserved = getEventNames(preserveEventClass);
        // The preserved names go in the second slot, which keeps the alarms of those names open.
        write(() -> eventDao.dismiss(null, preserved, item.getId(), rParam, null, null, null, false, false, DateTime.now()));
    }

    /**
     * Dismisses the open alarms of the jobs, or of every job when none is given.
     *
     * @param severity        the severity to dismiss, null for all
     * @param onlyDismissible true to leave the alarms that the user may not dismiss
     */
    public void clearJobAlarms(@N final PlatformEventConstants.SEVERITY severity, final boolean onlyDismissible, final Long... jobIds) {
        // No ids returns without dismissing anything; clearAllJobAlarms covers every job.
        if (jobIds == null || jobIds.length == 0) {
            return;
        }
        // The first flag is true only in the two job methods.
        write(() -> eventDao.dismiss(null, null, null, null, null, severity == null ? null : Collections.singletonList(severity),
                Arrays.asList(jobIds), true, onlyDismissible, DateTime.now()));
    }

    public void clearAllJobAlarms(final boolean onlyDismissible) {
        write(() -> eventDao.dismiss(null, null, null, null, null, null, null, true, onlyDismissible, DateTime.now()));
    }

    /**
     * Dismisses the open alarms of the items of a type, or of one item of it when the id is given.
     */
    public void clearAlarms(final ResourceConstants.TYPE type, @N final Long id, @N final PlatformEventConstants.SEVERITY severity, final boolean onlyDismissible) {
        write(() -> eventDao.dismiss(null, null, id, type.getTypeUuid(), null, severity == null ? null : Collections.singletonList(severity),
                null, false, onlyDismissible, DateTime.now()));
    }

    /**
     * Dismisses the dismissible open alarms of a source (any when null) with one of the severities
     * (any when none) and, when given, of the item lParam.
     */
    public void dismissAlarmWithSource(@N final Integer source, @N final Collection<PlatformEventConstants.SEVERITY> severities, @N final Long lParam) {
        // The onlyDismissible flag is always true here.
        write(() -> eventDao.dismiss(null, null, lParam, null, source, severities, null, false, true, DateTime.now()));
    }

    // removing

    @Override
    public void removeAlarmsByLRParam(final Long lParam, final Long rParam) {
        if (lParam == null && rParam == null) {
            return;
        }
        // Deletes the matching records instead of dismissing them.
        write(() -> eventDao.removeAlarms(null, lParam, rParam));
    }

    @Override
    public void removeAlarmsWithName(final Class... eventClass) {
        final List<String> names = getEventNames(eventClass);
        if (names.isEmpty()) {
            return;
        }
        write(() -> eventDao.removeAlarms(names, null, null));
    }

    /**
     * Removes the events added before the date; open alarms are kept.
     */
    public void removeOlderThan(final DateTime date) throws EventServiceException {
        try {
            gr.writeInNew(() -> {
                // The count of removed records is logged.
                int removed = eventDao.removeOlderThan(date);
                alerter.info("Expired events removed: {}", removed);
            });
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    // queries

    @Override
    public boolean existNotDismissed(final Class clazz) throws EventServiceException {
        return exists(clazz, true, null, null, null);
    }

    @Override
    public boolean existNotDismissed(final Identifiable job, final Class clazz) throws EventServiceException {
        return exists(clazz, true, null, null, job.getId());
    }

    @Override
    public boolean existNotDismissed(final Long rParam, final Long lParam, final Class clazz) throws EventServiceException {
        // The signature lists rParam before lParam; the call passes them to exists in lParam,
        // rParam order.
        return exists(clazz, true, lParam, rParam, null);
    }

    @Override
    public boolean exist(final Class clazz) throws EventServiceException {
        return exists(clazz, false, null, null, null);
    }

    private boolean exists(final Class clazz, final boolean notDismissedOnly, final Long lParam, final Long rParam, final Long jobId) throws EventServiceException {
        try {
            final List<String> names = getEventNames(clazz);
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // The result of readAndReturn is generic, so the boolean is boxed and cast.
                    return (T) Boolean.valueOf(eventDao.exists(names, notDismissedOnly, lParam, rParam, jobId));
                }
            });
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    @Override
    public Event getLastEventFor(final Identifiable item, final Class clazz) throws EventServiceException {
        try {
            final List<String> names = getEventNames(clazz);
            // The item is matched by its id and its type uuid, as in the alarm methods.
            final Long rParam = resolveType(item).getTypeUuid();
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) eventDao.getLast(names, item.getId(), rParam);
                }
            });
        } catch (Throwable t) {
            throw new EventServiceException(t);
        }
    }

    /**
     * Runs a change in its own transaction; a failure is logged, not thrown.
     */
    private void write(com.company.product.services.core.closure.ExecuteClosure closure) {
        // The dismiss and remove methods go through here, so they never throw to their callers.
        try {
            gr.writeInNew(closure);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Pairs a registered target with one of its listener methods; removal compares the target by
     * identity.
     */
    private static final class MethodListener {
        private final Object instance;
        private final Method method;

        private MethodListener(Object instance, Method method) {
            this.instance = instance;
            this.method = method;
        }
    }
}
