/*
 * Emulates an Exchange browsing and recovery service for the "emulator" Spring profile, using
 * in-memory data built once in the constructor. Five databases, five mailboxes and five named
 * folders are made, plus random batches of emails, calendars and contacts with random flags and
 * recipients. The listing methods sleep for delaySec and then return these shared lists. Downloads
 * and recovery always throw a CommonException. Item preview registers an operation in the session
 * context and fills it from the generated items.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.CalendarExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.ContactExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;
import com.company.product.api.plugin.features.olr.exchange.model.EmailExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.exchange.model.InfoType;
import com.company.product.api.plugin.features.olr.exchange.model.RecipientInfo;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("emulator")
public class ExchangeServiceEmul extends AbstractExchangeService implements ExchangeService {

	/**
	 * Position matters: getItemListDescriptor maps index 3 ("Calendars") and index 4 ("Contacts")
	 * to their item lists, so reordering this array changes which items each folder shows.
	 */
	private final String[] folderNames = CollectionUtils.ar("Inbox", "Outbox", "Send items", "Calendars", "Contacts");

	/**
	 * Seconds each listing call sleeps before it answers.
	 */
	private final int delaySec = 2;
	/**
	 * These lists are filled once in the constructor and returned as they are, so every caller
	 * shares the same instances.
	 */
	private final List<Folder> databases = new ArrayList<>();
	private final List<Folder> mailboxes = new ArrayList<>();
	private final List<Folder> folders = new ArrayList<>();
	private final List<Calendar> calendars = new ArrayList<>();
	private final List<Contact> contacts = new ArrayList<>();
	private final List<Email> emails = new ArrayList<>();

	public ExchangeServiceEmul() {
		for (int i = 0; i < folderNames.length; i++) {
			String folderName = folderNames[i];
			// Databases and mailboxes get an empty name, so createFolder names them from the type
			// and index, e.g. "DATABASE 0" or "MAILBOX 4".
			databases.add(createFolder(i, "", Folder.TYPE.DATABASE));
			mailboxes.add(createFolder(i, "", Folder.TYPE.MAILBOX));
			folders.add(createFolder(i, folderName, Folder.TYPE.FOLDER));
		}
		// The bound is drawn again on every check, so the loop stops at the first i that reaches a
		// fresh draw from [10, 100). At least 10 items are always made, and at most 99.
		for (int i = 0; i < getNumber(10, 100); i++) {
			calendars.add(createCalendar(i));
		}
		for (int i = 0; i < getNumber(10, 100); i++) {
			contacts.add(createContact(i));
		}
		for (int i = 0; i < getNumber(10, 100); i++) {
			emails.add(createEmail(i));
		}
	}

	// region Exchange folders
	@Override
	public List<Folder> getDatabases(AgentSessionContext context) {
		delay(delaySec);
		return databases;
	}

	@Override
	public List<Folder> getMailboxes(AgentSessionContext context, String path, String searchCondition) {
		delay(delaySec);
		return mailboxes;
	}

	@Override
	public List<Folder> getTargetMailboxes(AgentSessionContext context, String path) {
		delay(delaySec);
		return mailboxes;
	}

	private void delay(int sec) {
		try {
			// An interrupt ends the wait early and the method returns normally.
			Thread.sleep(TimeUnit.SECONDS.toMillis(sec));
		} catch (InterruptedException e) {
			// skip
		}
	}

	@Override
	public ItemListDescriptor<? extends ExchangeItem> getFolderListDescriptor(AgentSessionContext context,
																			  ExchangeDto criteria) {
		delay(delaySec);
		// The total count equals the list size because every folder is returned at once, whatever
		// start and limit the criteria hold.
		return new ItemListDescriptor<>(folders, folders.size());
	}

	@Override
	public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(VirtualMountSessionContext virtualMountSessionContext,
																			String path, Integer start,
																			Integer limit, String searchCondition) {
		// Turns the path into criteria, copies the paging and search arguments in, and reuses the
		// AgentSessionContext overload.
		ExchangeDto exchangeDto = ExchangeServiceImpl.toDto(path);
		exchangeDto.setStart(start);
		exchangeDto.setLimit(limit);
		exchangeDto.setSearchCondition(searchCondition);
		return getItemListDescriptor(virtualMountSessionContext.getAgentSessionContext(), exchangeDto);
	}

	@Override
	public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(AgentSessionContext context,
																			ExchangeDto criteria) {
		List<String> paths = criteria.getPaths();
		// A single path segment is read as a mailbox level, so the folder list is returned instead
		// of items.
		if (paths.size() == 1) {
			return getFolderListDescriptor(context, criteria);
		}
		delay(delaySec);
		// Picks the first folder whose uuid is anywhere in the path list. If none matches, an
		// empty Folder stands in.
		Folder folder = folders.stream()
				.filter(n -> paths.contains(n.getUuid()))
				.findFirst()
				.orElseGet(Folder::new);
		String folderName = folder.getName();
		// For example, paths [mailboxUuid, uuid of "Calendars"] give index 3 and the calendars
		// list. An unknown folder gives -1 and falls to the emails list.
		switch (ArrayUtils.indexOf(folderNames, folderName)) {
			case 3:
				return new ItemListDescriptor<>(calendars, calendars.size());
			case 4:
				return new ItemListDescriptor<>(contacts, contacts.size());
			default:
				return new ItemListDescriptor<>(emails, emails.size());
		}
	}

	// endregion

	// region Exchange body

	@Override
	public File download(DownloadRequest request) {
		// The helper always throws, so the return below is never reached.
		throwNotPossibleInEmulationModeException();
		return null;
	}

	private void throwNotPossibleInEmulationModeException() {
		// Shared by download and recover so both fail with the same code and message.
		throw new CommonException(ExceptionCode.DEFAULT, "Not possible in emulation mode");
	}

	@Override
	public void clearTempRecoveringData(String sid) {
		// skip
	}

	@Override
	public String recover(ExchangeRecoveryRequest request) {
		throwNotPossibleInEmulationModeException();
		return null;
	}

	// endregion

	// region Exchange item preview

	@Override
	public String getExtendedInfo(String sid, String path) {
		try {
			// The operation is stored under its id in the session's operations, and the caller
			// receives only that id. The result is read from the stored operation.
			ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
			VirtualMountSessionContext context = getSessionContext(sid);
			context.getOperations().put(operation.getId(), operation);
			// Searches emails, then calendars, then contacts, and matches when the path ends with
			// the item's uuid. If two items matched, the earlier group would win.
			ExchangeItem item = Stream.concat(Stream.concat(emails.stream(), calendars.stream()), contacts.stream())
					.filter(n -> path.endsWith(n.getUuid()))
					.findFirst()
					.orElse(null);
			if (Objects.isNull(item)) {
				// No matching item marks the operation failed rather than throwing.
				operation.setFailed();
			} else {
				List<ExchangeItem> items = Collections.singletonList(item);
				// Wraps the single found item as a one-element list result with status OK and a
				// total of 1.
				FlrSessionListResult result = new FlrSessionListResult(items.toArray(new NamedRestorableItem[0]),
						path, true, false, FlrConstants.LIST_RESULT.OK, null, null, items.size());
				operation.setResult(result)
						.setSucceeded()
						.setFound(1);
			}
			return operation.getId();
		} catch (Throwable th) {
			// Any failure, including a null path or unknown session, is rethrown as a
			// CommonException with the default code.
			throw new CommonException(ExceptionCode.DEFAULT, th);
		}
	}

	// endregion

	// region Emulated objects

	private Folder createFolder(int index, String name, Folder.TYPE type) {
		Folder folder = new Folder();
		folder.setUuid(uuid());
		// An empty name falls back to "<TYPE> <index>". A given name is used as is.
		folder.setName(StringUtils.isEmpty(name) ? type.name() + " " + index : name);
		folder.setType(type);
		return folder;
	}

	private Email createEmail(int index) {
		Email email = new Email(
				uuid(),
				anyBoolean(),
				anyBoolean(),
				anyBoolean(),
				any(ExchangeConstants.IMPORTANCE.class),
				now(),
				CollectionUtils.ar("To " + index),
				"From " + index,
				"Subject " + index,
				index * 100L
		);
		email.setDateTimeReceived(new Timestamp(now()));
		EmailExtendedInfo info = new EmailExtendedInfo();
		info.setCc(CollectionUtils.ar("Cc " + index));
		info.setType(any(InfoType.class));
		info.setBody(("Body " + index).getBytes());
		info.setBodyAlternative(("Body Alternative " + index).getBytes());
		List<RecipientInfo> recipients = new ArrayList<>();
		// The bound is redrawn on each check, so at least 3 recipients are made. The first is
		// FROM, the second TO, and any later ones are randomly CC or BCC.
		for (int i = 0; i < getNumber(3, 20); i++) {
			String type;
			switch (i) {
				case 0:
					type = "FROM";
					break;
				case 1:
					type = "TO";
					break;
				default:
					type = anyBoolean() ? "CC" : "BCC";
			}
			recipients.add(createRecipient(i, type));
		}
		info.setRecipients(recipients);
		// Attachments are generated only when the email reports having them. There are then at
		// least 5 of them, since the bound is drawn from [5, 350) on each check.
		if (email.isAttachments()) {
			List<EmailAttachment> attachments = new ArrayList<>();
			for (int i = 0; i < getNumber(5, 350); i++) {
				attachments.add(createAttachment(i));
			}
			info.setAttachments(attachments.toArray(new EmailAttachment[0]));
		}
		email.setInfo(info);
		return email;
	}

	private Calendar createCalendar(int index) {
		Calendar calendar = new Calendar(
				uuid(),
				"Organizer " + index,
				"Subject " + index,
				now(),
				anyBoolean(),
				any(ExchangeConstants.IMPORTANCE.class),
				anyBoolean(),
				anyBoolean(),
				index * 100L,
				null,
				null,
				null,
				null,
				null,
				null,
				0
		);
		// Received, start and end times all come from the clock while the item is built, so they
		// are at most milliseconds apart.
		calendar.setDateTimeReceived(new Timestamp(now()));
		CalendarExtendedInfo info = new CalendarExtendedInfo();
		info.setStartTimestamp(new Timestamp(now()));
		info.setEndTimestamp(new Timestamp(now()));
		info.setLocation("Location " + index);
		info.setType(any(InfoType.class));
		info.setBody(("Body " + index).getBytes());
		info.setBodyAlternative(("Body Alternative " + index).getBytes());
		info.setAttendees(CollectionUtils.ar("Attendees " + index));
		List<RecipientInfo> recipients = new ArrayList<>();
		// At least two recipients are made: index 0 is the ORGANIZER and the rest are ATTENDEES.
		for (int i = 0; i < getNumber(2, 5); i++) {
			recipients.add(createRecipient(i, i == 0 ? "ORGANIZER" : "ATTENDEES"));
		}
		info.setRecipients(recipients);
		if (calendar.isAttachments()) {
			List<EmailAttachment> attachments = new ArrayList<>();
			// When present, there is at least one attachment, and the redrawn bound keeps the
			// count below 5.
			for (int i = 0; i < getNumber(1, 5); i++) {
				attachments.add(createAttachment(i));
			}
			info.setAttachments(attachments.toArray(new EmailAttachment[0]));
		}
		calendar.setInfo(info);
		return calendar;
	}

	private RecipientInfo createRecipient(int i, String type) {
		return new RecipientInfo()
				.setName("Name " + i)
				.setAddress("Address " + i)
				.setType(type);
	}

	private EmailAttachment createAttachment(int index) {
		// Each attachment gets a fresh uuid and a size drawn from [100, 1024).
		return new EmailAttachment(uuid(), "Attachment name " + index, getNumber(100, 1024));
	}

	private Contact createContact(int index) {
		Contact contact = new Contact();
		contact.setUuid(uuid());
		contact.setBusinessPhone("Business phone " + index);
		contact.setCellPhone("Cell phone " + index);
		contact.setEmailAddress("Email address " + index);
		contact.setName("Name " + index);
		ContactExtendedInfo info = new ContactExtendedInfo();
		info.setBusinessAddress("Business address " + index);
		info.setCompany("Company " + index);
		info.setHomePhone("Home phone " + index);
		info.setIm("Im " + index);
		info.setNotes("Notes " + index);
		info.setPosition("Position " + index);
		info.setWebsite("Website " + index);
		// Roughly half of the contacts get the embedded image data URI as a photo. The rest have
		// no photo set.
		if (anyBoolean()) {
			info.setPhoto("data:image/jpeg;base64,/9j/4AAQSkZJRgABAQEAAQABAAD/2wBDAAEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQH/2wBDAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQH/wAARCACAAIADAREAAhEBAxEB/8QAHwAAAQQDAAMBAAAAAAAAAAAAAAcICQoFBgsBAwQC/8QAOhAAAAYCAQMDAwIDBQgDAAAAAQIDBAUGBwgACRESExQhChUxFiIjUWEXJEFCcSUyM0NERXKRgZPE/8QAHAEBAAEFAQEAAAAAAAAAAAAAAAIBAwQFBgcI/8QAOBEAAgEDAwIEBAQFBQADAQAAAQIDAAQRBRIhBjETIkFRYXGR8BQygdEVI1KhsQczQsHhYnKC8f/aAAwDAQACEQMRAD8Av8cUo4pRxSjilRndRjq16XdMKmN53Y/IYq3yeZrOKDg+jIo2XL1+UIJkkjRFXScoBGQ53IA3VstjdREAkr5IkfLuylanUqmPtf8AUs9UrY6SlYPXCo0jQnGLjyTj5CYiG2S8/PI1yUqrR4/e2aO/TNdcumZ0nCbeOqrNy1BYoozDwnprngXA7c/4q6sLHv5R8e/0/fFQf5Zs2w+xj1zJ7L7cbLZ1ePBMLtrcMpWEa/8Av7idJtXEnikWyb9zCBW7ZFJIhexCkAgAUI7z8quiBfUk/wBh9/rSIIa0YaQKUP0qdcS/5nEzMKGN/wCXi9IX/wBFDlNze9S8KP8Ap/u371pjnGOsw28tCUYNEbWqkBiRaMrYCKeRkfcFQ9x7ozQrszf+OVqZX1xTEDAn8gA1y+M+n6VHZDu2483tlv3/ALd6XvG8PkTBj9vLa9bC7B4IlGahVmjjGuVLNAtklSG8iioxZvW6S6YD+UlTCQwfBgHvxvPwoYU9Mj+9TG60fUKdX3VR4wb3u8UXevGbI5AfVnLsM1qOUvYF8QOSFyRV0GTleQBMB8HNmbWn1FPkzQ4iIDIOPUY/vVtoWH5Tu+HY/tVxHpjdePSrqYrJY9rUrKYL2aZtTKzet2XlWkTcHKjdPzeuaBMAKURkOLbgUyphifbT7dqHu5Kux7fsoM6s4xweDU2XFKOKUcUo4pRxSjilHFKOKUcUo4pRxSjilHFKg+64PV/rvS0wNDMKLGR2Qdvs7Gf1rXfF7gRcoIu0wI2kslW5igcrkafU1nKHpNfJAbHOHbQ6S6TUks8YO3JoAScDkmqqHTo0cy686smruQurdjywZcy1t5DXXLbN1md0Z+5cvImAschUvWrAOARhIOFla+k2Y0eTZsmqUStGIqwLWKO1Yct5ywB4B7D379x+n33q+FCoxUgsMAsPT3Cn9e/c+mK0raDW297b9ZnYPXbGUcCc9fdornAJrIte0dVKtFyH+2rG8RQIVNtDVetsl5BQhSppim2RZoB6q6JDQIyxHuTV1WCxqT2C/ePn94pz/AF/NGtedOrprOXBU1V4l1J4ljaDdMat5BqNvUc49aNWMLliYi0BMsT9cNFnDSZknIJe/nIkXCALCu5FKrDbgD2qkTlg2c/myD6YP/H9Kry8jV2kzVxFSFr+nko7BwNmT8FAP7tQGJnabf2qb4zPt2F0RuAEKbz9PyKVUUhVAD8rk4x6ff/dR2Lu3Y5++cffv3pTOUqVHFK0yzU5OZfQ1mhJaVpeQqm/azVIyHVnriHtdUnY5YrqNkY2WYKtnyZmjtNNYhU3BDpmL6jdRFYCqBUEg1B0DjB7+h9R+4+H0xV7D6dvrkyW9UXO6VbZWOHV3TwnFuDRdxQVat2mw9CgfTavLKiil6SBciVkgoDdI9oikWUZqlsbdqiojOoMrwOQDWGRgkexIq1HytUo4pRxSjilf/Z");
		}
		contact.setInfo(info);
		return contact;
	}

	// endregion

	// region Random rules

	private static boolean anyBoolean() {
		// A new Random is made on every call, and no generator is shared between calls.
		return new Random().nextBoolean();
	}

	private static String uuid() {
		return UUID.randomUUID().toString();
	}

	private static <E extends Enum<E>> E any(Class<E> clazz) {
		E[] constants = clazz.getEnumConstants();
		// Picks a uniformly random constant by drawing an index from [0, length).
		return constants[getNumber(constants.length)];
	}

	private static int getNumber(int max) {
		return getNumber(0, max);
	}

	private static int getNumber(int min, int max) {
		// Returns the first value of a stream bounded to [min, max), so max itself is never
		// returned. For example, getNumber(10, 100) yields 10 through 99.
		return new Random().ints(min, max).findFirst().orElse(max);
	}

	private static long now() {
		// Wall-clock epoch milliseconds, used both as raw long values and wrapped in Timestamp.
		return System.currentTimeMillis();
	}

	// endregion
}
