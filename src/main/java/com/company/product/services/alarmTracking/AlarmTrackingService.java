package com.company.product.services.alarmTracking;

import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.alarmTracking.event.EventError364;
import com.company.product.services.alarmTracking.exception.AlarmTrackingServiceException;
import com.company.product.services.alarmTracking.model.AlarmTracking;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * Manages entity unsupported version alarms.
 */
@Service
public class AlarmTrackingService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    /**
     * Removes the alarm trackings of the item and dismisses their alarms.
     *
     * @param item the item whose alarm trackings are removed
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeTracking(UnsupportedVersionTrackingAware item) throws AlarmTrackingServiceException {
        // Runs in its own transaction; any Throwable rolls it back and is rethrown as
        // AlarmTrackingServiceException.
        try {
            List<AlarmTracking> alarmTrackings = this.gr.getMultipleByAttribute(AlarmTracking.class, null, "itemVid", toVid(item));
            // With no trackings, return before calling the alerter, so nothing is dismissed.
            if (alarmTrackings.isEmpty()) {
                return;
            }
            // Trackings without an event id are left out here but are still removed below. For
            // example, three trackings with one missing an id dismiss two alarms.
            List<Long> alarmIds = alarmTrackings.stream()
                    .filter(a -> a.getEventId() != null)
                    .map(AlarmTracking::getEventId)
                    .collect(Collectors.toList());
            // Dismiss before removing: if dismissal throws, the rollback keeps the trackings, so
            // their alarms can still be found.
            this.alerter.dismissAlarms(alarmIds);
            this.gr.remove(alarmTrackings);
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Removes the alarm trackings of the discovery item and clears its version alarms.
     *
     * @param di the discovery item whose alarm trackings are removed
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeTracking(DiscoveryItem di) throws AlarmTrackingServiceException {
        try {
            // Matches on discoveryItemVid, so every tracking of the discovery item is removed, of
            // both types. Both alarm event kinds are then cleared.
            this.gr.removeByAttribute(AlarmTracking.class, null, "discoveryItemVid", toVid(di));
            this.alerter.clearAlarmsForItem(di, EventError321.class);
            this.alerter.clearAlarmsForItem(di, EventError364.class);
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Persists a new Alarm tracking item
     *
     * @param type     alarm tracking type
     * @param di       {@link DiscoveryItem} that holds the alarm
     * @param item     item that holds the un supported version
     * @param eventId  id of the raised alarm event
     * @param trackKey tracking key. Used for implementing change detection on unsupported items.
     * @return the persisted alarm tracking.
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    protected AlarmTracking addTracking(AlarmTracking.TYPE type, DiscoveryItem di, UnsupportedVersionTrackingAware item, Long eventId, String trackKey) throws AlarmTrackingServiceException {
        try {
            // Stores vids rather than entities, plus the creation time.
            AlarmTracking alarmTracking = new AlarmTracking(type)
                    .setDiscoveryItemVid(toVid(di)).setItemVid(toVid(item))
                    .setEventId(eventId)
                    .setKey(trackKey)
                    .setAdded(DateTime.now());
            return this.gr.save(alarmTracking);
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Removes the received alarmTracking.
     *
     * @param alarmTracking the alarm tracking to remove.
     */
    private void removeTracking(AlarmTracking alarmTracking) throws AlarmTrackingServiceException {
        try {
            this.gr.remove(alarmTracking);
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Fetches the persisted alarm tracking related to this item fo the given type.
     *
     * @param type type of the tracking to fetch.
     * @param item the un supported version item to fetch.
     * @return the alarm tracking related to this item and the received type, null if not found.
     */
    @Transactional(readOnly = true)
    public AlarmTracking getTracking(AlarmTracking.TYPE type, UnsupportedVersionTrackingAware item) throws AlarmTrackingServiceException {
        try {
            // Looks up by type and item vid together, so a tracking of the other type for the same
            // item is not returned.
            return this.gr.getSingleByAttribute(AlarmTracking.class, null, "type", type, "itemVid", toVid(item));
        } catch (Throwable t) {
            throw new AlarmTrackingServiceException(t);
        }
    }

    /**
     * Used to create or remove un supported and compatibility version alarms
     * and to persist their alarm trackings.
     *
     * @param di   the related {@link DiscoveryItem}
     * @param item the persisted version of the item that the alarm will be related to.
     */
    public void checkAndDisplayUnSupportedVersionAlarms(DiscoveryItem di, UnsupportedVersionTrackingAware item) throws AlarmTrackingServiceException {
        // reattach to session
        item = this.gr.reattach(item);
        // Must not be null when a tracking already exists, because it is compared with equals
        // further down.
        String trackingKey = item.getTrackingKey();
        boolean isUnsupported = item.isUnsupported();
        boolean hasChildItem = item.hasChildItem();
        boolean isCompatibilitySupported = item.isCompatibilitySupported();
        // Compatibility takes precedence: an item that is both unsupported and
        // compatibility-supported is tracked as COMPATIBILITY_VERSION.
        AlarmTracking.TYPE trackingType = isCompatibilitySupported ? AlarmTracking.TYPE.COMPATIBILITY_VERSION :
                AlarmTracking.TYPE.UNSUPPORTED_VERSION;
        AlarmTracking alarmTracking = this.getTracking(trackingType, item);
        if (alarmTracking == null && !isUnsupported && !isCompatibilitySupported) {
            alarmTracking = this.getTracking(AlarmTracking.TYPE.COMPATIBILITY_VERSION, item);
        }
        boolean alreadyHasAlarm = (alarmTracking != null);
        // display logging
        this.alerter.l7info("services.alarm.tracking.check", item.getName(), trackingType, trackingKey, isUnsupported, isCompatibilitySupported, hasChildItem);
        // remove alarm if exists and not un supported
        if (!isUnsupported && !isCompatibilitySupported) {
            // With neither flag set, drop the tracking first, then dismiss its event if it still
            // exists.
            if (alreadyHasAlarm) {
                // log
                this.alerter.l7info("services.alarm.tracking.remove", item.getName(), alarmTracking.toString());
                // remove tracking
                this.removeTracking(alarmTracking);
                // dismiss alarm
                Event event = this.gr.get(Event.class, alarmTracking.getEventId());
                // The event may already be gone; in that case only the tracking is removed.
                if (event != null) {
                    this.alerter.dismissAlarm(event);
                }
            }
        }
        // handle table and alarm persisting
        else {
            /*
             change conditions
              after trackingKey changed
              after change in item object (to or from un supported)

              trigger new alarm
              remove previous alarm of child
            */

            // check tracking key has been changed
            boolean hasChangeTrackingKey = alreadyHasAlarm && !trackingKey.equals(alarmTracking.getKey());
            // check it's has a child item to remove old alarms because of the changing of the parent
            boolean shouldCleanAlarmForChildItem = hasChildItem && !alreadyHasAlarm;
            // check it's has to create a new alarm, conditions for creating:
            //  if item has been UN supported but no alarm was created previously
            //  if item has tracking key which is not like the saved key and should change this alarm
            boolean shouldCreateNewAlarm = !alreadyHasAlarm || hasChangeTrackingKey;

            // clean the child's alarms, or if trackingKey changed, dismiss the old alarms of the item
            if (shouldCleanAlarmForChildItem) {
                // For the first tracking of an item that has a child, clear everything on the
                // discovery item, including earlier 321 and 364 alarms.
                this.removeTracking(di);
            } else if (hasChangeTrackingKey) {
                // When the key has changed, remove every tracking of the item, of both types, and
                // dismiss their alarms before the new one is raised.
                this.removeTracking(item);
            }

            // if should crate, create and save the new alarm
            if (shouldCreateNewAlarm) {
                // Reached only when no tracking exists or the key changed. For example, saved key
                // "a" with new key "b" raises a new alarm, while key "a" again does nothing.
                Event event = isCompatibilitySupported ?
                        this.alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new EventError364(di, item.getCompatibilitySupportedVersion())) :
                        this.alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new EventError321(di, item));
                // The tracking keeps the event id so that removeTracking(item) can dismiss this
                // alarm later.
                alarmTracking = this.addTracking(trackingType, di, item, event.getId(), trackingKey);
                this.alerter.l7info("services.alarm.tracking.add", item.getName(), alarmTracking.toString());
            }
        }
    }
}
