/*
 * Stores and queries OneDrive records found during Office 365 discovery through a GenericResolver,
 * and rethrows most failures as Office365DiscoveryServiceException. Both discover methods follow
 * one path. They match the incoming Graph Drive to a stored record by discovery item and guid,
 * then lock that record, or a text key when the record is new. They fill its fields from the
 * drive, save it inside a write block and release the lock in finally. User drives take their
 * condition from the owner's licence, while group drives read their owner from a "group" JSON
 * entry and are always NORMAL.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.constants.Office365Constants.OWNER_TYPE;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive.DriveTypeEnum;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive.StorageStateEnum;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverOneDriveRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.User;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class OneDriveService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;


	@Autowired
	private GenericResolver gr;

	@Autowired
	private LockService lockService;

	/**
	 * One owner shared by every lock taken in both discover methods.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 One drive service");

	public List<OneDrive> getByDiscoveryItem(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(OneDrive.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
		} catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public List<OneDrive> getByTypeGroup(final Office365TypeGroup typeGroup) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(OneDrive.class, Restriction.NAME_ASC_CI, "office365TypeGroup", typeGroup);
		} catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * The whole list is passed as the attribute value, and the null restriction applies no
	 * ordering.
	 */
	public List<OneDrive> getByGuids(final List<String> guidList) throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(OneDrive.class, null, "guid", guidList);
		} catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public int getOneDriveCount(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			return gr.getInstanceCount(OneDrive.class, null, "discoveryItem", di);
		} catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Sums usedSize, which the discover methods copy from drive.quota.used, over all drives of the
	 * discovery item.
	 */
	public long getOneDrivesSize(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			return gr.getSum(OneDrive.class, null, "usedSize", "discoveryItem", di);
		} catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Saves at once, without taking the discovery lock and outside a gr.write block.
	 */
	public void setCondition(final OneDrive oneDrive,final CONDITION condition) throws Office365DiscoveryServiceException {
		try {
			oneDrive.setCondition(condition);
			gr.save(oneDrive);
		} catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Returns null when the drive has no id or matches several stored records. When the lock is
	 * refused it returns the record unchanged and unsaved, which may be a blank new OneDrive.
	 */
	public OneDrive discoverUserOneDrive(
			final ExchangeGraphService exchangeGraphService,
			final DiscoverOneDriveRequest request
	) throws Office365DiscoveryServiceException {
		LockResult lock = null;
		try {
			final Office365DiscoveryItem di = request.getDi();
			final Drive drive = request.getDrive();
			final String displayName = drive.name;
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start",
					displayName,
					Office365Utils.getClassName(drive));
			// The full reflective dump of the Graph drive is written only in debug mode.
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump",
						Office365Utils.getClassName(drive),
						ReflectionToStringBuilder.toString(drive, ToStringRecursiveStyle.getInstance()));
			}

			// Without an id the drive can neither be matched to a stored record nor give a lock
			// key, so it is skipped.
			if ((drive.id == null) || (drive.id.isEmpty())) {

				alerter.l7warn("office365.services.discovery.item.no.id",
						displayName,
						Office365Utils.getClassName(drive));

				return null;
			}

			// Link to the original
			final List<OneDrive> candidates = gr.getMultipleByAttribute(OneDrive.class, null,
					"discoveryItem", di,
					"guid", drive.id);
			// Several records with the same guid under one discovery item are ambiguous, so none
			// is picked or updated.
			if (candidates.size() > 1) {
				alerter.l7warn("office365.services.discovery.item.duplicates",
						Office365Utils.getPluralClassName(drive),
						drive.id);
				return null;
			}
			final OneDrive oneDrive = candidates.size() == 1 ? candidates.get(0) : new OneDrive();
			// A stored record is locked as an entity. A new one has no id yet, so a text key from
			// createLockUuid is locked instead, and two runs that find the same new drive still
			// block each other.
			if (oneDrive.getId() != null) {
				lock = lockService.lock(
						LockRequest.exclusive(oneDrive, DEFAULT_LOCK_OWNER, true, LOCK_REASON.DISCOVER)
				);
			} else {
				final String lockUuid = createLockUuid(di, drive);
				final LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest);
			}
			// The caller gets the record as loaded, not null, even though nothing was written.
			if (lock.notGranted()) {
				alerter.l7warn("office365.services.discovery.item.cannot.lock",
						displayName,
						Office365Utils.getClassName(drive),
						Office365Utils.getClassName(drive),
						LockUtils.getBlockingActivity(lock, gr));
				return oneDrive;
			}
			// Guid and added timestamp are set only on first discovery, so later runs keep the
			// original added time.
			if (oneDrive.getId() == null) {
				oneDrive.setGuid(drive.id).setAdded(request.getTimestamp());
			}
			oneDrive.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());
			// The owner's stored mailbox is checked first, and a mailbox without a licence gives
			// NOT_FOUND. With no stored mailbox the Graph user is fetched instead. A user that is
			// found but has no licence gives NOT_FOUND, and a null user leaves NORMAL.
			CONDITION condition   = CONDITION.NORMAL;
			final ExchangeMailbox mb    = gr.getSingleByAttribute(ExchangeMailbox.class, null,
					"discoveryItem", di,
					"guid", drive.owner.user.id);
			if (mb != null) {
				if (!mb.isHasLicense()) {
					condition = CONDITION.NOT_FOUND;
				}
			} else {
				// Get from graph
				final User user = exchangeGraphService.getUserById(drive.owner.user.id);
				if ((user != null) && (!Office365Utils.hasLicense(user))) {
					condition = CONDITION.NOT_FOUND;
				}
			}
			oneDrive.setCondition(condition);
			// Every run overwrites these fields. The name taken from drive.name here is replaced
			// below by the owner's display name for any drive type other than DOCUMENT_LIBRARY.
			oneDrive
			.setName(drive.name)
			.setDriveType(DriveTypeEnum.fromValue(drive.driveType))
			.setStorageState(StorageStateEnum.fromValue(drive.quota.state))
			.setWebUrl(drive.webUrl)
			.setTotalSize(drive.quota.total)
			.setUsedSize(drive.quota.used)
			.setRemainingSize(drive.quota.remaining)
			.setDeletedSize(drive.quota.deleted)
			.setUpdated(request.getTimestamp())
			.setOwnerType(OWNER_TYPE.USER)
			.setIgnoreLicenseCounting(false);

			// Here the owner comes from drive.owner.user, and licence counting is skipped when
			// that user's id is in the request's list. Document libraries keep the false set
			// above.
			if (oneDrive.getDriveType() != DriveTypeEnum.DOCUMENT_LIBRARY) {
				oneDrive
				.setOwnerId(drive.owner.user.id)
				.setOwnerName(drive.owner.user.displayName)
				.setName(drive.owner.user.displayName);
				oneDrive.setIgnoreLicenseCounting(request.getIgnoreLicenceCountingUsers().contains(drive.owner.user.id));
			}
			// The save and the end log run together inside one gr.write block.
			gr.write(() -> {
				gr.save(oneDrive);
				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName, Office365Utils.getClassName(drive), oneDrive.toString());
			});

			return oneDrive;

		} 		catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		} finally {
			// The lock is still null when the method failed or returned before locking, so there
			// is nothing to release.
			if (lock != null) {
				lockService.unlock(lock);
			}
		}
	}

	/**
	 * Uses the same match, lock and save steps as discoverUserOneDrive, but takes its name and
	 * owner from the group JSON and checks no licence.
	 */
	public OneDrive discoverGroupOneDrive(
			final DiscoverOneDriveRequest request
	) throws Office365DiscoveryServiceException {
		LockResult lock = null;
		try {
			final Office365DiscoveryItem di = request.getDi();
			final Drive drive = request.getDrive();
			// A missing "group" entry or displayName throws here, and the outer catch wraps it. A
			// missing or empty group id instead returns null quietly below.
			final JsonObject jsonObject = JsonParser.parseString(drive.owner.additionalDataManager().get("group").toString()).getAsJsonObject();
			final String displayName = jsonObject.get("displayName").getAsString();
			final String ownerId;
			// The inner catch turns any failure to read the id into a plain null result rather
			// than an exception.
			try {
				ownerId = jsonObject.get("id").getAsString();
				if (StringUtils.isEmpty(ownerId)) {
					return null;
				}
			} catch (final Throwable t2) {
				return null;
			}

			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start",
					displayName,
					Office365Utils.getClassName(drive));
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump",
						Office365Utils.getClassName(drive),
						ReflectionToStringBuilder.toString(drive, ToStringRecursiveStyle.getInstance()));
			}

			if ((drive.id == null) || (drive.id.isEmpty())) {

				alerter.l7warn("office365.services.discovery.item.no.id",
						displayName,
						Office365Utils.getClassName(drive));

				return null;
			}

			// Link to the original
			final List<OneDrive> candidates = gr.getMultipleByAttribute(OneDrive.class, null,
					"discoveryItem", di,
					"guid", drive.id);
			if (candidates.size() > 1) {
				alerter.l7warn("office365.services.discovery.item.duplicates",
						Office365Utils.getPluralClassName(drive),
						drive.id);
				return null;
			}
			final OneDrive oneDrive = candidates.size() == 1 ? candidates.get(0) : new OneDrive();
			if (oneDrive.getId() != null) {
				lock = lockService.lock(
						LockRequest.exclusive(oneDrive, DEFAULT_LOCK_OWNER, true, LOCK_REASON.DISCOVER)
				);
			} else {
				final String lockUuid = createLockUuid(di, drive);
				final LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest);
			}
			if (lock.notGranted()) {
				alerter.l7warn("office365.services.discovery.item.cannot.lock",
						displayName,
						Office365Utils.getClassName(drive),
						Office365Utils.getClassName(drive),
						LockUtils.getBlockingActivity(lock, gr));
				return oneDrive;
			}
			if (oneDrive.getId() == null) {
				oneDrive.setGuid(drive.id).setAdded(request.getTimestamp());
			}
			oneDrive.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());
			// Group drives are always NORMAL. ignoreLicenseCounting is not set here, so a stored
			// record keeps its value.
			final CONDITION condition   = CONDITION.NORMAL;
			oneDrive.setCondition(condition);
			oneDrive
			.setName(displayName)
			.setDriveType(DriveTypeEnum.fromValue(drive.driveType))
			.setStorageState(StorageStateEnum.fromValue(drive.quota.state))
			.setWebUrl(drive.webUrl)
			.setTotalSize(drive.quota.total)
			.setUsedSize(drive.quota.used)
			.setRemainingSize(drive.quota.remaining)
			.setDeletedSize(drive.quota.deleted)
			.setUpdated(request.getTimestamp())
			.setOwnerId(ownerId)
			.setOwnerType(OWNER_TYPE.GROUP);

			gr.write(() -> {
				gr.save(oneDrive);
				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName, Office365Utils.getClassName(drive), oneDrive.toString());
			});

			return oneDrive;

		} 		catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		} finally {
			if (lock != null) {
				lockService.unlock(lock);
			}
		}
	}

	/**
	 * Returns the id of the discovery item that owns the record with this guid, or null when no
	 * record has it.
	 */
	public Long detectSourceAccount(final String itemGuid) throws Office365DiscoveryServiceException {
		try {
			final OneDrive item   = gr.getSingleByAttribute(OneDrive.class, null, "guid", itemGuid);
			return item          != null ? item.getDiscoveryItem().getId() : null;
		} catch (final Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Joins drive id and discovery item id. For example, drive "d1" under item 42 gives "d1_42",
	 * so the same drive under another item gets its own key.
	 */
	private String createLockUuid(final Office365DiscoveryItem di, final Drive drive) {
		return drive.id + "_" + di.getId();
	}

    /**
     * Searches across all discovery items, unlike the discover methods, which match the guid only
     * within one item.
     */
    public OneDrive getByGuid(final String guid) throws Office365DiscoveryServiceException {
        try {
            return gr.getSingleByAttribute(OneDrive.class, null, "guid", guid);
        } catch (final Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
        
    }
}
