/*
 * Emulates an Exchange item-restore session by generating mailboxes, folders, emails, contacts and
 * calendar items instead of reading a real store. open and list serve two fixed mailboxes and
 * their fixed folder lists; deeper folder paths are filled by the random generators and kept in a
 * per-instance cache, so later pages of the same folder come from one stable array.
 * collectExtendedInfo picks a generator by the item id prefix and builds fresh random details for
 * that single id. search returns a random batch of emails, and download streams fixed text into
 * the caller's stream, pausing between chunks.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.features.olr.call.OlrOpenResult;
import com.company.product.api.plugin.features.olr.call.OlrSearchRequest;
import com.company.product.api.plugin.features.olr.call.OlrSearchResult;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.CalendarExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.ContactExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;
import com.company.product.api.plugin.features.olr.exchange.model.EmailExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.exchange.model.InfoType;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.core.annotations.N;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RandomSentenceGenerator;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.DateTime;

public class ExchangeOlrEmulatedSession implements OlrSession
{
	/**
	 * Prefixes put on generated item ids; collectExtendedInfo reads them back from the last path
	 * segment to decide whether to build calendar, contact or email details.
	 */
	public static final String CAL_PREFIX = "CAL_", CON_PREFIX = "CON_", EML_PREFIX = "EML_";
	public static final boolean EMULATE_OPEN_LONG = false;
	
	/**
	 * Length of each generated item folder. Every folder that gets generated items holds exactly
	 * this many entries in total, whatever mix of subfolders, calendars and contacts comes first.
	 */
	private static final int MAX_FOLDER_ITEM_COUNT = 15000;
	/**
	 * Number of subfolders placed in front of the emails in Inbox and Sent Items; under the
	 * CONTAINERS_ONLY filter it is also the whole folder size.
	 */
	private static final int SUBFOLDER_COUNT = 5;
	private static final boolean EMULATE_OPEN_HARD_FAIL = false, EMULATE_OPEN_SOFT_FAIL = false;
	private static final boolean EMULATE_SEARCH_LONG = false;
	/**
	 * When true, download sleeps 300 ms after each of its 100 chunks, so a download takes about 30
	 * seconds.
	 */
	private static final boolean EMULATE_DOWNLOAD_LONG = true;
	private static final boolean EMULATE_LONG_EXT_INFO = false;
	private static final String MBOX_1 = "8A9E9EF643E7D6EF0143E7D6EF970000";
	private static final String MBOX_2 = "8A9E9EF643E7D6EF0143E7D73F9E0001";
	private static final String MBOX_1_1 = "8A9E9EF643E7D6EF0143E7E569170003";
	private static final String MBOX_1_2 = "8A9E9EF643E7D6EF0143E7E583DD0004";
	private static final String MBOX_1_3 = "8A9E9EF643E7D6EF0143E7E589800005";
	private static final String MBOX_1_4 = "8A9E9EF643E7D6EF0143E7E5964E0006";
	private static final String MBOX_1_5 = "8A9E9EF643E7D6EF0143E7E59D670007";
	private static final String MBOX_1_6 = "8A9E9EF5442650040144265004750000";
	private static final String MBOX_1_7 = "8A9E9EF544265004014426500B3A0001";
	private static final String MBOX_1_8 = "8A9E9EF54426500401442650121E0002";
	private static final String MBOX_1_9 = "8A9E9EF5442650040144265018A10003";
	private static final String MBOX_2_1 = "8A9E9EF643E7D6EF0143E7E693F10008";
	private static final String MBOX_2_2 = "8A9E9EF643E7D6EF0143E7E69DF90009";
	private static final String MBOX_2_3 = "8A9E9EF643E7D6EF0143E7E6A79F000A";
	private static final String MBOX_2_4 = "8A9E9EF643E7D6EF0143E7E6ADE2000B";
	private static final String MBOX_2_5 = "8A9E9EF643E7D6EF0143E7E6B7A9000C";
	
	/**
	 * The two mailboxes returned by open and for the root path; their ids are the second path
	 * segment that list matches against.
	 */
	private static final ApplicationItem[] ROOT_APPLICATION_ITEMS = new ApplicationItem[] {
			new Folder(MBOX_1, "Doe Jane", Folder.TYPE.MAILBOX), 
			new Folder(MBOX_2, "Richard Roe", Folder.TYPE.MAILBOX)
	};
	
	/**
	 * Returned as-is, in this order, when the path names only the first mailbox.
	 */
	private static final ApplicationItem[] MBOX1_APPLICATION_ITEMS = new ApplicationItem[] {
			new Folder(MBOX_1_3, "Deleted Items", Folder.TYPE.FOLDER),
			new Folder(MBOX_1_9, "RSS Feeds", Folder.TYPE.FOLDER),
			new Folder(MBOX_1_5, "Calendars", Folder.TYPE.FOLDER),
			new Folder(MBOX_1_1, "Inbox1111111111111111111111111111111 22222222222222222222 333333333333333333333333 444444444444 5555555555555", Folder.TYPE.FOLDER),
			new Folder(MBOX_1_2, "Sent Items", Folder.TYPE.FOLDER),
			new Folder(MBOX_1_4, "Contacts", Folder.TYPE.FOLDER),
			new Folder(MBOX_1_6, "Junk", Folder.TYPE.FOLDER),
			new Folder(MBOX_1_7, "Outbox", Folder.TYPE.FOLDER),
			new Folder(MBOX_1_8, "Notes", Folder.TYPE.FOLDER)
	};

	private static final ApplicationItem[] MBOX2_APPLICATION_ITEMS = new ApplicationItem[] {
		new Folder(MBOX_2_3, "Deleted Items", Folder.TYPE.FOLDER), 
		new Folder(MBOX_2_5, "Calendars", Folder.TYPE.FOLDER), 
		new Folder(MBOX_2_1, "Inbox", Folder.TYPE.FOLDER), 
		new Folder(MBOX_2_2, "Sent Items", Folder.TYPE.FOLDER),
		new Folder(MBOX_2_4, "Contacts", Folder.TYPE.FOLDER)
	};
	
	private final String dbPath;
	
	/**
	 * Generated folder contents keyed by request path plus filter name. Entries are never removed,
	 * so repeated paging through one folder sees the same items and ids for as long as this
	 * instance lives.
	 */
	private Map<String, ApplicationItem[]> cache = new HashMap<>(100);
	
	/**
	 * HTML body used as the first byte body of every HTML email extended info.
	 */
	private static final String email1 = "<html tabindex=\"0\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\">\n<style type=\"text/css\" id=\"owaParaStyle\" style=\"display: none;\">P {margin-top:0;margin-bottom:0;}</style>\n</head>\n<body dir=\"ltr\" fpstyle=\"1\" aria-label=\"Message body\">\n<div style=\"font-family: Tahoma;font-size: 10pt;color: #000000;margin: 0;\"><a href=\"http://google.com\" title=\"http://google.com\nCtrl&#43;Click to follow link\">http://google.com</a>\n<div><br>\n</div>\n<div><a href=\"https://google.com\" title=\"https://google.com\nCtrl&#43;Click to follow link\">https://google.com</a></div>\n<div><br>\n</div>\n<div><br>\n</div>\n<div><a href=\"http://google.com\" title=\"http://google.com\nCtrl&#43;Click to follow link\">http link</a></div>\n<div><br>\n</div>\n<div><a href=\"https://google.com\">https link</a></div>\n</div>\n</body>\n</html>\n";
	
	public ExchangeOlrEmulatedSession(String dbPath)
	{
		this.dbPath = dbPath;
	}

	@Override
	public OlrOpenResult open(OlrOpenRequest req) throws GenericException
	{
		ApplicationItem[] rootData = ROOT_APPLICATION_ITEMS;

		return new OlrOpenResult(rootData);
	}

	@Override
	public OlrListResult list(ListRequest listReq) throws GenericException
	{
		String path = listReq.getPath();
		// The null, empty and "/" paths all mean the root, which lists the two mailboxes with a
		// total of 2.
		if (path == null || path.isEmpty() || (path.length() == 1 && "/".equals(path)))
			return new OlrListResult(ROOT_APPLICATION_ITEMS, Integer.valueOf(ROOT_APPLICATION_ITEMS.length));
		else
		{
			final String pathSeparator = "/";
			
			// A path such as "/A/B" splits into ["", "A", "B"], so the leading separator makes
			// parts[1] the mailbox id and parts[2] the folder id.
			String[] parts = path.split(pathSeparator);
			String mbox = parts[1];
			
			String folderUuid;
			if (MBOX_1.equals(mbox))
			{
				// A path of just "/mailbox" has two parts and returns that mailbox's fixed folder
				// list.
				if (parts.length == 2) // requested list of root folders
					return new OlrListResult(MBOX1_APPLICATION_ITEMS, Integer.valueOf(MBOX1_APPLICATION_ITEMS.length));
			}
			else if (MBOX_2.equals(mbox))
			{
				if (parts.length == 2) // requested list of root folders
					return new OlrListResult(MBOX2_APPLICATION_ITEMS, Integer.valueOf(MBOX2_APPLICATION_ITEMS.length));
			}
			
			Random r = new Random();
			DateTime curDate = DatetimeUtils.getCurrentDatetime();
			ThreadLocalRandom tlr = ThreadLocalRandom.current();
			folderUuid = parts[2];
			
			ApplicationItem[] data;
			ApplicationItem[] result;
			
			// A missing start means the first item; a missing count means everything from start to
			// the end.
			int start = listReq.getStart() == null ? 0 : listReq.getStart().intValue();
			Integer count = listReq.getCount();
			
			try
			{
				int mintSubfoldersNextStart;
				// The filter is part of the key because each filter builds a different array for
				// the same folder, e.g. the Inbox under CONTAINERS_ONLY has 5 entries but under
				// ALL has 15000.
				String key = listReq.getPath() + listReq.getFilter();
				
				data = this.cache.get(key);
				
				/*
				 * Inbox, Sent items structure
				 *   -> SUBFOLDER_COUNT number of subfolders, followed by Emails
				 *   
				 * Deleted items structure
				 *   -> a few Calendars and Contacts, followed by Emails
				 *   
				 * Calendar, Contact folder structure
				 *   -> Calendar, Contact... // MAX_FOLDER_ITEM_COUNT number of items
				 *   
				 * All other folders are empty
				 */
				
				if (MBOX_1_1.equals(folderUuid) || MBOX_2_1.equals(folderUuid)  //inbox folder
						|| MBOX_1_2.equals(folderUuid) || MBOX_2_2.equals(folderUuid)) //sent items
				{
					// subfolders and emails, top level only
					if (parts.length == 3)
					{
						if (data == null)
						{
							// Switching on a null filter throws a NullPointerException, which the
							// catch below turns into a GenericException.
							switch (listReq.getFilter())
							{
							case ALL:
								data = new ApplicationItem[MAX_FOLDER_ITEM_COUNT];
								// Subfolders take slots 0 to 4, so emails fill slots 5 to 14999.
								mintSubfoldersNextStart = generateSubfolders(data, SUBFOLDER_COUNT);
								getEmails(data, mintSubfoldersNextStart, data.length - 1, r, curDate, tlr, false, null);
								break;
							case CONTAINERS_ONLY:
								data = new ApplicationItem[SUBFOLDER_COUNT];
								generateSubfolders(data, SUBFOLDER_COUNT);
								break;
							case NON_CONTAINERS_ONLY:
								data = new ApplicationItem[MAX_FOLDER_ITEM_COUNT];
								getEmails(data, 0, data.length - 1, r, curDate, tlr, false, null);
								break;
							}
							
							// Later calls with the same path and filter reuse this array, so
							// subfolder ids stay the same between pages.
							this.cache.put(key, data);
						}
					}
					else
						data = new ApplicationItem[0];
				}
				else if (MBOX_1_3.equals(folderUuid) || MBOX_2_3.equals(folderUuid)) // Deleted items
				{
					if (data == null)
					{
						switch (listReq.getFilter())
						{
						case ALL: // fall
						case NON_CONTAINERS_ONLY:
							// Slots 0 to 3 get 4 calendars and slots 4 to 6 get 3 contacts, so
							// emails start at slot 3 + extra = 7 and fill through 14999, keeping
							// the total at 15000.
							int extra = 4;
							data = new ApplicationItem[MAX_FOLDER_ITEM_COUNT];
							getCalendars(data, 0, extra - 1, r, curDate, tlr, false, null);
							getContacts(data, extra, extra + 2, tlr, false, null);
							getEmails(data, 3 + extra, data.length - 1, r, curDate, tlr, false, null);
							break;
						case CONTAINERS_ONLY:
							// This folder has no containers, so the containers-only view is empty
							// but is still cached.
							data = new ApplicationItem[0];
							break;
						}
						
						this.cache.put(key, data);
					}
				}
				else if (MBOX_1_4.equals(folderUuid) || MBOX_2_4.equals(folderUuid)) // Contacts
				{
					if (data == null)
					{
						switch (listReq.getFilter())
						{
						case ALL: // fall
						case NON_CONTAINERS_ONLY:
							data = new ApplicationItem[MAX_FOLDER_ITEM_COUNT];
							getContacts(data, 0, data.length - 1, tlr, false, null);
							break;
						case CONTAINERS_ONLY:
							data = new ApplicationItem[0];
							break;
						}
						
						this.cache.put(key, data);
					}
				}
				else if (MBOX_1_5.equals(folderUuid) || MBOX_2_5.equals(folderUuid)) // Calendars
				{
					if (data == null)
					{
						switch (listReq.getFilter())
						{
						case ALL: // fall
						case NON_CONTAINERS_ONLY:
							data = new ApplicationItem[MAX_FOLDER_ITEM_COUNT];
							getCalendars(data, 0, data.length - 1, r, curDate, tlr, false, null);
							break;
						case CONTAINERS_ONLY:
							data = new ApplicationItem[0];
							break;
						}
						
						this.cache.put(key, data);
					}
				}
				else
					data = new ApplicationItem[0];
				
				// Copies only the requested page out of the full array; an empty folder is
				// returned without slicing.
				if (data.length > 0)
				{
					int dataCount;
					if (count == null)
						dataCount = data.length - start;
					else
					{
						// A page that runs past the end is cut short: with start 14990, count 20
						// and 15000 items, 14990 + 20 exceeds 15000, so dataCount is 10.
						if (start + count > data.length)
							dataCount = data.length - start;
						else
							dataCount = count.intValue();
					}
					
					ApplicationItem[] slicedData = new ApplicationItem[dataCount];
					
					System.err.println(MessageFormat.format("OLR emulator: start={0}, count={1}, total={2}", start, dataCount, data.length));
					
					// A start beyond the array makes dataCount negative or the copy fail; either
					// error is wrapped as a GenericException by the catch.
					System.arraycopy(data, start, slicedData, 0, dataCount);
					
					result = slicedData;
				}
				else
					result = data;
				
			}
			catch (Throwable t)
			{
				// Any failure during generation or slicing reaches the caller as a
				// GenericException.
				throw new GenericException(t);
			}
			
			// the total is the size of the whole folder, not of the returned slice
			return new OlrListResult(result, Integer.valueOf(data.length));
		}
	}

	/**
	 * Fills the first {@code count} slots of {@code data} with test subfolders
	 * 
	 * @return returns {@code count}
	 */
	private int generateSubfolders(ApplicationItem[] data, int count)
	{
		// Each call makes new random UUIDs, so a folder's subfolder ids stay stable only through
		// the cache in list.
		for (int i = 0; i < count; ++i)
			data[i] = new Folder(UUID.randomUUID().toString(), "Test folder " + i, Folder.TYPE.FOLDER);
		
		return count;
	}

	/**
	 * Fills data from start to end inclusive with random emails. A non-null defUuid is used as the
	 * id of every generated item, which lets collectExtendedInfo rebuild one email under the id it
	 * was asked about.
	 */
	private void getEmails(ApplicationItem[] data, int start, int end, Random r, DateTime curDate, ThreadLocalRandom tlr, boolean needExtendedInfo, @N String defUuid)
			throws UnsupportedEncodingException
	{
		int nEmail = 0;
		// Address length including the domain, and attachment name length passed to
		// createAttachments.
		int ADD_LEN = 15, FILE_LEN = 105;
		boolean HTML_EML = true;
		
		for (int i = start; i <= end; i++)
		{
			// Generated ids carry the EML_ prefix so collectExtendedInfo can tell emails apart
			// from other items.
			String uuid = defUuid == null ? EML_PREFIX + UUID.randomUUID().toString() : defUuid;
			String from = RandomStringUtils.random(ADD_LEN, 0, 0, true, false, null, tlr);
			
			// rand picks the importance, dateDiff from 0 to 99 sets the age in days, and the other
			// draws set recipient, CC and attachment counts, a size below 10,000,000 and the read
			// and sent flags.
			float rand = r.nextFloat();
			int dateDiff = r.nextInt(100);
			int numTo = r.nextInt(10);
			int numCc = r.nextInt(5);
			int numAtt = r.nextInt(15);
			int size = r.nextInt(10000000);
			boolean isRead = r.nextBoolean();
			boolean isFromSent = r.nextBoolean();
			boolean hasAtt = true;
			// Numbering restarts at 1 on every call, so in an Inbox under ALL the first email sits
			// at slot 5 yet has subject "1. ...".
			String subject = ++nEmail + ". " + RandomSentenceGenerator.giveMeWords(10);
			
			EmailExtendedInfo info = null;
			if (needExtendedInfo)
			{
				// HTML_EML is fixed to true, so the HTML branch is the one taken.
				if (HTML_EML)
					info = new EmailExtendedInfo(
							(hasAtt ? createAttachments(numAtt, FILE_LEN, tlr) : null), 
							InfoType.HTML, 
							email1.getBytes(StandardCharsets.UTF_8), 
							"<html><body><a href='https://google.com'>google.com</a></body></html>".getBytes(StandardCharsets.UTF_8), 
							createAddresses(numCc, ADD_LEN, tlr, "_cc@mx.example"),
							Collections.<EmailAttachment> emptyList());
				else
					info = new EmailExtendedInfo((hasAtt ? createAttachments(numAtt, FILE_LEN, tlr) : null), 
							InfoType.PLAIN, 
							RandomSentenceGenerator.giveMeWords(200).getBytes(StandardCharsets.UTF_8), 
							RandomSentenceGenerator.giveMeWords(200).getBytes(StandardCharsets.UTF_8),
							createAddresses(numCc, ADD_LEN, tlr, "_cc@mx.example"),
							Collections.<EmailAttachment> emptyList());
			}
			
			// Importance is LOW below 0.3, HIGH above 0.6 and NORMAL in between. The date is in
			// epoch seconds, counted back dateDiff days from the current time.
			data[i] = new Email(uuid, isRead, hasAtt, isFromSent, 
						(rand < 0.3 ? ExchangeConstants.IMPORTANCE.LOW : 
							rand > 0.6 ? ExchangeConstants.IMPORTANCE.HIGH : ExchangeConstants.IMPORTANCE.NORMAL), 
						Long.valueOf(curDate.minusDays(dateDiff).getMillis()/1000L), 
						createAddresses(numTo, ADD_LEN, tlr, "@mx.example"), 
						from + "@mx.example", 
						subject, size, null, info);
		}
	}

	/**
	 * Fills data from start to end inclusive with random contacts, using the same inclusive range
	 * and defUuid rules as getEmails.
	 */
	private void getContacts(ApplicationItem[] data, int start, int end, ThreadLocalRandom tlr, boolean needExtendedInfo, @N String defUuid) throws GenericException
	{
		for (int i = start; i <= end; i++)
		{
			String uuid = defUuid == null ? CON_PREFIX + UUID.randomUUID().toString() : defUuid;
			// Both phone numbers are 10 random digits; the email and name parts are random
			// letters.
			String homePhone = RandomStringUtils.random(10, 0, 0, false, true, null, tlr);
			String workPhone = RandomStringUtils.random(10, 0, 0, false, true, null, tlr);
			String email = RandomStringUtils.random(10, 0, 0, true, false, null, tlr);
			String fullName = RandomStringUtils.random(5, 0, 0, true, false, null, tlr);
			
			ContactExtendedInfo info = null;
			if (needExtendedInfo)
			{
				// Only the home phone is random here; the other details are fixed text.
				info = new ContactExtendedInfo("Director", "Acme", "http://www.acme.example/", "123456", homePhone, "California", "Note: this is all random",
						"Photo", Collections.<String> emptyList());
			}
			
			data[i] = new Contact(uuid, "Mr " + fullName, email + "@mx.example", 
							homePhone, workPhone, null, info);
		}
	}

	/**
	 * Fills data from start to end inclusive with random calendar items, using the same inclusive
	 * range and defUuid rules as getEmails.
	 */
	private void getCalendars(ApplicationItem[] data, int start, int end, Random r, DateTime curDate, ThreadLocalRandom tlr, boolean needExtendedInfo, @N String defUuid)
			throws UnsupportedEncodingException
	{
		// With a 100-character limit, each participant address gets 100 - 11 = 89 random letters
		// before "@mx.example".
		int ADD_LEN = 100, FILE_LEN = 100;
		for (int i = start; i <= end; i++)
		{
			String uuid = defUuid == null ? CAL_PREFIX + UUID.randomUUID().toString() : defUuid;
			String fullName = RandomStringUtils.random(5, 0, 0, true, false, null, tlr);
			
			float rand = r.nextFloat();
			int dateDiff = r.nextInt(100);
			int numUsers = r.nextInt(5);
			int numAtt = r.nextInt(10);
			int size = r.nextInt(10000000);
			boolean isFlaggedOrRecurred = r.nextBoolean();
			boolean isReminderSet = r.nextBoolean();
			boolean hasAtt = r.nextBoolean();
			
			CalendarExtendedInfo info = null;
			if (needExtendedInfo)
			{
				// The two times are one day apart: with dateDiff 10 the first is 9 days ago and
				// the second 10 days ago, both in epoch seconds. With dateDiff 0 the first lands
				// one day after the current time.
				info = new CalendarExtendedInfo(Long.valueOf(curDate.minusDays(dateDiff - 1).getMillis() / 1000L), 
					Long.valueOf(curDate.minusDays(dateDiff).getMillis() / 1000L), 
					"Conference room", createAddresses(numUsers, ADD_LEN, tlr, "@mx.example"), (hasAtt ? createAttachments(numAtt, FILE_LEN, tlr)
							: null), InfoType.PLAIN, RandomSentenceGenerator.giveMeWords(20).getBytes(StandardCharsets.UTF_8));
			}
			
			// Importance follows the same 0.3 and 0.6 thresholds as emails, and the item date
			// matches the second time in the extended info.
			data[i] = new Calendar(uuid, "Mr " + fullName, RandomSentenceGenerator.giveMeWords(1), 
					Long.valueOf(curDate.minusDays(dateDiff).getMillis()/1000L), hasAtt, 
					(rand < 0.3 ? ExchangeConstants.IMPORTANCE.LOW : 
						rand > 0.6 ? ExchangeConstants.IMPORTANCE.HIGH : ExchangeConstants.IMPORTANCE.NORMAL), 
					isFlaggedOrRecurred, isReminderSet, 
					size, null, null, null, null, null, null, 0, info);
		}
	}

	/**
	 * Builds numAtt attachments, each named "File_" plus SIZE_INITIAL - 10 letters plus ".txt" and
	 * sized 1 GiB (1,073,741,824 bytes). With 105 that is 95 random letters; a count of 0 gives an
	 * empty array.
	 */
	private EmailAttachment[] createAttachments(int numAtt, int SIZE_INITIAL, ThreadLocalRandom tlr)
	{
		EmailAttachment[] atts = new EmailAttachment[numAtt];
		
		for (int j = 0; j < numAtt; j++)
			atts[j] = new EmailAttachment("ATT_" + UUID.randomUUID().toString(), 
								"File_" + RandomStringUtils.random(SIZE_INITIAL - 10, 
								0, 0, true, false, null, tlr) + ".txt", 1024L * 1024L * 1024L);
		
		return atts;
	}

	private String[] createAddresses(int numTo, int SIZE_INITIAL, ThreadLocalRandom tlr, String com)
	{
		String to[] = new String[numTo];
		
		for (int j = 0; j < numTo; j++)
			to[j] = RandomStringUtils.random(SIZE_INITIAL - com.length(), 0, 0, true, false, null, tlr) + com;
		
		return to;
	}

	/**
	 * The request is not read; each call returns 10 to 19 new random emails and a random hasMore
	 * flag.
	 */
	@Override
	public OlrSearchResult search(OlrSearchRequest searchReq) throws GenericException
	{
		Random r = new Random();
		int numItems = 10 + r.nextInt(10);
		ApplicationItem[] data = new ApplicationItem[numItems];
		DateTime curDate = DatetimeUtils.getCurrentDatetime();
		ThreadLocalRandom tlr = ThreadLocalRandom.current();
		boolean hasMore = r.nextBoolean();
		try
		{
			getEmails(data, 0, numItems - 1, r, curDate, tlr, false, null);
		}
		catch (Throwable t)
		{
			throw new GenericException(t);
		}
		
		return new OlrSearchResult(hasMore, data);
	}

	/**
	 * Builds extended info for one item from its path alone; nothing is looked up in the list
	 * cache, so each call returns newly randomized details.
	 */
	@Override
	public OlrCollectExtendedInfoResult collectExtendedInfo(OlrCollectExtendedInfoRequest req) throws GenericException
	{
		String path = req.getPath();
		if (path == null || path.isEmpty() || (path.length() == 1 && "/".equals(path)))
			throw new GenericException("invalid path");
		else
		{
			final String pathSeparator = "/";
			
			String[] parts = path.split(pathSeparator);
			
			// A path needs at least mailbox and folder segments after the leading separator, e.g.
			// "/A/B" gives 3 parts.
			if (parts.length < 3)
				throw new GenericException("invalid path components");
			
			Random r = new Random();
			DateTime curDate = DatetimeUtils.getCurrentDatetime();
			ThreadLocalRandom tlr = ThreadLocalRandom.current();
			ApplicationItem[] data = new ApplicationItem[1];
			// The last segment is the item id, and its prefix picks the generator. An id with none
			// of the three prefixes leaves info null.
			String uuid = parts[parts.length - 1];
			ApplicationItemExtendedInfo info = null;
			try
			{
				if (uuid.startsWith(CAL_PREFIX))
				{
					// The one-slot range 0 to 0, together with the requested id as defUuid, makes
					// the generated item carry the caller's id.
					getCalendars(data, 0, 0, r, curDate, tlr, true, uuid);
					info = ((Calendar) data[0]).getInfo();
				}
				else if (uuid.startsWith(CON_PREFIX))
				{
					getContacts(data, 0, 0, tlr, true, uuid);
					info = ((Contact) data[0]).getInfo();
				}
				else if (uuid.startsWith(EML_PREFIX))
				{
					getEmails(data, 0, 0, r, curDate, tlr, true, uuid);
					info = ((Email) data[0]).getInfo();
				}
			}
			catch (Throwable t)
			{
				throw new GenericException(t);
			}
			
			// The result holds null when the id prefix was not recognised.
			return new OlrCollectExtendedInfoResult(info);
		}
	}

	/**
	 * Writes the optional comment and then 100 chunks of 1000 "test string" writes, 11,000 bytes
	 * per chunk and 1,100,000 bytes in all. The requested paths do not change what is written.
	 */
	@Override
	public void download(OlrDownloadRequest req) throws GenericException
	{
		req.getPaths();
		OutputStream os = req.getStream();
		
		try
		{
			// The listener is told the download has started before any bytes are written.
			req.getListener().downloadStarted();
			
			if (req.getComment() != null)
				os.write(req.getComment().getBytes(StandardCharsets.UTF_8));
			
			for (int i_big = 0; i_big < 100; i_big++)
			{
				for (int i = 0; i < 1000; i++)
				{
					os.write("test string".getBytes(StandardCharsets.UTF_8));
				}
				
				// Each chunk is flushed before the optional pause, so the reader sees data arrive
				// in steps.
				os.flush();
				
				if (EMULATE_DOWNLOAD_LONG)
					Utils.sleepPeacefully(300L);
			}
			
			// The stream is closed here after the last chunk; if a write fails first, the
			// exception is wrapped and the stream is not closed by this method.
			os.close();
		}
		catch (IOException e)
		{
			throw new GenericException(e);
		}
	}

	/**
	 * There is nothing to release; the cached folder arrays stay with the instance.
	 */
	@Override
	public void close() {}
	
}
