/*
 * Gives the savepoint part of global search as a parenthesized subquery with the same eight
 * columns as the repository and tape classes here. Each savepoint is left-joined to its backup
 * object, which supplies hvType and the storage kind. When a search text is given,
 * setExtraParameter must bind the excludedSourceTypes list that the WHERE clause uses.
 * convertSubType maps the numeric subType back to a Savepoint.TYPE name.
 */
package com.company.product.services.globalsearch.mining.savepoint;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.query.Query;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchSavepointMiningIntegration implements GlobalSearchDataMining {

   /**
    * specificInfo is the REPOSITORY prefix when the backup object has a repository id, otherwise
    * the TAPE prefix, followed by "_" and backupObjectSavepointId. A savepoint with no matching
    * backup object also gets the TAPE prefix.
    */
   private static final String FROM =
         "(SELECT s."
         + "id AS id, "
         + "CAST(s."
         + "name AS VARCHAR) AS name, '"
         + GlobalSearchConstants.CATEGORY.SAVEPOINT + "' AS category, "
         + "CAST(bo.hvType AS VARCHAR) AS hvType, "
         + "'' AS uuid, '"
         + ApiConstants.TYPE.SAVEPOINT + "' AS type, "
         + "CAST(to_char(s.type, 'FM999999999999999999') AS VARCHAR) AS subType, "
         + "CONCAT("
          + "CASE WHEN bo.backupRepositoryId IS NOT NULL THEN '" + GlobalSearchConstants.BACKUP_STORAGE.REPOSITORY + "_' ELSE '" + GlobalSearchConstants.BACKUP_STORAGE.TAPE
          + "_' END,"
          + " s.backupObjectSavepointId"
         + ")"
         + " AS specificInfo"
         + " FROM "
         + "Savepoints"
         + " AS s left join " + "BackupObjects" + " bo"
         + " ON s.backupObjectSavepointId = bo.id";

   /**
    * The subquery matches whole backup-object savepoint groups. If savepoints A and B share
    * backupObjectSavepointId 7 and only A's name matches, both A and B are returned. Savepoints
    * with no joined backup object have a NULL sourceType, so NOT IN drops them.
    */
   private static final String WHERE =
         " WHERE s.backupObjectSavepointId IN ("
         + "   SELECT sp.backupObjectSavepointId"
         + "    FROM Savepoints AS sp"
         + "    WHERE lower(sp.name) LIKE :searchText"
         + "       OR lower(sp.name) LIKE :escapedSearchText ESCAPE '\\'"
         + "    ORDER BY lower(sp.name), sp.id"
         + ")"
         + " AND bo.sourceType NOT IN (:excludedSourceTypes)";

   @Override
   public String buildQuery(String searchText) {
      // With empty text there is no WHERE clause, so neither the name match nor the source-type
      // filter applies.
      return StringUtils.isEmpty(searchText)
            ? (FROM + " )")
            : (FROM
               + WHERE
               + " )");
   }

   @Override
   public String convertSubType(Object type) {
      String result = "";
      try {
         int i = Integer.parseInt((String) type);
         // For example, subType "0" gives the name of Savepoint.TYPE.values()[0].
         return Savepoint.TYPE.values()[i].toString();
      } catch (NumberFormatException e) {
         // Text that is not a number yields the empty string.
         return result;
      }
   }

   @Override
   public void setSpecificInfo(GlobalDataItemDto globalDataItemDto) {
      // This keeps the interface's default behaviour unchanged.
      GlobalSearchDataMining.super.setSpecificInfo(globalDataItemDto);
   }

   @Override
   public void setExtraParameter(GetGlobalDataItemRequest request, Query query) {
      // SELF_BACKUP is the only source type excluded.
      List<BackupObject.SOURCE_TYPE> excludedSourceTypes = Collections.singletonList(BackupObject.SOURCE_TYPE.SELF_BACKUP);
      // The list is bound as enum ordinals, because the WHERE clause compares them with the
      // numeric bo.sourceType column.
      List<Integer> params = excludedSourceTypes.stream().map(Enum::ordinal).collect(Collectors.toList());
      query.setParameterList("excludedSourceTypes", params);
   }
}
