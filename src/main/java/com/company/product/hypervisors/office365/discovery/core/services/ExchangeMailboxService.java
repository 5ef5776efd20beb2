/*
 * Stores and queries ExchangeMailbox records, each tied to a discovery item and identified within
 * it by a Graph guid. The lookup methods go through the generic resolver and wrap any failure in
 * Office365DiscoveryServiceException, while name lookup goes straight to the DAO. The two discover
 * overloads turn a Graph User or Group into a mailbox record. Each one checks the id and mail,
 * finds the stored record or creates a new one, and takes an exclusive DISCOVER lock. It then
 * copies the fields, saves inside a write block and releases the lock in finally. Only the User
 * path screens mailbox types, while the Group path fixes the type to GROUP.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.dao.ExchangeMailboxDao;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverMailboxRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;

import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExchangeMailboxService {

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
	@Autowired
	private ExchangeMailboxDao exchangeMailboxDao;

	/**
	 * One owner is shared by every lock this service takes, whichever discover overload takes it.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 Exchange mailbox service");

	public List<ExchangeMailbox> getByDiscoveryItem(Office365DiscoveryItem di)
			throws Office365DiscoveryServiceException {
		try {
			// Unlike the guid lookups, this passes the NAME_ASC_CI restriction to the resolver.
			return gr.getMultipleByAttribute(ExchangeMailbox.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public List<ExchangeMailbox> getByTypeGroup(Office365TypeGroup typeGroup)
			throws Office365DiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(ExchangeMailbox.class, Restriction.NAME_ASC_CI,
					"office365TypeGroup", typeGroup);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public List<ExchangeMailbox> getByGuids(List<String> guidList) throws Office365DiscoveryServiceException {
		try {
			// The whole list is passed as the attribute value, and the match is not limited to one
			// discovery item.
			return gr.getMultipleByAttribute(ExchangeMailbox.class, null, "guid", guidList);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public ExchangeMailbox getByDiscoveryItemAndGuid(Office365DiscoveryItem di, String guid)
			throws Office365DiscoveryServiceException {
		try {
			// Both attributes must match, so the same guid stored under another discovery item is
			// not returned.
			return gr.getSingleByAttribute(ExchangeMailbox.class, null, "discoveryItem", di,
					"guid", guid);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public int getMailboxCount(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			return gr.getInstanceCount(ExchangeMailbox.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public long getMailboxesSize(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			// Rows whose size is not greater than CommonConstants.NO_DATA are left out, so that
			// marker value never enters the sum.
			Filter filter = Filter.create(FilterCriterion.create("size", FilterCriterion.TYPE.GT,
					Long.valueOf(CommonConstants.NO_DATA)));
			return gr.getSum(ExchangeMailbox.class, filter, "size", "discoveryItem", di);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public void setCondition(ExchangeMailbox mailbox, Hierarchical.CONDITION condition)
			throws Office365DiscoveryServiceException {
		try {
			// The caller's instance is changed before the save, so it keeps the new condition even
			// if the save throws.
			mailbox.setCondition(condition);
			gr.save(mailbox);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	/**
	 * Returns null when the item is skipped, returns the mailbox unchanged when the lock is
	 * refused, and otherwise returns the saved mailbox.
	 */
	public ExchangeMailbox discover(DiscoverMailboxRequest request) throws Office365DiscoveryServiceException {
		LockResult lock = null;
		try {
			Office365DiscoveryItem di = request.getDi();
			User physicalMailbox = request.getPhysicalMailbox();
			ExchangeMailbox.MAILBOX_TYPE mailboxType = request.getMailboxType();
			String displayName = physicalMailbox.displayName;

			// log start
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName,
					Office365Utils.getClassName(physicalMailbox));
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump",
						Office365Utils.getClassName(physicalMailbox), ReflectionToStringBuilder.toString(physicalMailbox,
								ToStringRecursiveStyle.getInstance()));
			}

			// no id
			if (physicalMailbox.id == null || physicalMailbox.id.isEmpty()) {
				alerter.l7warn("office365.services.discovery.item.no.id", displayName,
						Office365Utils.getClassName(physicalMailbox));
				// A null result tells the caller that nothing was stored for this user.
				return null;
			}
			// no mailbox
			if (physicalMailbox.mail == null) {
				alerter.l7warn("office365.services.discovery.mailbox.no.mailbox", displayName);
				return null;
			}

			// if instance exists - take it. Otherwise - create new
			List<ExchangeMailbox> candidates = gr.getMultipleByAttribute(ExchangeMailbox.class,
					null, "discoveryItem", di, "guid", physicalMailbox.id);
			// When several stored rows share this discovery item and guid, the warning is logged
			// and none of them is touched.
			if (candidates.size() > 1) {
				alerter.l7warn("office365.services.discovery.item.duplicates",
						Office365Utils.getPluralClassName(physicalMailbox), physicalMailbox.id);
				return null;
			}
			// A new instance has a null id until it is saved, and that id decides both the kind of
			// lock and whether the first-time fields are set.
			ExchangeMailbox mailbox = (candidates.size() == 1) ? candidates.get(0) : new ExchangeMailbox();

			// try to lock
			if (mailbox.getId() != null) {
				// A stored mailbox is locked through the entity itself.
				lock = lockService.lock(LockRequest.exclusive(mailbox, DEFAULT_LOCK_OWNER, true,
						LockingConstants.LOCK_REASON.DISCOVER));
			} else {
				// With no stored row there is no entity to lock, so a string key is used. For
				// example, guid "abc" under discovery item id 7 gives "abc_7", so two runs
				// discovering the same new user for the same item compete for one key.
				String lockUuid = createLockUuid(di, physicalMailbox);
				LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER,
						LockingConstants.LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest);
			}
			if (lock.notGranted()) {
				alerter.l7warn("office365.services.discovery.item.cannot.lock",
						displayName, Office365Utils.getClassName(physicalMailbox),
						Office365Utils.getClassName(physicalMailbox), LockUtils.getBlockingActivity(lock, gr));
				// Nothing is written when the lock is refused. For a new user the returned
				// instance is unsaved and has a null id.
				return mailbox;
			}

			// missing or not supported mailbox type
			if (mailboxType == null || !Office365Utils.isSupportedMailboxType(mailboxType)) {
				// The message differs by case: an unsupported type is logged with its value, and a
				// missing type is logged with the discovery item prefix.
				if (mailboxType != null) {
					alerter.l7warn("office365.services.discovery.mailbox.not.supported.mailbox.type", displayName,
							mailboxType, mailboxType.getValue());
				} else {
					alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.mailbox.no.type", displayName);
				}

				// A stored mailbox with an unsupported type has that type recorded and returns
				// null. A stored mailbox with no type returns null if it has a license, and
				// otherwise falls through to a normal refresh. A new mailbox is never created in
				// this branch.
				if (mailbox.getId() != null) {
					if (mailboxType != null) {
						mailbox.setMailboxType(mailboxType);
						gr.save(mailbox);
						return null;
					} else {
						// Without a license the code leaves this branch and the mailbox is
						// refreshed below.
						if (Office365Utils.hasLicense(physicalMailbox)) {
							return null;
						}
					}
				} else {
					return null;
				}
			}

			// Only new records get a guid, an added timestamp and an initial size, which is taken
			// from the new instance's own getAllocatedKb value.
			if (mailbox.getId() == null) {
				mailbox.setGuid(physicalMailbox.id).setSize(mailbox.getAllocatedKb()).setAdded(request.getTimestamp());
			}

			// These fields are set on every run, so the type group always follows the request.
			mailbox.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			// Each successful pass resets the condition to NORMAL, clearing any condition set
			// earlier.
			mailbox.setCondition(condition);
			// The Graph userType string is mapped through fromValue.
			ExchangeMailbox.USER_TYPE userType = ExchangeMailbox.USER_TYPE.fromValue(physicalMailbox.userType);

			mailbox.setName(physicalMailbox.displayName).setGivenName(physicalMailbox.givenName)
					.setJobTitle(physicalMailbox.jobTitle).setMail(physicalMailbox.mail)
					.setMobilePhone(physicalMailbox.mobilePhone)
					.setOfficeLocation(physicalMailbox.officeLocation)
					.setPreferredLanguage(physicalMailbox.preferredLanguage)
					.setSurname(physicalMailbox.surname)
					.setUserPrincipalName(physicalMailbox.userPrincipalName)
					.setUpdated(request.getTimestamp())
					.setHasLicense(Office365Utils.hasLicense(physicalMailbox))
					.setIgnoreLicenseCounting(ExchangeUtils.shouldIgnoreLicenceCounting(physicalMailbox))
					.setUserType(userType).setOwnerType(Office365Constants.OWNER_TYPE.USER);
			// A reported type always wins. Without one, the stored type is kept, or USER is used
			// if none is stored. For example, an unlicensed stored mailbox whose type is missing
			// both in Graph and in storage ends up as USER.
			if (mailboxType != null || mailbox.getMailboxType() == null) {
				mailbox.setMailboxType(mailboxType != null ? mailboxType : ExchangeMailbox.MAILBOX_TYPE.USER);
			}

			// The save and the end log run together inside one write block.
			gr.write(() -> {
				gr.save(mailbox);

				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName,
						Office365Utils.getClassName(physicalMailbox), mailbox.toString());
			});

			return mailbox;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		} finally {
			// The lock is released whenever lockService.lock returned, which covers every return
			// after that point and any exception.
			if (lock != null) {
				lockService.unlock(lock);
			}
		}
	}

	/**
	 * Follows the same flow as the User overload, but has no mailbox type screening and sets fixed
	 * values for groups.
	 */
	public ExchangeMailbox discover(DiscoverGroupMailboxRequest request) throws Office365DiscoveryServiceException {
		LockResult lock = null;
		try {
			Office365DiscoveryItem di = request.getDi();
			Group physicalMailbox = request.getPhysicalMailbox();
			String displayName = physicalMailbox.displayName;

			// log start
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start", displayName,
					Office365Utils.getClassName(physicalMailbox));
			if (GlobalSettingsService.isDebugMode()) {
				alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump",
						Office365Utils.getClassName(physicalMailbox), ReflectionToStringBuilder.toString(physicalMailbox,
								ToStringRecursiveStyle.getInstance()));
			}

			// no id
			if (physicalMailbox.id == null || physicalMailbox.id.isEmpty()) {
				alerter.l7warn("office365.services.discovery.item.no.id", displayName,
						Office365Utils.getClassName(physicalMailbox));
				return null;
			}
			// no mailbox
			if (physicalMailbox.mail == null) {
				alerter.l7warn("office365.services.discovery.mailbox.no.mailbox", displayName);
				return null;
			}

			// if instance exists - take it. Otherwise - create new
			List<ExchangeMailbox> candidates = gr.getMultipleByAttribute(ExchangeMailbox.class,
					null, "discoveryItem", di, "guid", physicalMailbox.id);
			if (candidates.size() > 1) {
				alerter.l7warn("office365.services.discovery.item.duplicates",
						Office365Utils.getPluralClassName(physicalMailbox), physicalMailbox.id);
				return null;
			}
			ExchangeMailbox mailbox = (candidates.size() == 1) ? candidates.get(0) : new ExchangeMailbox();

			// try to lock
			if (mailbox.getId() != null) {
				lock = lockService.lock(LockRequest.exclusive(mailbox, DEFAULT_LOCK_OWNER, true,
						LockingConstants.LOCK_REASON.DISCOVER));
			} else {
				String lockUuid = createLockUuid(di, physicalMailbox);
				LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER,
						LockingConstants.LOCK_REASON.DISCOVER);
				lock = lockService.lock(lockRequest);
			}
			if (lock.notGranted()) {
				alerter.l7warn("office365.services.discovery.item.cannot.lock",
						displayName, Office365Utils.getClassName(physicalMailbox),
						Office365Utils.getClassName(physicalMailbox), LockUtils.getBlockingActivity(lock, gr));
				return mailbox;
			}

			if (mailbox.getId() == null) {
				mailbox.setGuid(physicalMailbox.id).setSize(mailbox.getAllocatedKb()).setAdded(request.getTimestamp());
			}

			mailbox.setDiscoveryItem(request.getDi()).setOffice365TypeGroup(request.getTypeGroup());
			Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
			mailbox.setCondition(condition);

			// Groups are always stored as MEMBER with a license, and their license counting is
			// never ignored. The given name repeats the display name, and the mail nickname fills
			// the user principal name.
			ExchangeMailbox.USER_TYPE userType = ExchangeMailbox.USER_TYPE.MEMBER;

			mailbox.setName(physicalMailbox.displayName).setGivenName(physicalMailbox.displayName)
					.setMail(physicalMailbox.mail)
					.setPreferredLanguage(physicalMailbox.preferredLanguage)
					.setUserPrincipalName(physicalMailbox.mailNickname)
					.setUpdated(request.getTimestamp())
					.setHasLicense(true)
					.setUserType(userType).setOwnerType(Office365Constants.OWNER_TYPE.GROUP)
					.setMailboxType(ExchangeMailbox.MAILBOX_TYPE.GROUP)
					.setIgnoreLicenseCounting(false);

			gr.write(() -> {
				gr.save(mailbox);

				alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.end", displayName,
						Office365Utils.getClassName(physicalMailbox), mailbox.toString());
			});

			return mailbox;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		} finally {
			if (lock != null) {
				lockService.unlock(lock);
			}
		}
	}

	/**
	 * Both overloads build the key in the same form, guid then discovery item id. A User and a
	 * Group with the same id under one item would therefore contend for the same key.
	 */
	private String createLockUuid(Office365DiscoveryItem di, User physicalMailbox) {
		return physicalMailbox.id + "_" + di.getId();
	}

	private String createLockUuid(Office365DiscoveryItem di, Group physicalMailbox) {
		return physicalMailbox.id + "_" + di.getId();
	}

	/**
	 * Searches across all discovery items and returns the id of the one that owns the guid, or
	 * null when no mailbox has it.
	 */
	public Long detectSourceAccount(String itemGuid) throws Office365DiscoveryServiceException {
		try {
			ExchangeMailbox item = gr.getSingleByAttribute(ExchangeMailbox.class, null, "guid",
					itemGuid);

			return (item != null) ? item.getDiscoveryItem().getId() : null;
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public ExchangeMailbox getMailboxByGuid(String guid) throws Office365DiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(ExchangeMailbox.class, null, "guid", guid);
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
	}

	public List<Pair<String, String>> getNamesByGuids(List<String> guids) {
		// Unlike the other methods, this does not wrap failures, so DAO exceptions reach the
		// caller as they are.
		return exchangeMailboxDao.getNamesByGuids(guids);
	}
}
