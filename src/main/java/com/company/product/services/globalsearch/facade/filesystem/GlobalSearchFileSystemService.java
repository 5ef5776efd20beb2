/*
 * Runs file-indexing searches for each user, keeping one GlobalSearchFileIndexingData per user id
 * in a map that is separate for each tenant. searchFiles decides whether to clear the search,
 * restart it, or only return a page of results already found. A restart stops the old task,
 * records a new start time, queues a search task on the task executor and schedules a check-alive
 * job. The running task reports back through addResults and increaseProcessedFileCount; addResults
 * rejects items whose start time no longer matches the current parameters. Client polling
 * refreshes an update time, and the scheduled check interrupts a search once polling has stopped
 * for 90 seconds.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchProgressResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchRequest;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoDetailDto;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.emulation.globalsearch.fileindexing.GlobalSearchFileIndexingTaskEmul;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.event.GlobalSearchRunEvent;
import com.company.product.services.globalsearch.facade.filesystem.call.GlobalSearchFileIndexingData;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ThreadUtils;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")
public class GlobalSearchFileSystemService
{
    public static final int COUNT_ITEMS_KEEP_IN_MEMORY = 1000;

    /**
     * Text that is still shorter than this after trimming counts as empty and clears the search.
     * For example, "ab " trims to "ab", which has length 2, so searchFiles interrupts instead of
     * searching.
     */
    private static final int SEARCH_TEXT_MIN_LENGTH = 3;

    /**
     * Both constants hold the same 90-second timeout. The scheduling period reads the seconds
     * value and isSearchAlive reads the milliseconds value, so the two must stay equal.
     */
    private static final long STOP_TIME_OUT_SECOND = 90L; // change also bellow!
    private static final long STOP_TIME_OUT_MS = 90 * 1000L;

    @Autowired
    private GlobalSearchFileSystemDao globalSearchFileSystemDao;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    protected FileIndexingService fileIndexingService;

	/**
	 * Single-threaded scheduler created in init, which runs the check-alive jobs for all users and
	 * tenants one after another.
	 */
	private ScheduledExecutorService executorService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    /**
     * Reason passed into the "search done" log entry. This class passes FAILED from searchFailed,
     * INACTIVE from the check-alive job, and INTERRUPTED when a request clears or replaces a
     * search.
     */
    public enum SEARCH_FINISH_REASON
    {
        ENDED, INTERRUPTED, INACTIVE, FAILED
    }

	/**
	 * Static monitor that guards creating per-user data and incrementing the processed counter. It
	 * is a different monitor from the instance lock used by addResults and getSearchResult.
	 */
	private static final Object LOCK = new Object();

	@PostConstruct
	private void init() {
		executorService = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * initialValue gives each tenant its own empty holder the first time that tenant reads it.
	 */
	private final TenantLocal<FileIndexingHolder> loads = new TenantLocal<FileIndexingHolder>() {
		@Override
		protected FileIndexingHolder initialValue() {
			return new FileIndexingHolder();
		}
	};

	private static class FileIndexingHolder {
		private final Map<Long, GlobalSearchFileIndexingData> fileIndexingDataMap = new ConcurrentHashMap<>(100);
	}

    /**
     * Polling progress also refreshes the update time, which keeps the check-alive job from
     * interrupting the search. The search reports finished once its task is null, which is the
     * case after finishSearch, when no files matched, or when starting the task threw.
     */
    public FileIndexingSearchProgressResponse getSearchProgress() {
	    GlobalSearchFileIndexingData fileIndexingData = getCurrentFileIndexingData();
        fileIndexingData.setUpdateTime(System.currentTimeMillis());
        return new FileIndexingSearchProgressResponse()
                    .setTotal(fileIndexingData.getSearchProgressFilesTotal())
                    .setProcessed(fileIndexingData.getSearchProgressFilesProcessed())
                    .setFinished(isFinished(fileIndexingData.getTask()));
    }

    /**
     * Example: if a request repeats the previous text and filters but asks for another page, it
     * only pages. If it changes the to-date, the old search is stopped and a new one starts. On a
     * restart the caller's thread blocks in waitFirstResults until the task has produced something
     * or has ended.
     */
    public FileIndexingSearchResponse searchFiles(FileIndexingSearchRequest searchRequest) {

	    GlobalSearchFileIndexingData fileIndexingData = getCurrentFileIndexingData();

        FileIndexingSearchResponse response;

        if (isEmptySearchParameters(searchRequest))
        {
            interruptSearch(SEARCH_FINISH_REASON.INTERRUPTED, fileIndexingData);
            response = new FileIndexingSearchResponse();
        }
        else if (isNewSearch(searchRequest, fileIndexingData))
        {
            interruptSearch(SEARCH_FINISH_REASON.INTERRUPTED, fileIndexingData);
            startSearch(searchRequest, fileIndexingData);
            waitFirstResults(fileIndexingData);
            response = getSearchResult(searchRequest, fileIndexingData);
        }
        else {
            response = getSearchResult(searchRequest, fileIndexingData);
        }

        alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new GlobalSearchRunEvent());
        return response;
    }

    /**
     * The check and the insert run under LOCK so that two concurrent requests from the same user
     * cannot each create separate data, with one of them silently replacing the other.
     */
    public GlobalSearchFileIndexingData getCurrentFileIndexingData() {
        synchronized (LOCK) {
            Long userId = AuthenticationInfoService.getCurrentUserId();
        	GlobalSearchFileIndexingData fileIndexing = loads.get().fileIndexingDataMap.get(userId);
        	if (fileIndexing == null) {
				fileIndexing = new GlobalSearchFileIndexingData();
        		loads.get().fileIndexingDataMap.put(userId, fileIndexing);
			}
			return loads.get().fileIndexingDataMap.get(userId);
        }
    }

    /**
     * The read-increment-write on the counter is not atomic, so it runs under LOCK to keep
     * concurrent reports from losing counts.
     */
    public void increaseProcessedFileCount(GlobalSearchFileIndexingData fileIndexingData) {
        synchronized (LOCK) {
            fileIndexingData.setSearchProgressFilesProcessed(fileIndexingData.getSearchProgressFilesProcessed() + 1);
        }
    }

    /**
     * The start time acts as the search id. If a task started at 1000 reports after the user
     * restarted at 2000, or after the parameters were cleared, the call returns null and the item
     * is dropped. Otherwise the item goes into the sorted set, where a duplicate under the set's
     * ordering adds nothing. The method returns the new size. It is synchronized on this so that
     * it does not race the copy made in getSearchResult.
     */
    public synchronized Integer addResults(long timeSearchStart, FileSystemInfoItemDto item, GlobalSearchFileIndexingData fileIndexingData)
    {
        FileIndexingSearchParamDto searchParamDto = fileIndexingData.getSearchParamDto();
        if (searchParamDto == null || searchParamDto.getTimeStartSearch() != timeSearchStart)
            return null;

        fileIndexingData.getFoundItems().add(item);
        return fileIndexingData.getFoundItems().size();
    }

    /**
     * Looks up the data of the calling thread's user and tenant, so it fails whichever search
     * belongs to that context.
     */
    public void searchFailed()
    {
        interruptSearch(SEARCH_FINISH_REASON.FAILED, getCurrentFileIndexingData());
    }

    public void finishSearch(SEARCH_FINISH_REASON reason) {
        finishSearch(reason, getCurrentFileIndexingData());
    }

    /**
     * Does nothing when no task is set. Otherwise it logs the start time, found count, duration
     * and reason, then stops the task. It sets the task to null, which makes isFinished true and
     * lets waitFirstResults return.
     */
    private void finishSearch(SEARCH_FINISH_REASON reason, GlobalSearchFileIndexingData fileIndexingData) {
        GlobalSearchFileIndexingTask task = fileIndexingData.getTask();

        if (task != null)
        {
            long timeStartSearch = fileIndexingData.getTimeStartSearch();
            long durationMs = System.currentTimeMillis() - timeStartSearch;
            alerter.l7info("services.file.indexing.search.done",
                    new Object[]{
                            timeStartSearch,
                            fileIndexingData.getFoundItems().size(),
                            durationMs,
                            reason
                    });
            task.stop();
            fileIndexingData.setTask(null);
        }
    }

    /**
     * Outside production mode this returns fixed details without calling the DAO. Any Throwable
     * from the DAO is wrapped in GlobalSearchServiceException.
     */
    public FileSystemInfoDetailDto getDetailById(Long fileIndexingSavepointId) throws GlobalSearchServiceException
    {
        if (!VersionService.isProductionMode()) {
            return new FileSystemInfoDetailDto()
                    .setJobName("Fake Backup Job Name")
                    .setJobId(222L)
                    .setBackupObjectId(333L)
                    .setBackupObjectName("Fake Backup Name")
                    .setSavepointId(444L)
                    .setTargetStorageVid("BackupRepository-1")
                    .setBackupRepositoryName("Fake Repository Name")
                    .setBackupRepositoryAccessible(false)
                    .setBackupRepositoryAttached(false);

        }

        try
        {
            return globalSearchFileSystemDao.getDetailById(fileIndexingSavepointId);
        }
        catch (Throwable t)
        {
            throw new GlobalSearchServiceException(t);
        }
    }

    private boolean isEmptySearchParameters(FileIndexingSearchRequest searchRequest)
    {
        String requestSearchText = searchRequest.getSearchText();
        // True for null text, empty text, or text whose trimmed length is below 3.
        return Strings.isEmpty(requestSearchText) || requestSearchText.trim().length() < SEARCH_TEXT_MIN_LENGTH;
    }

    /**
     * With no stored parameters every request counts as new. Otherwise it compares text, time
     * offset, dates and backup ids only. Paging values are left out, so changing the page reuses
     * the results already found.
     */
    private boolean isNewSearch(FileIndexingSearchRequest searchRequest, GlobalSearchFileIndexingData fileIndexing)
    {
        FileIndexingSearchParamDto searchParamDto = fileIndexing.getSearchParamDto();
        if (searchParamDto == null)
            return true;

        return !searchParamDto
                .equalsSearchParameters(
                        searchRequest.getSearchText(),
                        searchRequest.getClientTimeOffsetToUtc(),
                        searchRequest.getFromDate(),
                        searchRequest.getToDate(),
                        searchRequest.getBackupIds());
    }

    /**
     * The order matters. finishSearch logs the found count before clearResults empties it.
     * Clearing the parameters makes any late addResults call from the old task return null.
     */
    private void interruptSearch(SEARCH_FINISH_REASON reason, GlobalSearchFileIndexingData fileIndexingData)
    {
        finishSearch(reason, fileIndexingData);
        clearSearchParams(fileIndexingData);
        clearSearchResults(fileIndexingData);
        stopCheckAliveSearchTask(fileIndexingData);
    }

    private void clearSearchParams(GlobalSearchFileIndexingData fileIndexingData)
    {
        fileIndexingData.setSearchParamDto(null);
    }

    private void clearSearchResults(GlobalSearchFileIndexingData fileIndexing)
    {
        alerter.l7info(
                "services.file.indexing.search.clear",
                new Object[]{
                        fileIndexing.getTimeStartSearch(),
                        fileIndexing.getFoundItems().size()
                });

        // Progress is set to 100 of 100, so a cleared search reads as complete.
        fileIndexing
                .setSearchProgressFilesTotal(100)
                .setSearchProgressFilesProcessed(100)
                .setFoundItems(new TreeSet<>());
    }

    private void stopCheckAliveSearchTask(GlobalSearchFileIndexingData fileIndexing)
    {
        ScheduledFuture checkAliveJob = fileIndexing.getCheckAliveJob();
        if (checkAliveJob != null) {
            // cancel(false) lets a check that is already running finish instead of interrupting
            // it.
            checkAliveJob.cancel(false);
            fileIndexing.setCheckAliveJob(null);
        }
    }

    private void startSearch(FileIndexingSearchRequest searchRequest, GlobalSearchFileIndexingData fileIndexingData)
    {
        // This timestamp is copied into the parameter object and later compared by addResults to
        // tell the current search apart from older ones.
        fileIndexingData.setTimeStartSearch(System.currentTimeMillis());

        long timeStartSearch = fileIndexingData.getTimeStartSearch();

        fileIndexingData.setUpdateTime(timeStartSearch);

        fileIndexingData.setSearchParamDto(convertToSearchParamDto(searchRequest, timeStartSearch));
        FileIndexingSearchParamDto searchParamDto = fileIndexingData.getSearchParamDto();

        if (!VersionService.isProductionMode()) {
            startSearchEmulated(searchParamDto, fileIndexingData);
        }
        else {
            startSearchProduction(searchParamDto, fileIndexingData);
        }
    }

    private FileIndexingSearchParamDto convertToSearchParamDto(FileIndexingSearchRequest searchRequest, long timeStartSearch)
    {
        FileIndexingSearchParamDto result = new FileIndexingSearchParamDto()
                .setTimeStartSearch(timeStartSearch)
                .setSearchText(searchRequest.getSearchText())
                .setBackupObjectIds(searchRequest.getBackupIds())
                .setClientTimeOffsetToUtc(searchRequest.getClientTimeOffsetToUtc())
                .setBaseFromDate(searchRequest.getFromDate())
                .setBaseToDate(searchRequest.getToDate());

        // Called after every setter has run, so the calculation sees the offset and the base
        // dates.
        result.calculateClientZoneTimeRange();
        return result;
    }

    private void startSearchProduction(FileIndexingSearchParamDto searchParamDto, GlobalSearchFileIndexingData fileIndexingData) {
        // If the count is zero, no task is created and progress becomes 100 of 100. The task stays
        // null, so waitFirstResults returns at once and the search reads as finished.
        int countFileIndexingFiles = globalSearchFileSystemDao.getCountDiskVolumeInfoForSearch(searchParamDto);

        if (countFileIndexingFiles > 0)
        {
            fileIndexingData.setSearchProgressFilesProcessed(0).setSearchProgressFilesTotal(countFileIndexingFiles);

            alerter.l7info(
                    "services.file.indexing.search.start",
                    new Object[] {
                            searchParamDto.getSearchText(),
                            searchParamDto.getFromDate(),
                            searchParamDto.getToDate(),
                            searchParamDto.getBackupObjectIds(),
                            fileIndexingData.getSearchProgressFilesTotal(),
                            searchParamDto.getTimeStartSearch()
                    });

            try {
                GlobalSearchFileIndexingTask task = new GlobalSearchFileIndexingTaskImpl(
                        alerter, this,
                        globalSearchFileSystemDao,
                        fileIndexingService.getFileIndexingFolder(),
                        searchParamDto,
                        gr, lockService, taskExecutorService);
                fileIndexingData.setTask(task);
                // The task is queued under the current account so that it runs with the caller's
                // identity. The lambda reads the task from the data when it runs, not when it is
                // queued.
                taskExecutorService.queue(Lang.get("services.file.indexing.search.name"), BasicAccountInfo.createCurrent(), factory -> fileIndexingData.getTask().run());
                runCheckAliveSearchTask(fileIndexingData);
            }
            catch (Throwable t) {
                alerter.error(t);
                fileIndexingData.setTask(null);
            }
        }
        else {
            fileIndexingData.setSearchProgressFilesTotal(100).setSearchProgressFilesProcessed(100);
        }
    }

    private void waitFirstResults(GlobalSearchFileIndexingData fileIndexingData)
    {
        // Checks once per second. An interruption is logged and the loop continues, so only the
        // condition below ends the wait.
        while (!existFirstSearchResults(fileIndexingData)) {
            try {
                ThreadUtils.sleep(Duration.ofSeconds(1));
            }
            catch (InterruptedException e)
            {
                alerter.error(e);
            }
        }
    }

    private boolean existFirstSearchResults(GlobalSearchFileIndexingData fileIndexingData)
    {
        // True once any item has been found, any file has been processed, or the task is gone.
        return fileIndexingData.getFoundItems().size() > 0
                || fileIndexingData.getSearchProgressFilesProcessed() > 0
                || fileIndexingData.getTask() == null;
    }

    private FileIndexingSearchResponse getSearchResult(FileIndexingSearchRequest searchRequest, GlobalSearchFileIndexingData fileIndexingData) {
        fileIndexingData.setUpdateTime(System.currentTimeMillis());
        FileIndexingSearchResponse response = new FileIndexingSearchResponse();
        TreeSet<FileSystemInfoItemDto> foundItems = fileIndexingData.getFoundItems();
        response.setTotalCount(foundItems.size());
        // Example: with 25 items, start 20 and count 10, indexTo is 30, which is clipped to 25, so
        // five children are returned. With start 25 no children are set, but the total count is
        // still 25.
        int indexFrom = searchRequest.getFilter().getStart();
        int indexTo = indexFrom + searchRequest.getFilter().getCount();

        if (!foundItems.isEmpty() && foundItems.size() > indexFrom) {
            if (foundItems.size() < indexTo) {
                indexTo = foundItems.size();
            }
            List<FileSystemInfoItemDto> page;
            // The set is copied under the same monitor as addResults so that the task cannot
            // change it during the copy.
            synchronized (this) {
                page = new ArrayList<>(foundItems).subList(indexFrom, indexTo);
            }
            response.setChildren(page);
            return response;
        }

        return response;
    }

    private boolean isFinished(GlobalSearchFileIndexingTask task) {
        return task == null;
    }

    /**
     * The first check runs 30 seconds after the start, then every 90 seconds until interruptSearch
     * cancels the job.
     */
    private void runCheckAliveSearchTask(GlobalSearchFileIndexingData fileIndexingData)
    {
        // Periodically stops the search once the client has stopped polling for it
        fileIndexingData.setCheckAliveJob(
		        executorService.scheduleAtFixedRate(() -> {
            if (!isSearchAlive(fileIndexingData))
            {
                interruptSearch(SEARCH_FINISH_REASON.INACTIVE, fileIndexingData);
            }
        }, 30L, STOP_TIME_OUT_SECOND, TimeUnit.SECONDS));
    }

    private boolean isSearchAlive(GlobalSearchFileIndexingData fileIndexingData)
    {
        // Example: if the last poll was 100 seconds ago, 100000 ms is not below 90000 ms, so the
        // search counts as inactive.
        return (System.currentTimeMillis() - fileIndexingData.getUpdateTime()) < STOP_TIME_OUT_MS;
    }

    /**
     * Outside production mode the progress total is a fixed 100, and the emulated task receives
     * this service so it can report results and progress back through it.
     */
    private void startSearchEmulated(FileIndexingSearchParamDto searchParamDto, GlobalSearchFileIndexingData fileIndexingData) {
        fileIndexingData
                .setSearchProgressFilesTotal(100)
                .setSearchProgressFilesProcessed(0);

        fileIndexingData.setTask(
                new GlobalSearchFileIndexingTaskEmul(
                        this,
                        alerter,
                        searchParamDto.getTimeStartSearch(),
                        searchParamDto.getSearchText()));
        taskExecutorService.queue(Lang.get("services.file.indexing.search.name"), BasicAccountInfo.createCurrent(), factory -> fileIndexingData.getTask().run());
        runCheckAliveSearchTask(fileIndexingData);
    }

}
