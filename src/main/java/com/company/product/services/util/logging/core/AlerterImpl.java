/*
 * Adapts an event generator to the alerter API and adds failure containment. Event and alarm
 * creation methods and the clear-alarms-for-item methods catch any Throwable, hand it to the
 * inherited error method and return null or nothing, while the other delegations let exceptions
 * reach the caller. It also turns an object into a vid string, formats the current user for log
 * lines, and keeps two static loggers that logExceptionStatic uses so code without an instance can
 * log exceptions; until the package-private setters are called, stack traces go to standard error
 * instead.
 */
package com.company.product.services.util.logging.core;

import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.EventGenerator;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.AbstractAlerter;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AlerterImpl extends AbstractAlerter<EventConstants.SOURCE> {

	/**
	 * Held as the EventGenerator interface; getEventService casts it back, which holds because the
	 * only constructor takes an EventService and the field is final.
	 */
	private final EventGenerator<EventConstants.SOURCE> eventService;
	/**
	 * Static, so shared by every instance; both stay null until the package-private setters below
	 * are called.
	 */
	private static Logger exceptionLoggerStatic;
	private static Logger defaultLoggerStatic;

	/**
	 * Label used by logGetUserInfo whenever no authenticated user with a positive id and a name is
	 * found.
	 */
	private static final String SYSTEM_USER_LOG = "[SYSTEM]";

	public AlerterImpl(Logger logger, Logger exceptionLogger, EventService eventService) {
		super (logger, exceptionLogger);
		this.eventService = eventService;
	}

	/**
	 * An Identifiable whose getId() is null yields only its type name; any other object,
	 * Identifiable with an id or not, is converted by InventoryTypeService.toVid.
	 */
	protected String resolveItemVid(Object prefixTarget) {

		String result;
		if (prefixTarget instanceof Identifiable && ((Identifiable) prefixTarget).getId() == null) {
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(prefixTarget);
			result = typeInfo.getTypeName();
		}
		else {
			result = InventoryTypeService.toVid(prefixTarget);
		}

		return result;
	}

	@Override
	public void addListenersForInstance(Object instance) {
		eventService.addListenersForInstance(instance);
	}

	public void removeListenersFromInstance(Object instance) {
		eventService.removeListenersFromInstance(instance);
	}

	@Override
	public void on(Class eventClass, com.company.product.services.event.core.interfaces.GenericEventListener listener) {
		eventService.on(eventClass, listener);
	}

	@Override
	public void un(Class eventClass, GenericEventListener listener) {
		eventService.un(eventClass, listener);
	}

	@Override
	public void updateProgressAndDescription(Event event, @N Integer progress, @N String description) throws EventServiceException {
		eventService.updateProgressAndDescription(event, progress, description);
	}

	/**
	 * Any Throwable, Errors included, is logged through error and turned into null, so callers of
	 * every creation method below must handle a null Event.
	 */
	@Override
	public Event event(PlatformEventConstants.SEVERITY severity, EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.event(severity, source, event);
		} catch (Throwable t) {
		    error(t);
		    return null;
		}
	}

	@Override
	public Event eventInfo(EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.eventInfo(source, event);
		} catch (Throwable t) {
			error(t);
			return null;
		}
	}

	@Override
	public Event eventWarning(EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.eventWarning(source, event);
		} catch (Throwable t) {
			error(t);
			return null;
		}
	}

	@Override
	public Event eventError(EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.eventError(source, event);
		} catch (Throwable t) {
			error(t);
			return null;
		}
	}

	@Override
	public Event alarmInfo(EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.alarmInfo(source, event);
		} catch (Throwable t) {
			error(t);
			return null;
		}
	}

	@Override
	public Event alarmWarning(EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.alarmWarning(source, event);
		} catch (Throwable t) {
			error(t);
			return null;
		}
	}


	/**
	 * The lazy variant keeps the same containment and differs only in the generator method it
	 * calls.
	 */
	@Override
	public Event alarmWarningLazy(EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.alarmWarningLazy(source, event);
		} catch (Throwable t) {
			error(t);
			return null;
		}
	}

	@Override
	public Event alarmError(EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.alarmError(source, event);
		} catch (Throwable t) {
			error(t);
			return null;
		}
	}


	@Override
	public Event alarmErrorLazy(EventConstants.SOURCE source, BasicEvent event) {
		try {
			return eventService.alarmErrorLazy(source, event);
		} catch (Throwable t) {
			error(t);
			return null;
		}
	}

	/**
	 * The dismiss methods are not wrapped: failures from the generator reach the caller.
	 */
	@Override
	public void dismissAlarm(Event event) {
		eventService.dismissAlarm(event);
	}

	@Override
	public void dismissAlarms(List<Long> eventIds) {
		eventService.dismissAlarms(eventIds);
	}

	@Override
	public void dismissAlarmsWithName(Identifiable job, Class... eventClass) {
		eventService.dismissAlarmsWithName(job, eventClass);
	}

	@Override
	public void dismissAlarmsWithName(Class... eventClass) {
		eventService.dismissAlarmsWithName(eventClass);
	}

	@Override
	public void dismissAlarmsWithName(String... eventName) {
		eventService.dismissAlarmsWithName(eventName);
	}

	/**
	 * Not wrapped, unlike clearAlarmsForItem, so failures here reach the caller.
	 */
	@Override
	public void clearAlarmsByLRParam(Long lParam, Long rParam) {
		eventService.clearAlarmsByLRParam(lParam, rParam);
	}

	@Override
	public void clearAlarmsForItem(Identifiable item) {
		try {
			// Builds the pair from the item's id and its type UUID, so it clears what
			// clearAlarmsByLRParam(id, typeUuid) would; a null item or missing type info fails
			// inside the try and is only logged.
			eventService.clearAlarmsByLRParam(item.getId(), InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid());
		} catch (Throwable t) {
			error(t);
		}
	}

	@Override
	public void clearAlarmsForItem(Identifiable item, Class... eventClass) {
		try {
			eventService.clearAlarmsForItem(item, eventClass);
		} catch (Throwable t) {
			error(t);
		}
	}

	@Override
	public void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId type, Class killerEventClass) {
		try {
			eventService.clearAlarmsForItemByLParamAndType(lParam, type, killerEventClass);
		} catch (Throwable t) {
			error(t);
		}
	}

	/**
	 * Query methods declare EventServiceException and pass failures on unchanged.
	 */
	@Override
	public boolean existNotDismissed(Class clazz) throws EventServiceException {
		return eventService.existNotDismissed(clazz);
	}

	@Override
	public boolean existNotDismissed(Identifiable job, Class clazz) throws EventServiceException {
		return eventService.existNotDismissed(job,clazz);
	}

	@Override
	public boolean existNotDismissed(Long rParam, Long lParam, Class clazz) throws EventServiceException {
		// Arguments are passed in the order received, rParam first, which is the reverse of the
		// clear and remove methods' lParam, rParam order.
		return eventService.existNotDismissed(rParam, lParam, clazz);
	}

	@Override
	public boolean exist(Class clazz) throws EventServiceException {
		return eventService.exist(clazz);
	}

	@Override
	public Event getLastEventFor(Identifiable item, Class clazz) throws EventServiceException {
		return eventService.getLastEventFor(item,clazz);
	}

	@Override
	public void updateTitleAndDescriptionNotDismissed(Class clazz, String title, String description) throws EventServiceException {
		eventService.updateTitleAndDescriptionNotDismissed(clazz, title, description);
	}

	@Override
	public void updateTitleAndDescriptionAndResetDismissed(Event event, String title, String description) throws EventServiceException {
		eventService.updateTitleAndDescriptionAndResetDismissed(event, title, description);
	}

	@Override
	public void setJobInfo(@N EventJobInfo info) {
		eventService.setJobInfo(info);
	}

	@Override
	public EventJobInfo getJobInfo() {
		return eventService.getJobInfo();
	}

	@Override
	public void resetJobInfo() {
		eventService.resetJobInfo();
	}

	@Override
	public void clearAlarmsWithPreservedEventsForItem(Identifiable item, Class[] preserveEventClass){
		try {
			eventService.clearAlarmsWithPreservedEventsForItem(item, preserveEventClass);
		} catch (Throwable t) {
			error(t);
		}
	}

	/**
	 * Exposes the full EventService for callers that need more than the alerter methods.
	 */
	public EventService getEventService() {
		return (EventService) eventService;
	}

	/**
	 * Gives [User-id/name] only for a UserAuthenticationToken with a non-null name and id above
	 * zero, e.g. id 42 and name alice give [User-42/alice]; no authentication, another token type,
	 * a null name or an id of 0 give [SYSTEM].
	 */
	protected String logGetUserInfo() {
		String userInfo = SYSTEM_USER_LOG;
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof UserAuthenticationToken) {
			Long userId = ((AccountInfoSupport) authentication).getAccountInfo().getUserId();
			String userName = authentication.getName();
			if (userName != null && 0 < userId) {
				userInfo = "[User-" + userId + "/" + userName + "]";
			}
		}
		return userInfo;
	}

	/**
	 * Package-private, so only classes in this package can install the loggers used by
	 * logExceptionStatic.
	 */
	static void setExceptionLoggerStatic(Logger exceptionLogger) {
		exceptionLoggerStatic = exceptionLogger;
	}

	static void setDefaultLoggerStatic(Logger defaultLogger) {
		defaultLoggerStatic = defaultLogger;
	}

	/**
	 * A null Throwable is ignored; with the exception logger set it goes through the inherited
	 * logException with both static loggers, otherwise printStackTrace writes to standard error.
	 * Any failure while logging is swallowed, so this method never throws.
	 */
	public static void logExceptionStatic(Level level, Throwable t) {

		try {
			if (t != null) {
				if (exceptionLoggerStatic != null) {
					logException(level, t, exceptionLoggerStatic, defaultLoggerStatic);
				}
				else {
					t.printStackTrace();
				}
			}
		}
		catch (Throwable t2) {
			// do not recurse
		}
	}

	/**
	 * Delegated without a catch, like the other remove and listener methods below.
	 */
	@Override
	public void removeAlarmsByLRParam(Long lParam, Long rParam) {
		eventService.removeAlarmsByLRParam(lParam, rParam);
	}

	@Override
	public void removeAlarmsWithName(Class... eventClass) {
		eventService.removeAlarmsWithName(eventClass);
	}

	@Override
	public void suspendListeners() {
		eventService.suspendListeners();
	}

	@Override
	public void resumeListeners() {
		eventService.resumeListeners();
	}
}
