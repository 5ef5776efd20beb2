/*
 * Holds one file-index search request. The caller sets the base dates and client offset, then
 * calls calculateClientZoneTimeRange to fill fromDate and toDate. equalsSearchParameters checks a
 * new request against the stored inputs.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Data
@Accessors(chain = true)
public class FileIndexingSearchParamDto {

    private long timeStartSearch;

    private String searchText;

    // запрашиваемый диапазон
    private DateTime baseFromDate;

    // запрашиваемый диапазон
    private DateTime baseToDate;

    /**
     * Derived by calculateClientZoneTimeRange and left stale if the base dates or offset change
     * without calling it again.
     */
    private DateTime fromDate;

    private DateTime toDate;

    private Integer clientTimeOffsetToUtc;

    private List<String> backupObjectIds;

    /**
     * timeStartSearch and the derived dates are not compared. The id lists match only with the
     * same elements in the same order, and two nulls count as equal.
     */
    public boolean equalsSearchParameters(
            String searchText,
            Integer clientTimeOffsetToUtc,
            DateTime baseFromDate,
            DateTime baseToDate,
            List<String> backupIds) {
        return Objects.equals(this.searchText, searchText)
                && Objects.equals(this.clientTimeOffsetToUtc, clientTimeOffsetToUtc)
                && Objects.equals(this.baseFromDate, baseFromDate)
                && Objects.equals(this.baseToDate, baseToDate)
                && Objects.equals(backupObjectIds, backupIds);
    }

    public void calculateClientZoneTimeRange() {
        DateTimeZone clientZone = null;
        if (clientTimeOffsetToUtc != null) {
            // The offset is in milliseconds, so 10800000 gives a fixed +03:00 zone. With a null
            // offset both base dates are copied unchanged.
            clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
        }
        if (baseFromDate != null && clientZone != null) {
            fromDate = DatetimeUtils.changeTimezone(baseFromDate, clientZone);
        } else {
            fromDate = baseFromDate;
        }
        if (baseToDate != null && clientZone != null) {
            toDate = DatetimeUtils.changeTimezone(baseToDate, clientZone);
        } else {
            toDate = baseToDate;
        }
    }
}
