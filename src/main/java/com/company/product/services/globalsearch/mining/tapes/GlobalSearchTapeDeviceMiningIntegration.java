/*
 * Gives the tape-device part of global search as a parenthesized subquery with the shared eight
 * columns. A device is found by its own name or by the name of its tape location. convertSubType
 * turns the numeric device type back into a TapeDevice.TYPE name, and hvType is reported as
 * "TAPES".
 */
package com.company.product.services.globalsearch.mining.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeDeviceMiningIntegration implements GlobalSearchDataMining {

   /**
    * hvType is fixed at 0. The LEFT JOIN keeps devices that have no location. The FM format gives
    * unpadded digits such as "2", which convertSubType parses.
    */
   private static final String FROM =
         "(SELECT o."
         + "id AS id, "
         + "CAST(o."
         + "name AS VARCHAR) AS "
         + "name, '"
         + GlobalSearchConstants.CATEGORY.TAPE_DEVICE.toString() + "' AS "
         + "category, "
         + "CAST(0 AS VARCHAR) AS hvType, "
         + "'' AS uuid, '"
         + ApiConstants.TYPE.TAPE_DEVICE.toString() + "' AS "
         + "type, "
         + "CAST(to_char(o.type, 'FM999999999999999999') AS VARCHAR) AS subType, "
         + "'' AS specificInfo"
         + " FROM "
         + "TapeDevices" + " AS o "
         + " LEFT JOIN  "
         + "TapeLocations" + " t3 on o.TapeLocationId = t3.id"
         + " ";

   /**
    * A device with no location has NULL for t3.name, so only its own name can match.
    */
   private static final String WHERE =
         " WHERE "
         + "("
         + "   lower(o.name) LIKE :searchText"
         + "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"
         + "    OR lower(t3.name) LIKE :searchText"
         + "    OR lower(t3.name) LIKE :escapedSearchText ESCAPE '\\'"
         + ")";

   @Override
   public String buildQuery(String searchText) {
      // Empty text lists every tape device with no filter.
      return StringUtils.isEmpty(searchText)
            ? (FROM + " )")
            : (FROM
               + WHERE
               + " )");
   }

   @Override
   public String convertToHvTypeString(Object hvTypeObj) {
      // The argument is ignored, so every device row reports "TAPES".
      return "TAPES";
   }

   @Override
   public String convertSubType(Object subType) {
      String result = "";
      try {
         int i = Integer.parseInt((String) subType);
         // For example, subType "2" gives the name of TapeDevice.TYPE.values()[2], and non-numeric
         // text gives the empty string.
         return TapeDevice.TYPE.values()[i].toString();
      } catch (NumberFormatException e) {
         return result;
      }
   }
}
