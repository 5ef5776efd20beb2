/*
 * Refreshes one HPE Nimble discovery item. The refresh takes an exclusive lock, marks the item as
 * updating and checks that no other item has the same host. It then connects to the array API,
 * checks the session, login role and OS version, reloads the volumes, records volume-to-datastore
 * mappings, and saves counts, version and model on the item. The item's state is set to OK only
 * after all of that succeeds. Progress goes to an event created at the start, and the content
 * refresh reports within a narrower percentage span. Any failure is passed to the error handler
 * and rethrown, and the finally block always calls unlock.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation.refresh;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.exception.handler.DiscoveryItemRefreshErrorHandler;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.hypervisors.nimble.discovery.core.model.RefreshProgressStatus;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.HpeNimbleApiArrayDto;
import com.company.product.lib.nimble.dto.HpeNimbleOsVersionDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleSessionDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private CrudDiscoveryItemOperation crudOperation;
    @Autowired
    private NimbleApiAccessorFactory accessorFactory;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;
    @Autowired
    private HpeNimbleVolumeAndDataStoreMappingOperation volumeAndDataStoreOperation;
    @Autowired
    private RefreshVolumeOperation refreshVolumeOperation;
    @Autowired
    private DiscoveryItemRefreshErrorHandler refreshErrorHandler;

    /**
     * Only major and minor are compared by validateNimbleStorageVersion, so the patch number 2 is
     * never checked.
     */
    private static final HpeNimbleOsVersionDto SUPPORTED_NIMBLE_OS_VERSION = new HpeNimbleOsVersionDto(5, 0, 2);
    /**
     * Roles are matched exactly and with case, so "administrator" passes but "Administrator" does
     * not.
     */
    private static final Set<String> SUPPORTED_NIMBLE_USER_ROLE = new HashSet<>(Arrays.asList("poweruser", "administrator"));

    public void run(RefreshRequest requestParam) throws HpeNimbleDiscoveryException {
        HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) requestParam.getDiscoveryItem();
        // If locking itself throws, lockResult stays null, and that null is what the finally block
        // hands to unlock.
        LockResult lockResult = null;
        try {
            lockResult = lockExclusively(discoveryItem);
            doRefresh(discoveryItem);
        } catch (Throwable exception) {
            refreshErrorHandler.handle(exception, requestParam);
            throw exception;
        } finally {
            lockService.unlock(lockResult);
        }
    }

    private LockResult lockExclusively(HpeNimbleDiscoveryItem refreshingItem) throws HpeNimbleDiscoveryException {
        // The lock owner is a localized label that includes the item's device type name.
        LockOwner lockOwner = LockOwner.create(Lang.get("hpe.nimble.services.discovery.item.lock.discovery", refreshingItem.getDeviceTypeName()));
        return lockExclusively(refreshingItem, lockOwner, LockingConstants.LOCK_REASON.REFRESH);
    }

    /**
     * The item is set to UPDATING before the uniqueness check, so even a duplicate-item failure
     * happens with that status in place. The final state change to OK runs only if every earlier
     * step returned normally.
     */
    private void doRefresh(HpeNimbleDiscoveryItem discoveryItem) throws HpeNimbleDiscoveryException {
        Event eventInfo = getRefreshEvent(discoveryItem);
        ProgressListener progressListener = getProgressListener(eventInfo, discoveryItem);
        notifyStartingProcess(discoveryItem);
        crudOperation.changeDiscoveryItemStatus(discoveryItem, HpeNimbleStateInfo.STATUS.UPDATING);
        verifyTheUniqueOfDiscoveryItem(discoveryItem, progressListener);
        // The content refresh gets a listener from withSpan, bounded by the START_REFRESH_CONTENT
        // and END_VERIFY_CONTENT percentages.
        refreshNimbleStorageContent(discoveryItem, progressListener.withSpan(RefreshProgressStatus.START_REFRESH_CONTENT.getPercent(), RefreshProgressStatus.END_VERIFY_CONTENT.getPercent()));
        notifyFinishedProcess(eventInfo);
        crudOperation.changeDiscoveryItemState(discoveryItem, Stateful.STATE.OK);
    }

    private Event getRefreshEvent(HpeNimbleDiscoveryItem discoveryItem) {
        String itemType = Lang.get("name.hpe_nimble.di", discoveryItem.getDeviceTypeName());
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(itemType)
                .setName(discoveryItem.getHost())
                .setTitle(itemType);
        DiscoveryItemUpdateStartedEvent startedEvent = new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo);
        // The returned Event is both the source of the progress listener and the target of the
        // final FINISH update.
        return alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, startedEvent);
    }

    private void notifyFinishedProcess(Event eventInfo) throws HpeNimbleDiscoveryException {
        try {
            // Sets progress to the FINISH percentage with a null description. An
            // EventServiceException is wrapped as CANNOT_UPDATE_PROCESS_STATUS.
            alerter.updateProgressAndDescription(eventInfo, RefreshProgressStatus.FINISH.getPercent(), null);
        } catch (EventServiceException exception) {
            String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.update.process");
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_PROCESS_STATUS, exception, message);
        }
    }

    /**
     * Converts LockServiceException into a LOCKING_SERVICE_EXCEPTION that carries the item, so
     * run's error handler receives the domain exception.
     */
    LockResult lockExclusively(HpeNimbleDiscoveryItem discoveryItem, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws HpeNimbleDiscoveryException {
        try {
            return super.lockExclusively(discoveryItem, owner, lockReason);
        } catch (LockServiceException exception) {
            String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.locking", discoveryItem);
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.LOCKING_SERVICE_EXCEPTION, exception, message)
                    .setDiscoveryItem(discoveryItem);
        }
    }

    void refreshNimbleStorageContent(HpeNimbleDiscoveryItem discoveryItem, ProgressListener progressListener) throws HpeNimbleDiscoveryException {
        // A new accessor is built on every refresh from the host, port and credentials currently
        // stored on the item.
        HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());
        NimbleApiAccessor apiAccessor = accessorFactory.getNimbleApiAccessor(serverDto, userDto);
        alerter.l7info(getPrefixedOptions(discoveryItem), "hpe.nimble.services.accessor.dump", discoveryItem.getName(), discoveryItem.getDeviceTypeName(), apiAccessor.toString());

        // A session that cannot be obtained is treated as the server being unavailable.
        if (!isServerAvailable(apiAccessor)) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE,
                    Lang.get("hpe.nimble.services.discovery.item.exception.message.server.unavailable"));
        }

        // A missing role fails just like a role outside SUPPORTED_NIMBLE_USER_ROLE; both raise
        // UNAUTHORIZED with the user name in the message.
        if (!isSupportedUserRole(apiAccessor)) {
            String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.user.missing.permission", userDto.getUserName());
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.UNAUTHORIZED, message);
        }

        // Progress is reported before the version call, so the VALIDATE_VERSION percentage appears
        // even if the version check then fails.
        progressListener.report(RefreshProgressStatus.VALIDATE_VERSION.getPercent());
        HpeNimbleOsVersionDto version = apiAccessor.getVersion();
        if (!validateNimbleStorageVersion(version)) {
            String errorMessage = Lang.get("hpe.nimble.services.discovery.item.exception.message.invalid.version",
                    version, SUPPORTED_NIMBLE_OS_VERSION);
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.VERSION_NOT_SUPPORTED, errorMessage)
                    .setDiscoveryItem(discoveryItem);
        }

        // Mappings are built from the freshly returned volume list, so they match volume IDs from
        // this refresh.
        List<HpeNimbleVolume> latestVolumes = refreshVolumeOperation.run(discoveryItem, progressListener);
        discoverVolumeAndDatastoreMappingObject(latestVolumes);
        // The snapshot total is the sum over all volumes; for example, volumes with 3 and 4
        // snapshots give 7. Each volume's snapshot count must be non-null, because intValue is
        // called on it.
        int snapshotCount = calculateSnapshotCount(latestVolumes);
        // The volume count is the size of the refreshed list, and the version string comes from
        // the DTO's toString.
        discoveryItem.setVolumeCount(latestVolumes.size()).setSnapshotCount(snapshotCount).setSystemVersion(version.toString());
        discoveryItem.setModel(getModel(apiAccessor));
        // Saves the item only after every check and the volume refresh have succeeded.
        gr.save(discoveryItem);
    }

    private boolean isServerAvailable(NimbleApiAccessor apiAccessor) {
        Optional<HpeNimbleSessionDto> sessionOptional = apiAccessor.getSession();
        return sessionOptional.isPresent();
    }

    private boolean isSupportedUserRole(NimbleApiAccessor apiAccessor) {
        Optional<String> loginUserRoleOptional = apiAccessor.getLoginUserRole();
        return loginUserRoleOptional
                .filter(SUPPORTED_NIMBLE_USER_ROLE::contains)
                .isPresent();
    }

    private int calculateSnapshotCount(List<HpeNimbleVolume> latestVolumes) {
        return latestVolumes.stream()
                .map(HpeNimbleVolume::getSnapshotCount)
                .mapToInt(Integer::intValue)
                .sum();
    }

    /**
     * Examples: 5.0.1 passes (same major, minor 0 >= 0), 5.1 passes, 6.0 passes on a higher major,
     * and 4.9 fails.
     */
    boolean validateNimbleStorageVersion(HpeNimbleOsVersionDto givenVersion) {
        return (givenVersion.getMajor() > SUPPORTED_NIMBLE_OS_VERSION.getMajor())
                || (givenVersion.getMajor() == SUPPORTED_NIMBLE_OS_VERSION.getMajor() && givenVersion.getMinor() >= SUPPORTED_NIMBLE_OS_VERSION.getMinor());
    }

    /**
     * Mappings are matched against every datastore the storage reader integrations report, then
     * saved exactly as created.
     */
    void discoverVolumeAndDatastoreMappingObject(List<HpeNimbleVolume> latestVolumes) {
        List<HpeNimbleVolumeAndDatastoreMapping> mappings = volumeAndDataStoreOperation.createMappingObject(latestVolumes);
        gr.save(mappings);
    }

    /**
     * Any other item with the same host counts as a duplicate. For example, if items 1 and 2 share
     * a host, refreshing item 1 throws with item 2 attached, not item 1. The isEmpty test gives
     * the same outcome as the Optional check.
     */
    void verifyTheUniqueOfDiscoveryItem(HpeNimbleDiscoveryItem givenDiscoveryItem, ProgressListener progressListener) throws HpeNimbleDiscoveryException {
        List<HpeNimbleDiscoveryItem> discoveryItemWithSameHost = crudOperation.getDiscoveryItemsByHost(givenDiscoveryItem.getHost());
        Optional<HpeNimbleDiscoveryItem> duplicateDiscoveryItemOptional = findDuplicateDiscoveryItem(givenDiscoveryItem, discoveryItemWithSameHost);
        boolean isUniqueDiscoveryItem = discoveryItemWithSameHost.isEmpty() || !duplicateDiscoveryItemOptional.isPresent();
        if (isUniqueDiscoveryItem) {
            progressListener.report(RefreshProgressStatus.VERIFY_THE_UNIQUE.getPercent());
        } else {
            throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DUPLICATE_DISCOVERY_ITEM)
                    .setDiscoveryItem(duplicateDiscoveryItemOptional.get());
        }
    }

    /**
     * Every item in the list must have a non-null id, because equals is called on it. The first
     * item with a different id is returned.
     */
    private Optional<HpeNimbleDiscoveryItem> findDuplicateDiscoveryItem(HpeNimbleDiscoveryItem givenDiscoveryItem, List<HpeNimbleDiscoveryItem> discoveryItemWithSameHost) {
        return discoveryItemWithSameHost
                .stream()
                .filter(discoveryItem -> !discoveryItem.getId().equals(givenDiscoveryItem.getId()))
                .findFirst();
    }

    Options getPrefixedOptions(HpeNimbleDiscoveryItem discoveryItem) {
        return CustomOptions.prefixedBy(discoveryItem);
    }

    private void notifyStartingProcess(HpeNimbleDiscoveryItem refreshingItem) {
        alerter.l7info(getPrefixedOptions(refreshingItem), "hpe.nimble.services.discovery.starting", refreshingItem.getHost(), refreshingItem.getUsername());
    }

    /**
     * Fetches each listed array again by id to read its model; arrays whose detail comes back
     * empty are skipped. Two models "A" and "B" give "A, B", and no arrays give an empty string.
     */
    private String getModel(NimbleApiAccessor apiAccessor) {
        List<String> models = new ArrayList<>();
        apiAccessor.getArrays().forEach(array -> {
            Optional<HpeNimbleApiArrayDto> arrayDto = apiAccessor.getArray(array.getId());
            arrayDto.ifPresent(hpeNimbleApiArrayDto -> models.add(hpeNimbleApiArrayDto.getModel()));
        });
        return String.join(", ", models);
    }
}
