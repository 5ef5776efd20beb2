/*
 * Exposes export actions through a remoting API. Local, CIFS and NFS export DTOs are validated,
 * converted into async service-level requests and handed to ExportBackupService. The CIFS and NFS
 * connection checks resolve the backup object, first savepoint and actual repository before asking
 * the service to test the path. Each public method is annotated with the export licence property
 * and the run-backup-export permission. Validation runs before each try block and reaches the
 * caller as thrown, while failures inside a try are wrapped in ExportBackupManagementException.
 */
package com.company.product.services.exportbackup.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.exportbackup.ExportBackupManagement;
import com.company.product.api.services.exportbackup.ExportBackupManagementException;
import com.company.product.api.services.exportbackup.dto.ExportSourceDto;
import com.company.product.api.services.exportbackup.dto.ExportToCifsRequestDto;
import com.company.product.api.services.exportbackup.dto.ExportToLocalRequestDto;
import com.company.product.api.services.exportbackup.dto.ExportToNfsRequestDto;
import com.company.product.api.services.exportbackup.dto.ShareConnectionCheckingResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupService;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.call.ConnectionCheckingResponse;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;
import com.company.product.services.exportbackup.core.call.ExportToLocalRequest;
import com.company.product.services.exportbackup.core.call.ExportToNfsRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ExportBackupManagement.class)
public class ExportBackupFacade implements ExportBackupManagement {

	/**
	 * Message key shared by every presence check; the last argument of each assertion names the
	 * missing field.
	 */
	private static final String EMPTY_VALUE = "common.error.empty.value";

    @Autowired
    protected GenericResolver gr;

	@Autowired
	private ExportBackupService exportBackupService;
	@Autowired
	private BackupRepositoryService backupRepositoryService;

	@Override
	@RemotingApiMethod
	@Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
	@Secured({ "PERMISSION_RUN_BACKUP_EXPORT" })
	public void exportToLocal(ExportToLocalRequestDto request) throws ExportBackupManagementException {
		// Order matters: sources are checked for presence before assertValidBlockSize loads each
		// savepoint by its spVid. All checks run outside the try, so a bad request never reaches
		// the service.
		ValidationUtils.assertNotNull(request, EMPTY_VALUE, "request");
		assertNotEmptyExportSources(request.getExportSources());
		assertValidBlockSize(request.getExportSources());
		ValidationUtils.assertNotNull(request.getFormat(), EMPTY_VALUE, "format");
		ValidationUtils.assertNotEmpty(request.getPath(), EMPTY_VALUE, "path");

		try {
		    ExportToLocalRequest localRequest = new ExportToLocalRequest();
			localRequest.setExportSources(convertToExportSourceRequests(request.getExportSources()));
			localRequest.setFormat(DtoHelperService.convertTo(ExportBackupConstants.FORMAT.class, request.getFormat()));
			localRequest.setPath(request.getPath());
			localRequest.setAsync(true);
			exportBackupService.exportToLocal(localRequest);
		} catch (Throwable t) {
			throw new ExportBackupManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
	@Secured({ "PERMISSION_RUN_BACKUP_EXPORT" })
	public void exportToCifs(ExportToCifsRequestDto request) throws ExportBackupManagementException {
		ValidationUtils.assertNotNull(request, EMPTY_VALUE, "request");
		assertNotEmptyExportSources(request.getExportSources());
		assertValidBlockSize(request.getExportSources());
		ValidationUtils.assertNotNull(request.getFormat(), EMPTY_VALUE, "format");
		ValidationUtils.assertNotEmpty(request.getPath(), EMPTY_VALUE, "path");

        ValidationUtils.assertNotNull(request, EMPTY_VALUE, "request");
        ValidationUtils.assertNotNull(request.getCredential(), EMPTY_VALUE, "credential");

        String username;
        String password;
        // A credential with an id uses the stored username and password and ignores any inline
        // values; without an id both inline fields must be non-empty. The lookup runs outside the
        // try, so its failures are not wrapped.
        if(request.getCredential().getId() != null){
            Credential dbCredential = gr.get(Credential.class, request.getCredential().getId());
            username = dbCredential.getUsername();
            password = dbCredential.getPassword();
        } else {
            ValidationUtils.assertNotEmpty(request.getCredential().getUsername(), EMPTY_VALUE, "username");
            ValidationUtils.assertNotEmpty(request.getCredential().getPassword(), EMPTY_VALUE, "password");
            username = request.getCredential().getUsername();
            password = request.getCredential().getPassword();
        }

		try {
		    // The resolved username and password ride on the CIFS request; the rest mirrors the
		    // local export.
		    ExportToCifsRequest cifsRequest = new ExportToCifsRequest().setUsername(username).setPassword(password);
		    cifsRequest.setExportSources(convertToExportSourceRequests(request.getExportSources()));
		    cifsRequest.setFormat(DtoHelperService.convertTo(ExportBackupConstants.FORMAT.class, request.getFormat()));
		    cifsRequest.setPath(request.getPath());
		    cifsRequest.setAsync(true);
			exportBackupService.exportToCifs(cifsRequest);
		} catch (Throwable t) {
			throw new ExportBackupManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
	@Secured({ "PERMISSION_RUN_BACKUP_EXPORT" })
	public void exportToNfs(ExportToNfsRequestDto request) throws ExportBackupManagementException {
		// Same checks and flow as exportToLocal, with the service's exportToNfs as the target.
		ValidationUtils.assertNotNull(request, EMPTY_VALUE, "request");
		assertNotEmptyExportSources(request.getExportSources());
		assertValidBlockSize(request.getExportSources());
		ValidationUtils.assertNotNull(request.getFormat(), EMPTY_VALUE, "format");
		ValidationUtils.assertNotEmpty(request.getPath(), EMPTY_VALUE, "path");

		try {
		    ExportToNfsRequest nfsRequest = new ExportToNfsRequest();
		    nfsRequest.setExportSources(convertToExportSourceRequests(request.getExportSources()));
		    nfsRequest.setFormat(DtoHelperService.convertTo(ExportBackupConstants.FORMAT.class, request.getFormat()));
		    nfsRequest.setPath(request.getPath());
		    nfsRequest.setAsync(true);
			exportBackupService.exportToNfs(nfsRequest);
		} catch (Throwable t) {
			throw new ExportBackupManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(disableBuffering = true)
	@Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
	@Secured({ "PERMISSION_RUN_BACKUP_EXPORT" })
	public ShareConnectionCheckingResponse checkCifsConnection(String boVid, List<String> savepointVidList,
		String path, CredentialDto credentialDto, String exportType, String proxyTransporterHostVid) throws ExportBackupManagementException {
		ValidationUtils.assertNotEmpty(boVid, EMPTY_VALUE, "boVid");
		ValidationUtils.assertNotNull(credentialDto, EMPTY_VALUE, "credentialDto");
		String username;
		String password;
		// A stored credential's username is used as is, while an inline username goes through the
		// @ rewrite below.
		if (credentialDto.getId() != null) {
			Credential dbCredential = gr.get(Credential.class, credentialDto.getId());
			username = dbCredential.getUsername();
			password = dbCredential.getPassword();
		} else {
			// A missing inline password is returned as a not-connected response with a localized
			// reason, not thrown. The reason names the file or backup export type, so an unknown
			// exportType here throws IllegalArgumentException before any response is built.
			if (StringUtils.isEmpty(credentialDto.getPassword())) {
				String exportTypeName = Lang.get(ExportBackupConstants.EXPORT_TYPE.FILE_EXPORT.equals(getExportType(exportType)) ? "exportbackup.type.file" : "exportbackup.type.backup");
				String reason = Lang.get("exportbackup.execute.error.share", new Object[]{
						exportTypeName, path, Lang.get("exportbackup.execute.reason.field.password.empty")});
				return new ShareConnectionCheckingResponse().setConnected(false).setReason(reason);
			}
			ValidationUtils.assertNotEmpty(credentialDto.getUsername(), EMPTY_VALUE, "username");
			username = credentialDto.getUsername();

            if(username.contains("@")){
                List<String> partsOfUserName = Arrays.asList(username.split("@",2));
                Collections.reverse(partsOfUserName);
                username = partsOfUserName.stream().collect(Collectors.joining("\\"));
            }

			password = credentialDto.getPassword();
		}

		try {
			// Only the first savepoint selects the repository. A null or empty savepointVidList
			// fails here and is wrapped like any other error.
			BackupObject bo = InventoryUtils.get(gr, boVid);
			Savepoint sp = InventoryUtils.get(gr, savepointVidList.get(0));
			BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);
			// When given, the proxy transporter host replaces the repository's own host for the
			// check.
			TransporterHost transporterHost = proxyTransporterHostVid == null ? br.getTransporterHost() : InventoryUtils.get(gr, proxyTransporterHostVid);
			// For a federated repository member, every listed savepoint must share one actual
			// repository, otherwise the check is refused.
			if (br.isFederatedRepositoryMember()) {
				validateSavepointForFederatedRepository(savepointVidList);
			}
			ConnectionCheckingResponse response = exportBackupService.checkCifsConnection(transporterHost, path,
					username, password, getExportType(exportType));
			return new ShareConnectionCheckingResponse().setConnected(response.isConnected())
					.setReason(response.getReason());
		} catch (Throwable t) {
			throw new ExportBackupManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod
	@Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_EXPORT_BACKUP, value = true)
	@Secured({ "PERMISSION_RUN_BACKUP_EXPORT" })
	public ShareConnectionCheckingResponse checkNfsConnection(String boVid, List<String> savepointVidList,
															  String path, String exportType, String advancedMountOptions) throws ExportBackupManagementException {
		// Only null is rejected for path, so an empty path reaches the service. There is no proxy
		// option here, and the repository's transporter host is always used.
		ValidationUtils.assertNotEmpty(boVid, EMPTY_VALUE, "boVid");
		ValidationUtils.assertNotNull(path, EMPTY_VALUE, "path");
		try {
			BackupObject bo = InventoryUtils.get(gr, boVid);
			Savepoint sp = InventoryUtils.get(gr, savepointVidList.get(0));
			BackupRepository br = backupRepositoryService.getActualBackupRepository(bo, sp);
			if (br.isFederatedRepositoryMember()) {
				validateSavepointForFederatedRepository(savepointVidList);
			}
			ConnectionCheckingResponse response = exportBackupService.checkNfsConnection(br.getTransporterHost(),
					path, getExportType(exportType), advancedMountOptions);
			return new ShareConnectionCheckingResponse().setConnected(response.isConnected())
					.setReason(response.getReason());
		} catch (Throwable t) {
			throw new ExportBackupManagementException(t);
		}
	}

	/**
	 * A null or empty value means BACKUP_EXPORT. Any other string must match a constant name
	 * exactly, case included, or valueOf throws IllegalArgumentException.
	 */
	private ExportBackupConstants.EXPORT_TYPE getExportType(String exportTypeOperation) {
		return StringUtils.isEmpty(exportTypeOperation) ? ExportBackupConstants.EXPORT_TYPE.BACKUP_EXPORT
				: ExportBackupConstants.EXPORT_TYPE.valueOf(exportTypeOperation);
	}

	/**
	 * Requires a non-empty source list and, for each source, a non-empty boVid, spVid and disk vid
	 * list, with every disk vid non-empty.
	 */
	private void assertNotEmptyExportSources(List<ExportSourceDto> exportSources) {
		ValidationUtils.assertNotEmpty(exportSources, EMPTY_VALUE, "sources");
		for (ExportSourceDto exportSourceDto : exportSources) {
			ValidationUtils.assertNotEmpty(exportSourceDto.getBoVid(), EMPTY_VALUE, "boVid");
			ValidationUtils.assertNotEmpty(exportSourceDto.getSpVid(), EMPTY_VALUE, "spVid");
			ValidationUtils.assertNotEmpty(exportSourceDto.getSpDiskVids(), EMPTY_VALUE, "spDiskVids");

			for (String spDiskVid : exportSourceDto.getSpDiskVids()) {
				ValidationUtils.assertNotEmpty(spDiskVid, EMPTY_VALUE, "spDiskVid");
			}

		}
	}
	/**
	 * A single savepoint whose block size differs from CommonConstants.DEFAULT_BLOCK_SIZE rejects
	 * the whole request; a null block size counts as supported.
	 */
	private void assertValidBlockSize(List<ExportSourceDto> exportSources) throws ExportBackupManagementException {
		for (ExportSourceDto exportSourceDto : exportSources) {
			Savepoint sp = (Savepoint) InventoryUtils.getExisting(gr, exportSourceDto.getSpVid());
			if (sp.getBlockSize() != null && !sp.getBlockSize().equals(CommonConstants.DEFAULT_BLOCK_SIZE)) {
				throw new ExportBackupManagementException(Lang.get("exportbackup.operation.not.supported.block.size"));
			}
		}

	}
	/**
	 * Copies only boVid, spVid, disk vids and encryption password id. A null DTO yields a null
	 * element rather than being dropped.
	 */
	private ExportSourceRequest convertToExportSourceRequest(ExportSourceDto exportSourceDto) {
		return exportSourceDto == null ? null
				: new ExportSourceRequest().setBoVid(exportSourceDto.getBoVid())
						.setSpVid(exportSourceDto.getSpVid()).setSpDiskVids(exportSourceDto.getSpDiskVids())
						.setEncryptionPasswordId(exportSourceDto.getEncryptionPasswordId());
	}

	/**
	 * Null or empty input yields Collections.emptyList(), which is immutable; otherwise the result
	 * keeps input order and size.
	 */
	private List<ExportSourceRequest> convertToExportSourceRequests(List<ExportSourceDto> exportSourceDtos) {
		if (exportSourceDtos == null || exportSourceDtos.isEmpty()) {
			return Collections.emptyList();
		}
		List<ExportSourceRequest> exportSources = new ArrayList<>(exportSourceDtos.size());
		exportSourceDtos
				.forEach(exportSourceDto -> exportSources.add(convertToExportSourceRequest(exportSourceDto)));
		return exportSources;
	}

	private void validateSavepointForFederatedRepository(List<String> savepointVidList)
			throws ExportBackupServiceException {
		// Example: savepoints with actual repository ids 5, 5 and 7 give two distinct ids, so the
		// check throws; a single savepoint always passes. The ExportBackupServiceException thrown
		// here is wrapped by the callers' catch blocks.
		List<Savepoint> exportSavepointList = InventoryUtils.get(gr, savepointVidList);
        //check that all savepoints related to the same repository container
		if (exportSavepointList.stream().map(Savepoint::getActualRepositoryId).distinct().count() > 1) {
			throw new ExportBackupServiceException(
					Lang.get("exportbackup.operation.not.supported.multiple.repository"));
		}
	}
}
