/*
 * Exposes support-bundle and logging-settings operations through a remoting API. Each public
 * method requires a Spring Security permission and is open to the master tenant. Calls turn client
 * DTOs into service requests and pass them to SupportService, SupportBundleService or
 * SettingsService, then map entities back to DTOs with toDto. Id-based operations validate the id
 * and load the entity through getBundle first. Most failures come back as
 * SupportManagementException. Download operations set the response file name on the current call
 * metadata after obtaining the file.
 */
package com.company.product.services.support.facade;

import com.company.product.api.services.support.SupportManagement;
import com.company.product.api.services.support.SupportManagementException;
import com.company.product.api.services.support.dto.CreateSupportBundleCommand;
import com.company.product.api.services.support.dto.LoggingSettingsDto;
import com.company.product.api.services.support.dto.SupportBundleDto;
import com.company.product.api.services.support.dto.SupportBundleErrorDto;
import com.company.product.api.services.support.dto.SupportStateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportService;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleResponse;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ThreadUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(SupportManagement.class)
public class SupportFacade implements SupportManagement {

	@Autowired
	private SupportService supportService;
	/**
	 * Resolves entities by class and id; getBundle is its only user.
	 */
	@Autowired
	private GenericResolver gr;
	@Autowired
	private SupportBundleService supportBundleService;
	/**
	 * Holds the five support-bundle settings as flat string values, written by setLoggingSettings
	 * and read by toDtoLoggingSettings.
	 */
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	
	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_SUPPORT_BUNDLE")
	public SupportStateDto getStateSnapshot() throws SupportManagementException
	{
		try
		{
			// The service returns bundles sorted by id, and the loop keeps that order in the
			// snapshot.
			List<SupportBundle> allSortedById = supportBundleService.getAllSortedById();
			List<SupportBundleDto> dtoList = new ArrayList<SupportBundleDto>(allSortedById.size());
			for(SupportBundle sb : allSortedById)
			{
				dtoList.add(toDto(sb));
			}

			return new SupportStateDto(dtoList);
		}
		catch(Throwable t)
		{
			// Any failure, including an Error, reaches the client as SupportManagementException.
			throw new SupportManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_SUPPORT_BUNDLE")
	public SupportBundleDto getLastSupportBundle() throws SupportManagementException
	{
		try
		{
			SupportBundle lastSb = supportBundleService.getLastSupportBundle();
			// Returns null when no bundle exists yet, rather than an error.
			return lastSb != null ? toDto(lastSb) : null;
		}
		catch(Throwable t)
		{
			throw new SupportManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SUPPORT_BUNDLE")
	public File createBundle(CreateSupportBundleCommand command, @N File attachment) throws SupportManagementException {
		// The outer try deletes the uploaded attachment on any failure, including the validation
		// steps that run before the inner try. On success the attachment is handed to the request
		// instead.
		try {
			ValidationUtils.assertNotNull(command, "common.error.empty.value", "command");
			ValidationUtils.assertNotNull(command.getTarget(), "common.error.empty.value", "target");
			// The limit comes from CommonConstants.MAX_SB_ATTACHMENT_SIZE; the attachment itself
			// is optional.
			ValidationUtils.assertFileSize(attachment, CommonConstants.MAX_SB_ATTACHMENT_SIZE, "common.error.file.size", "attachment");
			try {
				// Only the FILE target builds the bundle synchronously and returns it. All other
				// targets run asynchronously, and the method returns null.
				boolean returnFile = CreateSupportBundleCommand.TARGET.FILE.equals(command.getTarget());
				CreateSupportBundleRequest.LOG_COLLECTION_TARGET logCollectionTarget = command.getIncludeAllTenantLogs() ?
                        CreateSupportBundleRequest.LOG_COLLECTION_TARGET.ALL_TENANTS : CreateSupportBundleRequest.LOG_COLLECTION_TARGET.CURRENT_TENANT;
				CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET databaseCollectionTarget;
				// All-tenant databases take precedence over the main database. For example, with
				// both flags true the result is ALL_TENANTS, and with both false it is NONE.
				if (command.getIncludeAllTenantDatabases()) {
					databaseCollectionTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.ALL_TENANTS;
				} else if (command.getIncludeMainDatabase()) {
					databaseCollectionTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.CURRENT_TENANT;
				} else {
					databaseCollectionTarget = CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET.NONE;
				}
				CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget;
				if (command.getIncludeRepositoryMetadata()) {
					// The scope comes from the tenant context, not the command: master tenant
					// gives ALL_TENANTS, any other tenant gives CURRENT_TENANT.
					repositoryMetadataCollectionTarget = MultitenancyInfoService.isMasterTenant() ?
							CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET.ALL_TENANTS :
							CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET.CURRENT_TENANT;
				} else {
					repositoryMetadataCollectionTarget = CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET.NONE;
				}
				// Subsystem data is collected on every call; only its scope depends on the tenant
				// context.
				CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget = MultitenancyInfoService.isMasterTenant() ?
						CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET.ALL_TENANTS : CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET.CURRENT_TENANT;
				// This checks the current user's tenant rather than the tenant context. System
				// info is collected only for master-tenant users.
				CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget = AuthenticationInfoService.isCurrentUserMasterTenant() ?
						CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET.ALL : CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET.NONE;
				SupportBundle.COLLECT_SUPPORT_OPTION collectSupportOption = DtoHelperService.convertTo(SupportBundle.COLLECT_SUPPORT_OPTION.class, command.getCollectSupportOption());
				// With the ALL option, both date limits are dropped below.
				boolean getAllLogs = SupportBundle.COLLECT_SUPPORT_OPTION.ALL.equals(collectSupportOption);
				//take timezone if available or default
				DateTimeZone timezone = command.getTimezone() == null ? DateTimeZone.getDefault() : DateTimeZone.forTimeZone(TimeZone.getTimeZone(command.getTimezone()));
				// A null start means no lower bound. It is null when all logs are wanted or no
				// start was given.
				DateTime startDate = (!getAllLogs && command.getStartDate() != null) ? DatetimeUtils.changeTimezone(command.getStartDate(),timezone) : null;
				// The end is null for all logs. Otherwise it is the given end or, if absent, the
				// current time, both moved into the chosen zone. For example, range mode with no
				// end gives "now" in the client zone.
				DateTime endDate = getAllLogs ? null : (command.getEndDate() == null ? DatetimeUtils.changeTimezone(DatetimeUtils.getCurrentDatetime(),timezone) : DatetimeUtils.changeTimezone(command.getEndDate(),timezone));
				//prepare request
				CreateSupportBundleRequest request = (CreateSupportBundleRequest) new CreateSupportBundleRequest()
						.setDescription(command.getDescription())
						.setApiClientInfo(command.getApiClientInfo())
						.setBackEmail(command.getBackEmail())
						.setTarget(convertTarget(command.getTarget()))
						.setTargetEmail(CreateSupportBundleCommand.TARGET.EMAIL.equals(command.getTarget()) ? command.getToEmail() : null)
						.setLogCollectionTarget(logCollectionTarget)
						.setDatabaseCollectionTarget(databaseCollectionTarget)
						.setRepositoryMetadataCollectionTarget(repositoryMetadataCollectionTarget)
						.setSystemInfoCollectionTarget(systemInfoCollectionTarget)
						.setSubsystemCollectionTarget(subsystemCollectionTarget)
						.setCollectSupportOption(collectSupportOption)
						.setStartDate(startDate)
						.setEndDate(endDate)
						.setTimezoneId(timezone.getID())
						.setAttachment(attachment)
						.setAttachmentName(CallContext.getCallMetadata().getFileOriginalName(attachment))
						.setFromUI(command.getFromUI())
						.setAsync(!returnFile);
				// setAsync(!returnFile) lets create return before collection finishes, except for
				// the FILE target. targetEmail is set only for the EMAIL target.
				SupportBundle sb = supportService.create(request);
				if (!returnFile) {
					// The async result is only visible later, through getStateSnapshot or
					// getLastSupportBundle.
					return null;
				} else {
					DownloadSupportBundleRequest request2 = new DownloadSupportBundleRequest().setSupportBundle(sb);
					DownloadSupportBundleResponse response = supportService.download(request2);
					// The file name is built from the bundle's added time, shifted by the client
					// offset when one was supplied.
					prepareResponseFileName(sb, command.getClientTimeOffsetToUtc());
					return response.getFile();
				}
			}
			catch (Throwable t) {
				// Wrapping here means the outer catch sees either a validation exception or this
				// wrapper.
				throw new SupportManagementException(t);
			}
		}
		catch(Throwable t)
		{
			// deleteQuietly ignores a null file and swallows deletion errors, so cleanup cannot
			// hide the real exception.
			FileUtils.deleteQuietly(attachment);
			// The exception is rethrown unchanged, so validation exceptions raised before the
			// inner try reach the caller without wrapping.
			throw t;
		}
	}

	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SUPPORT_BUNDLE")
	public File downloadBundle(Long id, @N Integer clientTimeOffsetToUtc) throws SupportManagementException {
		// This runs outside the try, so an invalid id surfaces as the validation exception itself.
		ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
		// Throws SupportManagementException when no bundle has this id.
		SupportBundle sb = getBundle(id);
		try {
			DownloadSupportBundleRequest request = new DownloadSupportBundleRequest().setSupportBundle(sb);
			DownloadSupportBundleResponse response = supportService.download(request);
			// A null offset keeps the added time in its stored zone for the file name.
			prepareResponseFileName(sb, clientTimeOffsetToUtc);
			return response.getFile();
		}
		catch (Throwable t) {
			throw new SupportManagementException(t);
		}
	}
	
	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true,
			killFile = true)
	@Secured("PERMISSION_MANAGE_SUPPORT_BUNDLE")
	public File downloadThreadDump() throws SupportManagementException
	{
		// Starts as null so the catch can delete whatever was created; deleteQuietly ignores null.
		File file = null;
		try
		{
			// The random UUID prefix keeps concurrent dumps from sharing a temp file.
			file = File.createTempFile(UUID.randomUUID().toString(), ".txt");
			// Try-with-resources closes and flushes the stream before the file is named and
			// returned.
			try(PrintStream ps=new PrintStream(Files.newOutputStream(file.toPath())))
			{
				ThreadUtils.dumpStack(ps, "com.product", RenderingUtils::prettyDuration,
						RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat9()));
			}
			// Takes its own timestamp for the name, separate from the one written inside the dump.
			String fileName = Lang.get("services.support.thread.dump.file",
					RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
			CallContext.getCallMetadata()
				.setResponseCustomFileName(RenderingUtils.renderFilename(fileName + "." + "txt", "-"));
			return file;
		}
		catch(Throwable t)
		{
			FileUtils.deleteQuietly(file);
			throw new SupportManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SUPPORT_BUNDLE")
	public void sendBundle(Long id) throws SupportManagementException {
		ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
		SupportBundle sb = getBundle(id);
		try {
			SendSupportBundleRequest request = new SendSupportBundleRequest(sb, true);
			// Async means the call returns before sending completes; delivery failures are not
			// reported back to this caller.
			request.setAsync(true);
			supportService.send(request);
		}
		catch (Throwable t) {
			throw new SupportManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SUPPORT_BUNDLE")
	public void removeBundle(Long id) throws SupportManagementException {
		ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
		SupportBundle sb = getBundle(id);
		try {
			RemoveSupportBundleRequest request = new RemoveSupportBundleRequest(sb);
			supportService.remove(request);
		}
		catch (Throwable t) {
			throw new SupportManagementException(t);
		}
	}
	
	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SUPPORT_BUNDLE")
	public void cancelBundle(Long id) throws SupportManagementException
	{
		ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
		try
		{
			// getBundle runs inside the try, so a missing bundle is wrapped by this method's
			// catch.
			supportService.cancel(getBundle(id));
		}
		catch(Throwable t)
		{
			throw new SupportManagementException(t);
		}
	}
	
	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SUPPORT_BUNDLE")
	public void dismissBundle(Long id) throws SupportManagementException
	{
		ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
		try
		{
			supportService.dismiss(getBundle(id));
		}
		catch(Throwable t)
		{
			throw new SupportManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SETTINGS")
	public void setLoggingSettings(LoggingSettingsDto dto) throws SupportManagementException
	{
		ValidationUtils.assertNotNull(dto, "common.error.empty.value", "dto");
		try
		{
            // The schedule DTO is turned into a model Schedule and then into its daily string
            // form, the same form toDtoLoggingSettings parses back.
            String scheduleStr = ScheduleUtils.toDailyScheduleString(DtoHelperService.create(dto.getSchedule()));
            // Builds alternating key/value pairs for setValues. The three flags must be non-null,
            // because toString is called on each; a null flag fails here and is wrapped.
            List<String> valuesToSave = CollectionUtils.arl(
				"system.send.support.bundles.schedule",
                scheduleStr,
                "system.send.support.bundles.contact.email",
                dto.getContactEmail(),
					"system.send.support.bundles.all.tenant.logs",
					dto.getIncludeAllTenantLogs().toString(),
					"system.send.support.bundles.main.database",
					dto.getIncludeMainDatabase().toString(),
					"system.send.support.bundles.tenant.databases",
					dto.getIncludeTenantDatabases().toString());
			// All five keys are written in a single setValues call.
			settingsService.setValues(valuesToSave.toArray(new String[0]));
		}
		catch(Throwable t)
		{
			throw new SupportManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(
			isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_SETTINGS")
	public LoggingSettingsDto getLoggingSettings() throws SupportManagementException
	{
		try
		{
			return toDtoLoggingSettings();
		}
		catch(Throwable t)
		{
			throw new SupportManagementException(t);
		}
	}

	private LoggingSettingsDto toDtoLoggingSettings() throws SettingServiceException
	{
		// Values come back by position in key order: 0 schedule, 1 email, 2 all-tenant logs, 3
		// main database, 4 tenant databases.
		List<String> values = settingsService.getValues("system.send.support.bundles.schedule",
				"system.send.support.bundles.contact.email",
				"system.send.support.bundles.all.tenant.logs",
				"system.send.support.bundles.main.database",
				"system.send.support.bundles.tenant.databases");
		// Missing flags stay null rather than false. Boolean.valueOf gives true only for "true" in
		// any case, so any other stored text reads as false.
		LoggingSettingsDto dto = new LoggingSettingsDto()
				.setContactEmail(values.get(1))
				.setIncludeAllTenantLogs(values.get(2) == null ? null : Boolean.valueOf(values.get(2)))
				.setIncludeMainDatabase(values.get(3) == null ? null : Boolean.valueOf(values.get(3)))
				.setIncludeTenantDatabases(values.get(4) == null ? null : Boolean.valueOf(values.get(4)));
		String scheduleStr = values.get(0);
		// A missing or empty schedule leaves the DTO's schedule unset.
		if (scheduleStr != null && !scheduleStr.isEmpty())
		{
			Schedule schedule = ScheduleUtils.fromDailyScheduleString(scheduleStr);
			dto.setSchedule(DtoHelperService.create(schedule));
		}
		return dto;
	}

	private void prepareResponseFileName(SupportBundle sb, @N Integer clientTimeOffsetToUtc) {
		// The bundle's added time drives the download file name.
		DateTime added = sb.getAdded();
		if (clientTimeOffsetToUtc != null) {
            // The offset is in milliseconds. For example, 3600000 gives a fixed +01:00 zone and
            // -18000000 gives -05:00.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            added = added.withZone(clientZone);
        }
		// English date formatting keeps the file name independent of the user's locale.
		String fileName = Lang.get("services.support.bundle.default.fname", RenderingUtils.prettyDateEn(added, LocaleUtils.getTimestampFormat4En()));
		// renderFilename receives the ".zip" name and "-" as its second argument.
		String fullFileName = RenderingUtils.renderFilename(fileName + "." + "zip", "-");
		CallContext.getCallMetadata()
		.setResponseCustomFileName(fullFileName);
	}

	/**
	 * Shared by every id-based operation to load a bundle, or fail with SupportManagementException
	 * when the id matches nothing.
	 */
	private SupportBundle getBundle(Long id) throws SupportManagementException {
		try {
			SupportBundle sb = gr.get(SupportBundle.class, id);
			// gr.get yields null for an unknown id, which this assertion turns into a
			// "common.no.item" error.
			ValidationUtils.assertNotNull(sb, "common.no.item");
			return sb;
		}
		catch (Exception e) {
			throw new SupportManagementException(e);
		}
	}

	private SupportBundle.TARGET convertTarget(CreateSupportBundleCommand.TARGET target) {
		SupportBundle.TARGET convertedTarget;
		// FILE and any other unlisted value map to NONE. A null target would fail the switch,
		// which createBundle rules out by validating the target first.
		switch (target) {
			case EMAIL : convertedTarget = SupportBundle.TARGET.EMAIL; break;
			case AUTO : convertedTarget = SupportBundle.TARGET.AUTO; break;
			default : convertedTarget = SupportBundle.TARGET.NONE; break;
		}
		return convertedTarget;
	}

	/**
	 * Maps an entity to its DTO, converting each enum by name through DtoHelperService.
	 */
	private SupportBundleDto toDto(SupportBundle sb)
	{
		SupportBundleDto dto = new SupportBundleDto()
				.setId(sb.getId())
				.setState(DtoHelperService.convertTo(SupportBundleDto.STATE.class, sb.getState()))
				.setDismissState(DtoHelperService.convertTo(SupportBundleDto.DISMISS_STATE.class, sb.getDismissState()))
				.setTarget(DtoHelperService.convertTo(SupportBundleDto.TARGET.class, sb.getTarget()))
				.setAdded(sb.getAdded())
				.setAddedRelative(RenderingUtils.msRelative(sb.getAdded(), DatetimeUtils.getCurrentDatetime()))
				.setDescription(sb.getDescription())
				.setSent(sb.getSent())
				.setName(sb.getName())
				.setSize(sb.getSize());
		// The DTO's error list is set only when the entity has an error list, even an empty one;
		// otherwise it is left as the DTO's default.
		if(sb.getErrors() != null)
		{
			// The list is pre-sized to the entity's error count and then filled in the same order.
			dto.setErrors(new ArrayList<>(sb.getErrors().size()));
			for(SupportBundleError error : sb.getErrors())
			{
				SupportBundleErrorDto errorDto = new SupportBundleErrorDto()
					.setType(DtoHelperService.convertTo(SupportBundleErrorDto.TYPE.class, error.getType()))
					.setText(error.getText());
				dto.getErrors().add(errorDto);
			}
		}
		return dto;
	}
}
