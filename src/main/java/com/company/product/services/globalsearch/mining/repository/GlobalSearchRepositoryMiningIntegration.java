/*
 * Gives the backup-repository part of global search as a parenthesized subquery. Its column list
 * is id, name, category, hvType, uuid, type, subType and specificInfo, in the same order as the
 * savepoint and tape classes here. convertSubType turns the numeric subType text back into a
 * repository type name.
 */
package com.company.product.services.globalsearch.mining.repository;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchRepositoryMiningIntegration implements GlobalSearchDataMining {

   /**
    * The SELECT opens with "(" and buildQuery appends the closing " )". hvType is fixed to the
    * ordinal of HvType.NONE. The FM format prints the type number with no padding so that
    * Integer.parseInt can read it back.
    */
   private static final String FROM =
         "(SELECT o."
         + "id AS id, "
         + "CAST(o."
         + "name AS VARCHAR) AS "
         + "name, '"
         + GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY.toString() + "' AS "
         + "category, "
         + "CAST(" + CommonConstants.HvType.NONE.ordinal() + " AS VARCHAR) AS hvType, "
         + "'' AS uuid, '"
         + ApiConstants.TYPE.BACKUP_REPOSITORY.toString() + "' AS "
         + "type, "
         + "CAST(to_char(o.type, 'FM999999999999999999') AS VARCHAR) AS subType, "
         + "'' AS specificInfo"
         + " FROM "
         + "BackupRepositories" + " AS o "
         + " ";

   /**
    * Each name and path is matched against both the plain and the escaped search parameter. The
    * federatedRepositoryId condition lives only here, so with empty search text federated
    * repositories are returned too.
    */
   private static final String WHERE =
         " WHERE "
         + " ("
         + "    lower(o.name) LIKE :searchText"
         + "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"
         + "    OR lower(o.path) LIKE :searchText"
         + "    OR lower(o.path) LIKE :escapedSearchText ESCAPE '\\'"
         + "  )"
         + "  AND o.federatedRepositoryId IS NULL"
         + " ";

   @Override
   public String buildQuery(String searchText) {
      // Empty text yields an unfiltered subquery that lists every repository.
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
         // For example, subType "1" gives the name of BackupRepository.TYPE.values()[1].
         return BackupRepository.TYPE.values()[i].toString();
      } catch (NumberFormatException e) {
         // Text that is not a number, such as "", yields the empty string.
         return result;
      }
   }
}
