/*
 * Exposes credential management as a remote API, where each method requires a credentials
 * permission and is open to the master tenant. createOrUpdate reads an optional uploaded private
 * key file, maps the DTO onto a create or update request and hands it to CredentialService,
 * deleting the upload afterwards. canRemove and canEdit run the same dependency check, and list
 * adds type and tenant criteria before querying and converting entities to DTOs. Stored passwords
 * are never sent out: toDto puts a placeholder in their place, and createOrUpdate turns that
 * placeholder back into null on update, so the service keeps the stored secret.
 */
package com.company.product.services.credential.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.CredentialManagement;
import com.company.product.api.services.credential.CredentialManagementException;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.call.UpdateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.model.CredentialFilter;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(CredentialManagement.class)
public class CredentialFacade implements CredentialManagement {

    /**
     * TYPE and TENANT_UUID are the criterion names that handleRequestFilterBeforeExecute adds to
     * list filters.
     */
    private static final String TYPE = "TYPE";
    private static final String TENANT_UUID = "TENANT_UUID";
    // placeholder sent to clients instead of the stored password
    private static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_CREDENTIALS"})
    public Long createOrUpdate(CredentialDto credentialDto, File privateKeyFile)
        throws CredentialManagementException
    {
        try {
            // Any id that ValidationUtils does not accept as valid selects the create path.
            boolean isNew = !ValidationUtils.isValidId(credentialDto.getId());

            boolean isPrivateKey = ApiConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(credentialDto.getType());
            // The original upload name serves both as the stored file name and as the sign that a
            // file really came with this call.
            String originalName = CallContext.getCallMetadata().getFileOriginalName(privateKeyFile);
            // Only a new private-key credential needs both file and name; an update without a file
            // keeps the stored key, because the service ignores a null key.
            if (isNew && isPrivateKey) {
                ValidationUtils.assertNotNull(privateKeyFile, "common.error.empty.value", "privateKeyFile");
                ValidationUtils.assertNotNull(originalName, "common.error.empty.value", "privateKeyFileName");
            }

            String privateKey = null;
            // The key is read only for the PRIVATE_KEY type, so a file uploaded with another type
            // is not read and is simply deleted in finally.
            if (isPrivateKey) {
                // A file without an original name counts as no new key. The content is decoded
                // with the platform default charset.
                privateKey = (privateKeyFile != null && !StringUtils.isEmpty(originalName)) ?
                    FileUtils.readFileToString(privateKeyFile, Charset.defaultCharset()) : null;
            }
            if (privateKey != null) {
                // The length range is checked only when a key was actually read.
                ValidationUtils.assertInRange(privateKey, CommonConstants.MIN_PRIVATE_KEY_LENGTH, CommonConstants.MAX_PRIVATE_KEY_LENGTH, "common.error.not.in.valid.range", "private key");
            }

            // Only on update does the placeholder become null, meaning "keep the stored value"; on
            // create the DTO values are passed through unchanged.
            if (!isNew && FAKE_PASSWORD.equals(credentialDto.getPassword()))
                credentialDto.setPassword(null);
            if (!isNew && FAKE_PASSWORD.equals(credentialDto.getKeyPassword()))
                credentialDto.setKeyPassword(null);

            // UpdateCredentialRequest is used through the CreateCredentialRequest variable, and
            // the cast before update relies on this branch having built it.
            CreateCredentialRequest request = isNew ? new CreateCredentialRequest()
                : new UpdateCredentialRequest().setId(credentialDto.getId());
            request
                .setType(DtoHelperService.convertTo(CommonConstants.CREDENTIAL_TYPE.class, credentialDto.getType()))
                .setUsername(credentialDto.getUsername())
                .setPassword(credentialDto.getPassword())
                .setPrivateKey(privateKey)
                .setPrivateKeyFileName(privateKey != null ? originalName : null)
                .setKeyPassword(credentialDto.getKeyPassword())
                .setDescription(credentialDto.getDescription());
            // Only PASSWORD_ENCRYPTION credentials are tied to the calling tenant, which is what
            // the TENANT_UUID criterion in list later matches against.
            if (CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.equals(request.getType()))
                request.setTenantUuid(MultitenancyInfoService.getTenantIdentifier());

            Credential credential;
            if (isNew)
                credential = this.credentialService.create(request);
            else
                credential = this.credentialService.update((UpdateCredentialRequest)request);

            return credential.getId();
        } catch (Throwable t) {
            throw new CredentialManagementException(t);
        } finally {
            // Runs on success and on failure, and deleteQuietly accepts a null file and suppresses
            // deletion errors, so cleanup never replaces the real outcome.
            FileUtils.deleteQuietly(privateKeyFile);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_CREDENTIALS"})
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canRemove(Long id) throws CredentialManagementException {
        try {
            // Invalid ids are rejected before any lookup.
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

            Credential credential = getCredential(id);
            OperationCheckResponse response = this.credentialService.canEditOrRemove(credential);

            // The DTO is built from the blocking items and the owning job, which the service
            // always returns as null.
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new CredentialManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_CREDENTIALS"})
    @Transactional(readOnly = true)
    public OperationCheckResponseDto canEdit(Long id) throws CredentialManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

            Credential credential = getCredential(id);
            // Editing is checked with exactly the same dependency rules as removal.
            OperationCheckResponse response = this.credentialService.canEditOrRemove(credential);

            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new CredentialManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_CREDENTIALS"})
    public void remove(Long id) throws CredentialManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

            // A missing credential fails here with "common.no.item" before anything is removed;
            // removal itself does not consult canEditOrRemove.
            Credential credential = getCredential(id);

            this.credentialService.remove(credential);
        } catch (Throwable t) {
            throw new CredentialManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_CREDENTIALS"})
    public ListResponse<CredentialDto> list(ListRequest request) throws CredentialManagementException {
        try {
            // Without a request or filter, the list falls back to all credentials sorted by
            // username.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() :
                DataFilter.createSortedBy(CredentialFilter.USERNAME);

            // The filter is changed in place before it is turned into resolver criteria.
            this.handleRequestFilterBeforeExecute(filter);

            ListResult list = this.gr.getList(Credential.class,
                FilterUtils.convertCriteria(CredentialFilter.class, filter));
            List<CredentialDto> dtoList = new ArrayList<>(list.getList().size());
            for (Object item : list.getList())
                dtoList.add(toDto((Credential) item));
            // The total count comes from the resolver's result, separately from the converted
            // items.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new CredentialManagementException(e);
        }
    }

    /**
     * Any failure, including the not-null assertion, is rethrown as CredentialManagementException,
     * which callers then wrap once more.
     */
    private Credential getCredential(Long id) throws CredentialManagementException {
        try {
            Credential credential = gr.get(Credential.class, id);
            ValidationUtils.assertNotNull(credential, "common.no.item");

            return credential;
        } catch (Exception e) {
            throw new CredentialManagementException(e);
        }
    }

    private void handleRequestFilterBeforeExecute(DataFilter filter) {
        // Null criteria leave the filter unchanged and add neither the type nor the tenant
        // restriction.
        if (filter.getCriteria() == null) return;
        // Only the first criterion's value is inspected. For example, an empty list or a first
        // value of PASSWORD gets TYPE NEQ PASSWORD_ENCRYPTION appended, while a first value of
        // PASSWORD_ENCRYPTION gets TENANT_UUID EQ the current tenant instead.
        if (filter.getCriteria().size() == 0 ||
            !CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.toString().equals(filter.getCriteria().get(0).getValue())) {

            DataFilterCriterion criteria = new DataFilterCriterion()
                .setType(DataFilterCriterion.TYPE.NEQ)
                .setName(TYPE)
                .setValue(CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.toString());

            // The criteria list must be mutable, since the extra criterion is appended to it
            // directly.
            filter.getCriteria().add(criteria);
        } else {
            if (CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.toString().equals(filter.getCriteria().get(0).getValue())) {
                String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
                DataFilterCriterion tenantUuidCriteria = new DataFilterCriterion()
                    .setType(DataFilterCriterion.TYPE.EQ)
                    .setName(TENANT_UUID)
                    .setValue(tenantUuid);

                filter.getCriteria().add(tenantUuidCriteria);
            }
        }
    }

    /**
     * The password is always the placeholder, even when none is stored, and the key password is
     * the placeholder only when one exists. The private key is never sent; only its file name is.
     */
    private CredentialDto toDto(Credential credential) {
        return new CredentialDto()
            .setId(credential.getId())
            .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credential.getType()))
            .setUsername(credential.getUsername())
            .setPassword(FAKE_PASSWORD)
            .setPrivateKeyFileName(credential.getPrivateKeyFileName())
            .setKeyPassword(credential.getKeyPassword() != null ? FAKE_PASSWORD : null)
            .setDescription(credential.getDescription())
            .setAdded(credential.getAdded());
    }

}
