/*
 * Declares the calls that feed the overview: counts and storage totals, per-day job, backup-size
 * and speed series, and agenda entries. Each result is a DTO from the overview, backup, inventory,
 * tape or transporter packages. No call takes another call's result as input. Each declares
 * StatisticManagementException as its only checked exception.
 */
package com.company.product.api.services.overview;

import com.company.product.api.services.backup.dto.BackupRepositoriesStatisticDto;
import com.company.product.api.services.inventory.dto.InventoryStatisticDto;
import com.company.product.api.services.overview.dto.AgendaActivityStatisticResponse;
import com.company.product.api.services.overview.dto.BackupSizeStatisticResponse;
import com.company.product.api.services.overview.dto.DailyJobsExecutionStatusDto;
import com.company.product.api.services.overview.dto.JobSpeedStatisticResponse;
import com.company.product.api.services.overview.dto.JobsStatusStatisticResponse;
import com.company.product.api.services.overview.dto.RepoStatusBasicInfoDto;
import com.company.product.api.services.overview.dto.RepositorySummaryResponse;
import com.company.product.api.services.overview.dto.StorageStatisticBasicInfoDto;
import com.company.product.api.services.overview.dto.SummaryStatisticResponse;
import com.company.product.api.services.overview.dto.TaskStatisticBasicInfoDto;
import com.company.product.api.services.overview.dto.TransporterStatusBasicInfoDto;
import com.company.product.api.services.tape.tapeStatistic.dto.TapeSummaryStatisticResponse;
import com.company.product.api.services.transporter.dto.TransporterSummaryResponse;

import org.joda.time.DateTime;

/**
 * Remoting API of the StatisticManagement action; StatisticFacade implements it.
 */
public interface StatisticManagement {

    SummaryStatisticResponse getSummaryStatistic() throws StatisticManagementException;

    StorageStatisticBasicInfoDto getStorageStatistic() throws StatisticManagementException;

    TaskStatisticBasicInfoDto getTransporterTasksStatistic() throws StatisticManagementException;

    /**
     * groupId is a boxed Long, so a caller can pass null. The result is a single
     * DailyJobsExecutionStatusDto, one date with counts by outcome, not a series.
     */
    DailyJobsExecutionStatusDto getJobWidgetStatistic(Long groupId) throws StatisticManagementException;

    /**
     * The three range calls share one shape: a day count, the end date of the range and the
     * client's offset to UTC as an int. Each returns a wrapper holding a list plus a flag such as
     * hasJobAlreadyRun.
     */
    JobsStatusStatisticResponse getJobStatusInLastXDays(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException;

    TransporterStatusBasicInfoDto getTransporterStatus() throws StatisticManagementException;

    RepoStatusBasicInfoDto getRepositoryStatus() throws StatisticManagementException;

    RepositorySummaryResponse getRepositorySummary() throws StatisticManagementException;

    TransporterSummaryResponse getTransporterSummary() throws StatisticManagementException;

    BackupRepositoriesStatisticDto getBackupRepositoryStatistic() throws StatisticManagementException;

    TapeSummaryStatisticResponse getTapeSummaryStatistic() throws StatisticManagementException;

    InventoryStatisticDto getInventoryStatistic() throws StatisticManagementException;

    BackupSizeStatisticResponse getBackupSizeInLastXDays(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException;

    JobSpeedStatisticResponse getJobSpeedByRange(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException;

    /**
     * Unlike the day-count calls, this takes explicit from and to dates. The result holds
     * CalendarActivityDto entries and a hasCalendarEvents flag.
     */
    AgendaActivityStatisticResponse getAgendaActivitiesStatistic(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc) throws StatisticManagementException;
}
