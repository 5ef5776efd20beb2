/*
 * Converts restorable items and their extended info into recovery DTOs. The five-argument create
 * tests the item's runtime type in a fixed order, hands it to one private builder, and may then
 * overwrite the parent path for filesystem objects. createExtendedInfo does the same kind of
 * dispatch for detail records and wraps any failure in ItemRecoveryServiceException. Each builder
 * copies fields into a new DTO and picks a numeric type code from FlrConstants, often by switching
 * on an item kind with a fallback for kinds it does not list. Disks and partitions take their
 * names from the supplied FilesystemObjectNameResolver, and the service keeps no fields, so calls
 * share no state and an input that no branch matches yields null rather than an error.
 */
package com.company.product.services.flr.facade;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.CalendarExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.ContactExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.ContactProperty;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItem;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItemInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;
import com.company.product.api.plugin.features.olr.exchange.model.EmailExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.exchange.model.RecipientInfo;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.api.plugin.features.olr.mssql.model.Record;
import com.company.product.api.plugin.features.olr.mssql.model.RecordExtendedInfo;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.features.olr.o365team.TeamChannelTabItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChatMessageItem;
import com.company.product.api.plugin.features.olr.o365team.TeamItem;
import com.company.product.api.plugin.features.olr.onedrive.Drive;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;
import com.company.product.api.plugin.features.olr.sharepoint.model.SharePointItemExtendedInfo;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDatabase;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.RecoverableItemImplDto;
import com.company.product.api.services.recovery.dto.exchange.CalendarDto;
import com.company.product.api.services.recovery.dto.exchange.CalendarExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.ContactDto;
import com.company.product.api.services.recovery.dto.exchange.ContactExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.ContactPropertyDto;
import com.company.product.api.services.recovery.dto.exchange.DefaultDto;
import com.company.product.api.services.recovery.dto.exchange.DefaultExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.EmailAttachmentDto;
import com.company.product.api.services.recovery.dto.exchange.EmailDto;
import com.company.product.api.services.recovery.dto.exchange.EmailExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.FolderDto;
import com.company.product.api.services.recovery.dto.exchange.RecipientInfoDto;
import com.company.product.api.services.recovery.dto.msad.ItemExtendedInfoDto;
import com.company.product.api.services.recovery.dto.msad.MsAdItemDto;
import com.company.product.api.services.recovery.dto.msad.PropertyDto;
import com.company.product.api.services.recovery.dto.mssql.DatabaseDto;
import com.company.product.api.services.recovery.dto.mssql.RecordDto;
import com.company.product.api.services.recovery.dto.mssql.RecordExtendedInfoDto;
import com.company.product.api.services.recovery.dto.mssql.TableDto;
import com.company.product.api.services.recovery.dto.o365group.BaseDto;
import com.company.product.api.services.recovery.dto.o365team.ChannelTabDto;
import com.company.product.api.services.recovery.dto.o365team.ChatMessageDto;
import com.company.product.api.services.recovery.dto.o365team.TeamDto;
import com.company.product.api.services.recovery.dto.onedrive.DriveDto;
import com.company.product.api.services.recovery.dto.sharepoint.SharePointExtendedInfoDto;
import com.company.product.api.services.recovery.dto.sharepoint.SharePointItemDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.ExchangeRecoveryIntegration;
import com.company.product.utils.EncodingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class ItemDtoFactory {

	/**
	 * Builds the DTO for any supported item. The resolver is read only for disks and partitions,
	 * and dbName only for tables. includePartitionsIntoDisk only affects disk builders.
	 * addFullPath only affects FlrFsObject and VirtualMountFsObject inputs. Returns null when no
	 * branch matches.
	 */
	public RecoverableItemDto create(RestorableItem object, FilesystemObjectNameResolver resolver, boolean includePartitionsIntoDisk, boolean addFullPath, String dbName) {
		// The chain stops at the first test that passes, so branch order decides which builder
		// handles an object that matches several types. Keep narrower types above broader ones
		// such as BaseItem or DefaultItem.
		RecoverableItemDto result = null;
		// Folders are cast to FlrFile here, so an FlrFolder must also be an FlrFile, or this cast
		// throws ClassCastException. createFile then tells the two apart again.
		if ((object instanceof FlrFolder) || (object instanceof FlrFile)) {
			result = createFile((FlrFile) object);
		} else if (object instanceof FlrPartition) {
			result = createPartition((FlrPartition) object, resolver);
		} else if (object instanceof FlrDisk) {
			result = createHardDrive((FlrDisk) object, includePartitionsIntoDisk, resolver);
		} else if (object instanceof Email) {
			result = createExchangeEmail((Email) object);
		} else if (object instanceof Folder) {
			result = createExchangeFolder((Folder) object);
		} else if (object instanceof Calendar) {
			result = createExchangeCalendar((Calendar) object);
		} else if (object instanceof Contact) {
			result = createExchangeContact((Contact) object);
		} else if (object instanceof DefaultItem) {
			result = createExchangeDefault((DefaultItem) object);
		} else if (object instanceof BaseItem) {
			result = createGroup((BaseItem) object);
		} else if (object instanceof TeamItem) {
			result = createTeam((TeamItem) object);
		} else if (object instanceof TeamChannelTabItem) {
			result = createChannelTab((TeamChannelTabItem) object);
		} else if (object instanceof TeamChatMessageItem) {
			result = createChatMessage((TeamChatMessageItem) object);
		}  else if (object instanceof Drive) {
			result = createDrive((Drive) object);
		} else if (object instanceof DriveItem) {
			result = createDriveItem((DriveItem) object);
		} else if (object instanceof SharePointItem) {
			result = createSharePointItemDto((SharePointItem) object);
		} else if (object instanceof MsAdItem) {
			result = createMsAdItemDto((MsAdItem) object);
		} else if (object instanceof com.company.product.api.plugin.features.olr.mssql.model.Folder) {
			result = createMsSqlFolder((com.company.product.api.plugin.features.olr.mssql.model.Folder) object);
		} else if (object instanceof Table) {
			// dbName is consulted only on this path; createMsSqlTable turns a null into an empty
			// string.
			result = createMsSqlTable((Table) object, dbName);
		} else if (object instanceof Record) {
			result = createMsSqlRecord((Record) object);
		} else if (object instanceof VirtualMountFile) {
			result = createFile((VirtualMountFile) object);
		} else if (object instanceof VirtualMountDatabase) {
			result = createMsSqlDatabase((VirtualMountDatabase) object);
		} else if (object instanceof VirtualMountDisk) {
			result = createHardDrive((VirtualMountDisk) object, includePartitionsIntoDisk, resolver);
		} else if (object instanceof VirtualMountPartition) {
			result = createPartition((VirtualMountPartition) object, resolver);
		}

		// This runs after the builder, so it replaces any parent path the builder set. The null
		// check covers unmatched inputs, and with addFullPath false these objects keep whatever
		// path the builder gave them, which for createFile is none.
		if ((result != null) && (object instanceof FlrFsObject) && addFullPath) {
			result.setParentPath(((FlrFsObject) object).getPath());
		}

		// The same override for virtual-mount objects; a single object can take both overrides
		// only if it implements both interfaces, in which case this one is applied last.
		if ((result != null) && (object instanceof VirtualMountFsObject) && addFullPath) {
			result.setParentPath(((VirtualMountFsObject) object).getPath());
		}

		return result;
	}

	/**
	 * Maps a BaseItem to a BaseDto whose type code depends on the item kind. For ONE_NOTE items
	 * the code comes from the flag bits, and all other kinds not listed fall back to TYPE_GROUP.
	 */
	private RecoverableItemDto createGroup(BaseItem item) {
		float type;

		switch (item.getType()) {
			case FOLDER:
				type = FlrConstants.TYPE_GROUP_FOLDER;
				break;
			case TASK:
				type = FlrConstants.TYPE_GROUP_TASK;
				break;
			case ONE_NOTE:
				// the OneNote kind (notebook, section, pages) is carried in the flag bits
				if ((item.getFlags() & 0x1000) != 0) {
					type = FlrConstants.TYPE_ONE_NOTE_NOTEBOOK;
				}
				else if ((item.getFlags() & 0x2000) != 0) {
					type = FlrConstants.TYPE_ONE_NOTE_SECTION;
				}
				else if ((item.getFlags() & 0x4000) != 0) {
					type = FlrConstants.TYPE_ONE_NOTE_PAGE;
				}
				else {
					// create does not catch this, so a OneNote item with none of the three bits
					// set makes the whole create call fail instead of returning null.
					throw new UnsupportedOperationException(String.format("OneNote type is not supported %s", item.getFlags()));
				}
				break;
			default:
				type = FlrConstants.TYPE_GROUP;
		}

		return new BaseDto()
				.setUuid(item.getIdentifier())
				.setFlags(item.getFlags())
				.setName(item.getName())
				.setType(type);
	}

	/**
	 * Only CHANNEL and FOLDER get their own codes; every other team kind is reported as TYPE_TEAM.
	 */
	private RecoverableItemDto createTeam(TeamItem item) {
		float type;

		switch (item.getType()) {
		case CHANNEL:
			type = FlrConstants.TYPE_TEAM_CHANNEL;
			break;
		case FOLDER:
			type = FlrConstants.TYPE_TEAM_CHANNEL_FOLDER;
			break;	
		default:
			type = FlrConstants.TYPE_TEAM;
		}

		return new TeamDto()
				.setUuid(item.getIdentifier())
				.setName(item.getName())
				.setType(type);
	}

	/**
	 * Copies the tab type and URL alongside the identifier and name; the type code is fixed.
	 */
	private RecoverableItemDto createChannelTab(TeamChannelTabItem item) {
		return new ChannelTabDto().setTabType(item.getTabType()).setUrl(item.getUrl()).setUuid(item.getIdentifier()).setName(item.getName()).setType(FlrConstants.TYPE_TEAM_CHANNEL_TAB);
	}

	/**
	 * The created and modified values are passed through without conversion, unlike createFile,
	 * which scales seconds.
	 */
	private RecoverableItemDto createChatMessage(TeamChatMessageItem item) {
		return new ChatMessageDto().setAuthor(item.getAuthor()).setCreated(item.getCreated()).setUuid(item.getIdentifier()).setName(item.getName()).setModified(item.getModified()).setType(FlrConstants.TYPE_TEAM_CHANNEL_MESSAGE);
	}

	/**
	 * Drives carry only identifier, name and a fixed type code; size is not copied here.
	 */
	private RecoverableItemDto createDrive(Drive item) {
		return new DriveDto().setUuid(item.getIdentifier()).setName(item.getName()).setType(FlrConstants.TYPE_ONE_DRIVE_DRIVE);
	}

	/**
	 * Narrow variant that handles only VirtualMountDisk and returns null for anything else. It
	 * uses the two-argument disk builder, so the result has no children and no empty-disk flag.
	 */
	public RecoverableItemDto create(RestorableItem object, FilesystemObjectNameResolver resolver) {
		RecoverableItemDto result = null;

		if (object instanceof VirtualMountDisk) {
			result = createHardDrive((VirtualMountDisk) object, resolver);
		}

		return result;
	}

	/**
	 * The type code is 15 plus the enum ordinal of the item's type. For example, ordinal 0 gives
	 * 15.0 and ordinal 3 gives 18.0, so reordering or inserting enum constants changes the codes
	 * sent to clients.
	 */
	private RecoverableItemDto createMsAdItemDto(MsAdItem item) {
		return new MsAdItemDto(item.getName(), item.getDescription(), item.getTypeText())
				.setUuid(item.getIdentifier())
				.setType(15.0F + item.getType().ordinal());
	}

	/**
	 * Dispatches on the runtime type of the extended info and returns null for an unlisted or null
	 * input. Each helper casts its argument back to the type tested here.
	 */
	public OlrExtendedInfoDto createExtendedInfo(ApplicationItemExtendedInfo extendedInfo) throws ItemRecoveryServiceException {
		try {
			OlrExtendedInfoDto dto = null;
			if (extendedInfo instanceof CalendarExtendedInfo) {
				dto = createExchangeCalendarInfo(extendedInfo);
			} else if (extendedInfo instanceof ContactExtendedInfo) {
				dto = createExchangeContactInfo(extendedInfo);
			} else if (extendedInfo instanceof EmailExtendedInfo) {
				dto = createExchangeEmailInfo(extendedInfo);
			} else if (extendedInfo instanceof DefaultItemInfo) {
				dto = createExchangeDefaultInfo(extendedInfo);
			} else if (extendedInfo instanceof ItemExtendedInfo) {
				dto = createMsAdInfo(extendedInfo);
			} else if (extendedInfo instanceof RecordExtendedInfo) {
				dto = createMsSqlInfo(extendedInfo);
			} else if (extendedInfo instanceof SharePointItemExtendedInfo) {
				dto = createSharePointInfo(extendedInfo);
			}

			return dto;
		} catch (Throwable t) {
			throw new ItemRecoveryServiceException(t);
		}
	}

	/**
	 * Builds the detail view of a mail message. It decodes the body bytes as UTF-8 text, may
	 * re-decode HTML bodies, and maps the body format onto the DTO's enum.
	 */
	private EmailExtendedInfoDto createExchangeEmailInfo(ApplicationItemExtendedInfo extendedInfo) {
		EmailExtendedInfo info = (EmailExtendedInfo) extendedInfo;
		// Attachments become null when there are none, while recipients become an empty array for
		// a null list, so the DTO's two arrays follow different empty rules.
		EmailAttachmentDto[] attachmentDtos = createAttachmentDtos(info.getAttachments());
		RecipientInfoDto[] recipientDtos = createRecipientDtos(info.getRecipients());

		EmailExtendedInfoDto.TYPE type;
		switch (info.getType()) {
			// PLAIN and TEXT both map to PLAIN; any format not listed becomes OTHER.
			case PLAIN:
			case TEXT:
				type = EmailExtendedInfoDto.TYPE.PLAIN;
				break;
			case RTF:
				type = EmailExtendedInfoDto.TYPE.RTF;
				break;
			case HTML:
				type = EmailExtendedInfoDto.TYPE.HTML;
				break;
			default:
				type = EmailExtendedInfoDto.TYPE.OTHER;
		}

		// Both body and alternative body bytes are read as UTF-8, and a null byte array stays null
		// rather than becoming an empty string.
		String body = info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8);
		
		// Only an HTML body is checked, and the match is literal and case-sensitive, including the
		// closing quote. A body containing charset=koi8-r" is passed to EncodingUtils.decodeKoi8r,
		// and the alternative body is never re-decoded.
		if (type == EmailExtendedInfoDto.TYPE.HTML && body != null && body.contains("charset=koi8-r\"")) {
			body = EncodingUtils.decodeKoi8r(body);
		}

		return new EmailExtendedInfoDto(
				info.getName(),
				attachmentDtos,
				type,
				body,
				info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8),
				info.getCc(),
				recipientDtos
		);
	}

	/**
	 * Like the email detail builder but with notes and without recipients, name or charset
	 * handling.
	 */
	private DefaultExtendedInfoDto createExchangeDefaultInfo(ApplicationItemExtendedInfo extendedInfo) {
		DefaultItemInfo info = (DefaultItemInfo) extendedInfo;
		EmailAttachmentDto[] attachmentDtos = createAttachmentDtos(info.getAttachments());

		DefaultExtendedInfoDto.TYPE type;
		// Only PLAIN, RTF and HTML map directly; every other value becomes OTHER, with no extra
		// case for TEXT as the email mapping has.
		switch (info.getType()) {
			case PLAIN:
				type = DefaultExtendedInfoDto.TYPE.PLAIN;
				break;
			case RTF:
				type = DefaultExtendedInfoDto.TYPE.RTF;
				break;
			case HTML:
				type = DefaultExtendedInfoDto.TYPE.HTML;
				break;
			default:
				type = DefaultExtendedInfoDto.TYPE.OTHER;
		}

		return new DefaultExtendedInfoDto(
				attachmentDtos,
				type,
				info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8),
				info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8),
				info.getNotes()
		);
	}

	/**
	 * Passes eight fields to the constructor and sets the rest by chained setters. The phone,
	 * web-site and address lists go through createContactPropertyDtos, so each is an array even
	 * when the source list is null.
	 */
	private ContactExtendedInfoDto createExchangeContactInfo(ApplicationItemExtendedInfo extendedInfo) {
		ContactExtendedInfo info = (ContactExtendedInfo) extendedInfo;
		return new ContactExtendedInfoDto(
				info.getPosition(),
				info.getCompany(),
				info.getWebsite(),
				info.getIm(),
				info.getHomePhone(),
				info.getBusinessAddress(),
				info.getNotes(),
				info.getPhoto()
		)
				.setName(info.getName())
				.setPhones(createContactPropertyDtos(info.getPhones()))
				.setWebSites(createContactPropertyDtos(info.getWebSites()))
				.setAddresses(createContactPropertyDtos(info.getAddresses()))
				.setSignificantOther(info.getSignificantOther())
				.setYomiCompany(info.getYomiCompany())
				.setYomiName(info.getYomiName())
				.setNickname(info.getNickname())
				.setOther(info.getOther())
				.setBirthday(info.getBirthday())
				.setAnniversary(info.getAnniversary())
				.setFirstName(info.getFirstName())
				.setLastName(info.getLastName())
				.setMiddleName(info.getMiddleName())
				.setSuffix(info.getSuffix())
				.setTitle(info.getTitle())
				.setManager(info.getManager())
				.setAssistant(info.getAssistant());
	}

	/**
	 * Returns an empty array, never null, for a null list. The elements keep their order, and each
	 * becomes a type/value pair.
	 */
	private ContactPropertyDto[] createContactPropertyDtos(List<ContactProperty> properties) {
		if (Objects.isNull(properties)) {
			properties = Collections.emptyList();
		}

		return properties.stream()
				.map(r -> new ContactPropertyDto(r.getType(), r.getValue()))
				.toArray(ContactPropertyDto[]::new);
	}


	/**
	 * Builds calendar detail with the same UTF-8 body decoding and format mapping as the default
	 * item, plus start, end, location, attendees, reminder and recipients.
	 */
	private CalendarExtendedInfoDto createExchangeCalendarInfo(ApplicationItemExtendedInfo extendedInfo) {
		CalendarExtendedInfo info = (CalendarExtendedInfo) extendedInfo;
		EmailAttachmentDto[] attachmentDtos = createAttachmentDtos(info.getAttachments());
		RecipientInfoDto[] recipientDtos = createRecipientDtos(info.getRecipients());

		CalendarExtendedInfoDto.TYPE type;
		switch (info.getType()) {
			case PLAIN:
				type = CalendarExtendedInfoDto.TYPE.PLAIN;
				break;
			case RTF:
				type = CalendarExtendedInfoDto.TYPE.RTF;
				break;
			case HTML:
				type = CalendarExtendedInfoDto.TYPE.HTML;
				break;
			default:
				type = CalendarExtendedInfoDto.TYPE.OTHER;
		}

		// Categories stay null when the source list is null, whereas recipients become an empty
		// array and attachments become null when empty.
		return new CalendarExtendedInfoDto(
				info.getStart(),
				info.getEnd(),
				info.getLocation(),
				info.getAttendees(),
				attachmentDtos,
				type,
				info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8),
				info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8),
				recipientDtos,
				info.getCategories() == null ? null : info.getCategories().toArray(new String[0]),
				info.getRemindMe(),
				info.getCalendar()
		);
	}

	/**
	 * Maps each recipient to name, address and type in list order; a null list yields an empty
	 * array.
	 */
	private RecipientInfoDto[] createRecipientDtos(List<RecipientInfo> recipients) {
		if (Objects.isNull(recipients)) {
			recipients = Collections.emptyList();
		}

		return recipients.stream()
				.map(r -> new RecipientInfoDto(r.getName(), r.getAddress(), r.getType()))
				.toArray(RecipientInfoDto[]::new);
	}

	/**
	 * Converts each directory property to a name/value DTO, keeping list order.
	 */
	private ItemExtendedInfoDto createMsAdInfo(ApplicationItemExtendedInfo extendedInfo) {
		ItemExtendedInfo info = (ItemExtendedInfo) extendedInfo;

		List<Property> properties = info.getProperties();

		// Expects a non-null property list: a null one throws here, and createExtendedInfo reports
		// it as ItemRecoveryServiceException.
		List<PropertyDto> dtoList = properties.stream()
				.map(v -> new PropertyDto(v.getName(), v.getValue()))
				.collect(Collectors.toList());

		return new ItemExtendedInfoDto(dtoList);
	}

	/**
	 * Column names and values are handed over unchanged, so their lengths and pairing are whatever
	 * the source record holds.
	 */
	private RecordExtendedInfoDto createMsSqlInfo(ApplicationItemExtendedInfo extendedInfo) {
		RecordExtendedInfo info = (RecordExtendedInfo) extendedInfo;
		return new RecordExtendedInfoDto(info.getColumnNames(), info.getValues());
	}

	private SharePointExtendedInfoDto createSharePointInfo(ApplicationItemExtendedInfo extendedInfo) {
		SharePointItemExtendedInfo sharePointItemExtendedInfo = (SharePointItemExtendedInfo) extendedInfo;

		// The item kind is sent as its enum constant name; a null type throws, and the caller
		// wraps the exception.
		return new SharePointExtendedInfoDto(
				sharePointItemExtendedInfo.getId(),
				sharePointItemExtendedInfo.getName(),
				sharePointItemExtendedInfo.getPath(),
				sharePointItemExtendedInfo.getSize(),
				sharePointItemExtendedInfo.getFields(),
				sharePointItemExtendedInfo.getType().name(),
				sharePointItemExtendedInfo.isAttachments()
		);
	}

	/**
	 * Copies seven attachment fields into DTOs at the same positions as the source array.
	 */
	private EmailAttachmentDto[] createAttachmentDtos(EmailAttachment[] attachments) {
		EmailAttachmentDto[] attachmentDtos = null;
		// Both a null and a zero-length input return null rather than an empty array, so consumers
		// must handle null.
		if ((attachments != null) && (attachments.length > 0)) {
			attachmentDtos = new EmailAttachmentDto[attachments.length];
			for (int i = 0; i < attachments.length; i++) {
				attachmentDtos[i] = new EmailAttachmentDto(attachments[i].getUuid(), attachments[i].getName(), attachments[i].getSize(),
						attachments[i].isInline(), attachments[i].getContentId(), attachments[i].getContentType(), attachments[i].getContent());
			}
		}
		return attachmentDtos;
	}

	/**
	 * A contact carries its parent folder path and a disabled-selection flag, so its path is set
	 * here rather than by create's addFullPath step.
	 */
	private RecoverableItemDto createExchangeContact(Contact object) {
		return new ContactDto(object.getEmailAddress(), object.getBusinessPhone(), object.getCellPhone())
				.setName(object.getName())
				.setUuid(object.getIdentifier())
				.setType(FlrConstants.TYPE_EXCHANGE_CONTACT)
				.setParentPath(object.getParentFolderPath())
                .setDisabledSelection(object.isDisabledSelection());
	}

	private RecoverableItemDto createExchangeDefault(DefaultItem object) {
		// Importance is converted directly from the item's own value by
		// DtoHelperService.convertTo, without the LOW/HIGH/NORMAL switch used for calendars and
		// mail.
		return new DefaultDto(
				object.getSubject(),
				object.isAttachments(),
				object.isOutgoing(),
				DtoHelperService.convertTo(DefaultDto.IMPORTANCE.class, object.getImportance()),
				object.getTimestamp()
		)
				.setSize(object.getSize())
				.setUuid(object.getIdentifier())
				.setType(FlrConstants.TYPE_EXCHANGE_ITEM_DEFAULT)
				.setParentPath(object.getParentFolderPath());
	}

	/**
	 * Importance is first narrowed to LOW, HIGH or NORMAL, with anything else treated as NORMAL,
	 * and then converted to the DTO enum. The subject becomes the DTO name.
	 */
	private RecoverableItemDto createExchangeCalendar(Calendar object) {
		ExchangeRecoveryIntegration.IMPORTANCE importance;
		switch (object.getImportance()) {
			case LOW:
				importance = ExchangeRecoveryIntegration.IMPORTANCE.LOW;
				break;
			case HIGH:
				importance = ExchangeRecoveryIntegration.IMPORTANCE.HIGH;
				break;
			default:
				importance = ExchangeRecoveryIntegration.IMPORTANCE.NORMAL;
		}

		return new CalendarDto(
				object.getOrganizer(),
				object.getTimestamp(),
				object.isAttachments(),
				DtoHelperService.convertTo(CalendarDto.IMPORTANCE.class, importance),
				object.isFlagged(),
				object.isReminder(),
				object.getStart(),
				object.getEnd(),
				object.getLocation(),
				object.getAttendees(),
				object.getCategories()
		)
				.setName(object.getSubject())
				.setUuid(object.getIdentifier())
				.setType(FlrConstants.TYPE_EXCHANGE_CALENDAR)
				.setSize(object.getSize())
				.setFlags(object.getFlags())
				.setParentPath(object.getParentFolderPath());
	}

	/**
	 * Uses the same importance narrowing as the calendar builder. The subject becomes the name,
	 * and the parent folder path is set here.
	 */
	private RecoverableItemDto createExchangeEmail(Email object) {
		ExchangeRecoveryIntegration.IMPORTANCE importance;
		switch (object.getImportance()) {
			case LOW:
				importance = ExchangeRecoveryIntegration.IMPORTANCE.LOW;
				break;
			case HIGH:
				importance = ExchangeRecoveryIntegration.IMPORTANCE.HIGH;
				break;
			default:
				importance = ExchangeRecoveryIntegration.IMPORTANCE.NORMAL;
		}

		return new EmailDto(
				object.isRead(),
				object.isAttachments(),
				object.isOutgoing(),
				DtoHelperService.convertTo(EmailDto.IMPORTANCE.class, importance),
				object.getTimestamp(),
				object.getTo(),
				object.getFrom()
		)
				.setName(object.getSubject())
				.setUuid(object.getIdentifier())
				.setType(FlrConstants.TYPE_EXCHANGE_EMAIL)
				.setSize(object.getSize())
				.setParentPath(object.getParentFolderPath());
	}

	/**
	 * Maps the folder kind to a type code. Kinds not listed, such as a plain mailbox, fall back to
	 * TYPE_EXCHANGE_MAILBOX.
	 */
	private RecoverableItemDto createExchangeFolder(Folder object) {
		float type;

		switch (object.getType()) {
			case USER_MAILBOX:
				type = FlrConstants.TYPE_EXCHANGE_USER_MAILBOX;
				break;
			case OTHER_MAILBOX:
				type = FlrConstants.TYPE_EXCHANGE_OTHER_MAILBOX;
				break;
			case FOLDER:
				type = FlrConstants.TYPE_EXCHANGE_FOLDER;
				break;
			case DATABASE:
				type = FlrConstants.TYPE_EXCHANGE_DATABASE;
				break;
			default:
				type = FlrConstants.TYPE_EXCHANGE_MAILBOX;
		}

		return new FolderDto()
				.setWellKnownName(object.getWellKnownName())
				.setName(object.getName())
				.setFlags(object.getFlags())
				.setUuid(object.getIdentifier())
				.setType(type);
	}

	/**
	 * Describes a file-level-restore disk and can include its partitions as child DTOs.
	 */
	private RecoverableItemDto createHardDrive(FlrDisk object, boolean includePartitionsIntoDisk, FilesystemObjectNameResolver resolver) {
		RecoverableItemImplDto result;

		result = new RecoverableItemImplDto();

		// The resolved name is used as both name and uuid, so the DTO identifies the disk by that
		// name, not by the raw disk uuid.
		String name = resolver.diskToName(object.getUuid());

		result
				.setName(name)
				.setUuid(name)
				.setType(FlrConstants.TYPE_DISK)
				.setSize(object.getSize());

		// Flags 1.0 marks a disk with a null or zero-length partition array. Disks with partitions
		// leave flags at the DTO's default.
		if ((object.getPartitions() == null) || (object.getPartitions().length <= 0)) {
			result.setFlags(1.0F);
		}

		// Children are added only on request. For example, a disk with two partitions and the
		// option on gets two partition DTOs in array order; a null array gives an empty list, and
		// a zero-length array gives an empty ArrayList.
		if (includePartitionsIntoDisk) {
			FlrPartition[] partitions = object.getPartitions();
			List<RecoverableItemDto> children;
			if (partitions != null) {
				children = new ArrayList<>(partitions.length);
				for (FlrPartition partition : partitions) {
					children.add(createPartition(partition, resolver));
				}
			} else {
				// Collections.emptyList is immutable, so nothing can be added to this disk's
				// children later.
				children = Collections.emptyList();
			}

			result.setChildren(children);
		}

		return result;
	}

	/**
	 * Same steps as the file-level-restore disk builder, applied to virtual-mount disks and
	 * partitions.
	 */
	private RecoverableItemDto createHardDrive(VirtualMountDisk object, boolean includePartitionsIntoDisk, FilesystemObjectNameResolver resolver) {
		RecoverableItemImplDto result;

		result = new RecoverableItemImplDto();

		String name = resolver.diskToName(object.getUuid());

		result
				.setName(name)
				.setUuid(name)
				.setType(FlrConstants.TYPE_DISK)
				.setSize(object.getSize());

		if ((object.getPartitions() == null) || (object.getPartitions().length <= 0)) {
			result.setFlags(1.0F);
		}

		if (includePartitionsIntoDisk) {
			VirtualMountPartition[] partitions = object.getPartitions();
			List<RecoverableItemDto> children;
			if (partitions != null) {
				children = new ArrayList<>(partitions.length);
				for (VirtualMountPartition partition : partitions) {
					children.add(createPartition(partition, resolver));
				}
			} else {
				children = Collections.emptyList();
			}

			result.setChildren(children);
		}

		return result;
	}

	/**
	 * Unlike the three-argument builder, this one keeps the raw uuid as the identifier and uses
	 * the resolved name only for display. It sets no flags and no children.
	 */
	private RecoverableItemDto createHardDrive(VirtualMountDisk object, FilesystemObjectNameResolver resolver) {
		RecoverableItemImplDto result = new RecoverableItemImplDto();

		String uuid = object.getUuid();
		String name = resolver.diskToName(uuid);

		result
				.setName(name)
				.setUuid(uuid)
				.setType(FlrConstants.TYPE_DISK)
				.setSize(object.getSize());

		return result;
	}

	/**
	 * The resolved name serves as both name and uuid. The partition's own type goes into pType,
	 * while type is always TYPE_PART.
	 */
	private RecoverableItemDto createPartition(FlrPartition object, FilesystemObjectNameResolver resolver) {
		String name = resolver.partitionToName(object.getUuid());

		// Flags are 0.0 for a supported partition and FlrConstants.NOT_SUPPORTED otherwise.
		return new RecoverableItemImplDto()
				.setName(name)
				.setUuid(name)
				.setType(FlrConstants.TYPE_PART)
				.setpType(object.getType())
				.setSize(object.getSize())
				.setFlags(object.isSupported() ? 0.0F : FlrConstants.NOT_SUPPORTED);
	}

	/**
	 * When the resolver returns null, the display name falls back to the partition's own name, but
	 * the uuid is still the resolver's result and so is null in that case.
	 */
	private RecoverableItemDto createPartition(VirtualMountPartition object, FilesystemObjectNameResolver resolver) {
		String name = resolver.partitionToName(object.getUuid());

		return new RecoverableItemImplDto()
				.setName(name != null ? name : object.getName())
				.setUuid(name)
				.setType(FlrConstants.TYPE_PART)
				.setpType(object.getType())
				.setSize(object.getSize())
				.setFlags(object.isSupported() ? 0.0F : FlrConstants.NOT_SUPPORTED);
	}

	/**
	 * The modified time is read as seconds and multiplied by 1000L into epoch milliseconds, in
	 * long arithmetic; for example, 1,600,000,000 becomes 1,600,000,000,000. A null time stays
	 * null.
	 */
	private RecoverableItemDto createFile(FlrFile object) {
		return new RecoverableItemImplDto()
				.setName(object.getName())
				.setUuid(object.getIdentifier())
				.setModified(object.getModified() != null ? new DateTime(object.getModified() * 1000L) : null)
				.setSize(object.getSize())
				.setType((object instanceof FlrFolder) ? FlrConstants.TYPE_FOLDER : FlrConstants.TYPE_FILE);
	}

	/**
	 * Mirrors the FlrFile builder, with seconds turned into milliseconds and folders told apart by
	 * instanceof.
	 */
	private RecoverableItemDto createFile(VirtualMountFile object) {
		return new RecoverableItemImplDto()
				.setName(object.getName())
				.setUuid(object.getIdentifier())
				.setModified(object.getModified() != null ? new DateTime(object.getModified() * 1000L) : null)
				.setSize(object.getSize())
				.setType((object instanceof VirtualMountFolder) ? FlrConstants.TYPE_FOLDER : FlrConstants.TYPE_FILE);
	}

	/**
	 * The modified value and path are copied as they are, with no seconds conversion. Only
	 * TYPE.FILE gets the file code; every other kind is reported as a folder.
	 */
	private RecoverableItemDto createDriveItem(DriveItem object) {
		return new RecoverableItemImplDto()
				.setName(object.getName())
				.setUuid(object.getIdentifier())
				.setModified(object.getModified())
				.setParentPath(object.getPath())
				.setSize(object.getSize())
				.setType((
						object.getType() == DriveItem.TYPE.FILE) ?
						FlrConstants.TYPE_ONE_DRIVE_FILE : FlrConstants.TYPE_ONE_DRIVE_FOLDER);
	}

	/**
	 * Chooses the type code from the item kind. Kinds not listed keep the initial TYPE_FILE.
	 */
	private SharePointItemDto createSharePointItemDto(SharePointItem object) {
		float type = FlrConstants.TYPE_FILE;
		boolean isAttachments = false;

		switch (object.getType()) {
			case SITE:
				type = FlrConstants.TYPE_SHARE_POINT_SITE;
				break;
			case GROUP_SITE:
				type = FlrConstants.TYPE_SHARE_POINT_GROUP_SITE;
				break;
			case PERSONAL_SITE:
				type = FlrConstants.TYPE_SHARE_POINT_PERSONAL_SITE;
				break;
			case SUBSITE:
				type = FlrConstants.TYPE_SHARE_POINT_SUBSITE;
				break;
			case DOCUMENT_LIBRARY:
				type = FlrConstants.TYPE_SHARE_POINT_DOCUMENT_LIBRARY;
				break;
			case LIST:
				type = FlrConstants.TYPE_SHARE_POINT_LIST;
				break;
			case LIST_ITEM:
				type = FlrConstants.TYPE_SHARE_POINT_LIST_ITEM;
				// The attachments flag is read only for list items; every other kind sends false
				// whatever the item reports.
				isAttachments = object.isAttachments();
				break;
			default:
		}

		return (SharePointItemDto) new SharePointItemDto(object.getFields(), isAttachments)
				.setName(object.getName())
				.setUuid(object.getIdentifier())
				.setSize(object.getSize())
				.setType(type);
	}

	/**
	 * Databases, like the other SQL builders here, always report size 0.
	 */
	private RecoverableItemDto createMsSqlDatabase(VirtualMountDatabase file) {
		return new DatabaseDto()
				.setName(file.getName())
				.setUuid(file.getIdentifier())
				.setType(FlrConstants.TYPE_MS_SQL_DATABASE)
				.setSize(0);
	}

	/**
	 * The folder's uuid is used as the DTO identifier.
	 */
	private RecoverableItemDto createMsSqlFolder(com.company.product.api.plugin.features.olr.mssql.model.Folder folder) {
		return new com.company.product.api.services.recovery.dto.mssql.FolderDto()
				.setName(folder.getName())
				.setUuid(folder.getUuid())
				.setType(FlrConstants.TYPE_MS_SQL_FOLDER)
				.setSize(0);
	}

	/**
	 * A null database name is sent as an empty string, so the DTO never carries null here.
	 */
	private RecoverableItemDto createMsSqlTable(Table table, String dbName) {
		return new TableDto()
				.setDbName(dbName == null ? "" : dbName)
				.setName(table.getName())
				.setUuid(table.getUuid())
				.setType(FlrConstants.TYPE_MS_SQL_TABLE)
				.setSize(0);
	}

	private RecoverableItemDto createMsSqlRecord(Record object) {
		// The first column value becomes the display name; a null or empty values array gives "".
		// For example, values ["42", "Smith"] give the name "42", while the full array, even null,
		// still goes to RecordDto.
		String firstValue = (object.getValues() != null && object.getValues().length > 0) ? object.getValues()[0]	: "";
		return new RecordDto(object.getValues())
				.setUuid(object.getUuid())
				.setName(firstValue)
				.setType(FlrConstants.TYPE_MS_SQL_RECORD)
				.setSize(0);
	}
}
