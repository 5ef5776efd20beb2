/*
 * Gives the tape-cartridge part of global search as a parenthesized subquery with the shared eight
 * columns. A cartridge is matched by its own uuid, name or barcode, or by the name of its media
 * pool or tape location. hvType is always reported as "TAPES", and subType is always empty.
 */
package com.company.product.services.globalsearch.mining.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeCartridgeMiningIntegration implements GlobalSearchDataMining {

   /**
    * COALESCE turns a missing name into ''. The LEFT JOINs keep cartridges that have no pool or
    * location. subType is the literal '', so convertSubType always receives empty text.
    */
   private static final String FROM =
         "(SELECT o."
         + "id AS id,  "
         + "CAST(COALESCE(o.name, '') AS VARCHAR) AS name, '"
         + GlobalSearchConstants.CATEGORY.TAPE_CARTRIDGE.toString() + "' AS category, "
         + "CAST(0 AS VARCHAR) AS hvType, "
         + "'' AS uuid, '"
         + ApiConstants.TYPE.TAPE_CARTRIDGE.toString() + "' AS "
         + "type, "
         + "CAST('' AS VARCHAR) AS subType, "
         + "'' AS specificInfo"
         + " FROM "
         + "TapeCartridges" + " AS o "
         + " LEFT JOIN  "
         + "TapeMediaPools" + " t2 on o.TapeMediaPoolId = t2.id"
         + " LEFT JOIN  "
         + "TapeLocations" + " t3 on o.TapeLocationId = t3.id"
         + " ";

   /**
    * For a cartridge with no pool or location, lower(t2.name) or lower(t3.name) is NULL, so that
    * condition never matches and the cartridge must match on its own columns.
    */
   private static final String WHERE =
         " WHERE "
         + "("
         + "   lower(o.uuid) LIKE :searchText"
         + "    OR lower(o.uuid) LIKE :escapedSearchText ESCAPE '\\'"
         + "    OR lower(o.name) LIKE :searchText"
         + "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"
         + "    OR lower(o.barcode) LIKE :searchText"
         + "    OR lower(o.barcode) LIKE :escapedSearchText ESCAPE '\\'"
         + "    OR lower(t2.name) LIKE :searchText"
         + "    OR lower(t2.name) LIKE :escapedSearchText ESCAPE '\\'"
         + "    OR lower(t3.name) LIKE :searchText"
         + "    OR lower(t3.name) LIKE :escapedSearchText ESCAPE '\\'"
         + ")";

   @Override
   public String buildQuery(String searchText) {
      // Empty text selects every cartridge.
      return StringUtils.isEmpty(searchText)
            ? (FROM + " )")
            : (FROM
               + WHERE
               + " )");
   }

   @Override
   public String convertToHvTypeString(Object hvTypeObj) {
      // The argument is ignored, so every cartridge row reports "TAPES".
      return "TAPES";
   }

   @Override
   public String convertSubType(Object subType) {
      String result = "";
      try {
         // Because the query always returns '', this parse throws and the method returns the empty
         // string.
         int i = Integer.parseInt((String) subType);
         return TapeDevice.TYPE.values()[i].toString();
      } catch (NumberFormatException e) {
         return result;
      }
   }
}
