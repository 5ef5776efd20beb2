/*
 * Contributes backup objects to global search by building a parenthesized subselect over
 * BackupObjects that projects the shared search columns (id, name, category, hvType, uuid, type,
 * subType, specificInfo). The name filter is appended only when search text is non-empty, so only
 * then must the caller bind :searchText and :escapedSearchText. After rows are read,
 * setSpecificInfo looks up each hit's backup object by uuid and attaches its incomplete-backup
 * flag and lock reasons.
 */
package com.company.product.services.globalsearch.mining.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.backup.dto.TapeCartridgeStateDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.tape.backup.facade.TapeBackupDtoConverter;
import com.company.product.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchBackupMiningIntegration implements GlobalSearchDataMining {

    @Autowired
    private GenericResolver genericResolver;
    @Autowired
    private TapeBackupDtoConverter tapeBackupDtoConverter;


    /**
     * The subselect's opening parenthesis is left open so buildQuery can append WHERE before
     * closing it; subType is REPOSITORY when BackupRepositoryId is set and TAPE otherwise, and
     * specificInfo is an empty placeholder that setSpecificInfo fills later.
     */
    private static final String FROM =
            "(SELECT o.id AS id, CAST(o.name AS VARCHAR) AS name, '" + GlobalSearchConstants.CATEGORY.BACKUP.toString() +
                    "' AS category, CAST(o.hvType AS VARCHAR) AS hvType, o.uuid AS uuid, '" + ApiConstants.TYPE.BACKUP_OBJECT.toString() + "' AS type, " +
                    " ( case when o.BackupRepositoryId is not null then '" + GlobalSearchConstants.BACKUP_STORAGE.REPOSITORY.toString()
                    + "' else '" + GlobalSearchConstants.BACKUP_STORAGE.TAPE.toString() +
                    "' end ) " +
                    " as subType, " +
                    " '' AS specificInfo FROM " + "BackupObjects" + " AS o  ";
    /**
     * Both patterns are compared with the lower-cased name, so patterns bound with upper-case
     * letters will not match.
     */
    private static final String WHERE =
            " WHERE " +
                    " ( lower(o.name) LIKE :searchText" +
                    "     OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\' ) ";

    @Override
    public String buildQuery(String searchText) {
        String query;
        // With no search text there is no WHERE clause and no named parameter, so every backup
        // object is returned.
        if (StringUtils.isEmpty(searchText)) {
            query = FROM + " )";
        } else {
            query = FROM +
                    WHERE +
                    " )";
        }

        return query;
    }

    @Override
    public void setSpecificInfo(GlobalDataItemDto itemDto) {
        try{
            // The uuid comes from the row produced by the query above, which is why the FROM
            // projection carries o.uuid.
            BackupObject obj = genericResolver.getSingleByAttribute(BackupObject.class, null, new Object[]{"uuid", itemDto.getUuid()});
            TapeCartridgeStateDto specificInfo = new TapeCartridgeStateDto();
            TapeBackupObjectDto tapeBackupObjectDto = tapeBackupDtoConverter.toDto(obj, null);
            specificInfo.setIncompleteBackups(tapeBackupObjectDto.isIncompleteBackups())
                    .setLockReasons(tapeBackupObjectDto.getLockReasons());
            // Attached only after every lookup and conversion step has succeeded, so a failure
            // anywhere earlier leaves the item unchanged.
            itemDto.setSpecificInfo(specificInfo);
        } catch (Throwable e) {
            // specific info is optional; on any failure it stays unset
        }
    }
}
