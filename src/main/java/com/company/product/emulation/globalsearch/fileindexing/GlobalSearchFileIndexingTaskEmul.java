/*
 * Emulates a file-index search by generating index entries instead of reading archives, and feeds
 * matches to the search service as they are found. runSearch walks a fixed number of emulated
 * indexes, each standing for one savepoint and drive, and draws a fixed number of random entries
 * per index. Entries whose name contains the search text go to addResults. A Random seeded with
 * the search start time means the same start time produces the same entries. The search ends early
 * when the inherited continue check fails or the service rejects a result, and reports ENDED only
 * when it wasn't stopped.
 */
package com.company.product.emulation.globalsearch.fileindexing;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileIndexingTask;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileSystemService;
import com.company.product.services.globalsearch.facade.filesystem.call.GlobalSearchFileIndexingData;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.Random;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Emulated search of the file indexes, for when the program runs with the emulated plugins and has
 * no index archives. It goes through 100 emulated index files, as many as the service announces,
 * each listing the files of one disk of a recovery point. The entries of an index are made up from
 * the search's start time, and some of them carry the searched text in their names, so a search
 * finds something; the matching entries are added to the results as the real search adds them.
 */
public class GlobalSearchFileIndexingTaskEmul extends GlobalSearchFileIndexingTask {

    private static final int INDEX_FILES = 100;
    private static final int ENTRIES_PER_INDEX = 20;
    private static final long INDEX_WAIT = 50L;
    private static final String[] EXTENSIONS = {".txt", ".docx", ".pdf", ".xlsx", ".jpg", ".log"};
    private static final String[] FOLDERS = {"Users/Public/Documents", "Projects", "Data/Reports", "Archive/2023", "Shared"};

    private final GlobalSearchFileSystemService globalSearchFileSystemService;
    private final long timeStartSearch;
    private final String searchText;

    public GlobalSearchFileIndexingTaskEmul(GlobalSearchFileSystemService globalSearchFileSystemService, Alerter alerter,
                                            long timeStartSearch, String searchText) {
        super(alerter);
        this.globalSearchFileSystemService = globalSearchFileSystemService;
        this.timeStartSearch = timeStartSearch;
        // Null becomes empty, and trimming means names and matching use the text without
        // surrounding spaces.
        this.searchText = searchText == null ? "" : searchText.trim();
    }

    @Override
    protected void runSearch() {
        GlobalSearchFileIndexingData fileIndexingData = globalSearchFileSystemService.getCurrentFileIndexingData();
        Random random = new Random(timeStartSearch);
        String needle = searchText.toLowerCase();
        for (int index = 0; index < INDEX_FILES && needToContinueSearch(); index++) {
            // Example: index 4 gives savepoint id 5, a date four days before the start, drive
            // letter D: ('C' + 4 % 3), volume id 2, and the same drive UUID as indexes 1 and 7.
            long savepointId = index + 1;
            DateTime savepointDate = new DateTime(timeStartSearch).minusDays(index);
            String driveLetter = (char) ('C' + index % 3) + ":";
            // Built from the start time and index % 3, this gives three drive UUIDs per search,
            // one per drive letter.
            String driveUuid = new UUID(timeStartSearch, index % 3).toString();
            for (int entry = 0; entry < ENTRIES_PER_INDEX && needToContinueSearch(); entry++) {
                // About four entries in five are files with an extension; the rest are folders
                // with a bare name.
                boolean file = random.nextInt(5) != 0;
                // One name in four gets "_" plus the search text and so always matches; the random
                // word alone matches only by chance. The text keeps its case, and the check below
                // ignores case.
                String name = word(random) + (random.nextInt(4) == 0 ? "_" + searchText : "") + (file ? EXTENSIONS[random.nextInt(EXTENSIONS.length)] : "");
                // Skipped entries leave before the folder is drawn, so matching entries use one
                // more random value; reordering the draws changes every later entry for the same
                // seed.
                if (!name.toLowerCase().contains(needle)) {
                    continue;
                }
                FileSystemInfoItemDto item = new FileSystemInfoItemDto()
                        .setId(countFoundItems++)
                        .setFile(file)
                        .setName(name)
                        .setPath(driveLetter + "/" + FOLDERS[random.nextInt(FOLDERS.length)] + "/")
                        .setFileIndexingSavepointDate(savepointDate)
                        .setFileIndexingSavepointId(savepointId)
                        .setDiskVolumeId(index % 3 + 1)
                        .setDriveLetter(driveLetter)
                        .setDriveUuid(driveUuid);
                // A null answer from addResults stops the search, and the loop conditions end it
                // at their next check.
                if (globalSearchFileSystemService.addResults(timeStartSearch, item, fileIndexingData) == null) {
                    stop();
                }
            }
            // Counted once per index, even when the entry loop stopped part way.
            globalSearchFileSystemService.increaseProcessedFileCount(fileIndexingData);
            // A 50 ms pause per index means a full run over 100 indexes takes at least five
            // seconds.
            Utils.sleepPeacefully(INDEX_WAIT);
        }
        // A stopped search does not report ENDED.
        if (!isStopped) {
            globalSearchFileSystemService.finishSearch(GlobalSearchFileSystemService.SEARCH_FINISH_REASON.ENDED);
        }
    }

    @Override
    protected void notifyJobFailed() {
        globalSearchFileSystemService.searchFailed();
    }

    private String word(Random random) {
        // Words are 3 to 10 lowercase letters long.
        int length = 3 + random.nextInt(8);
        StringBuilder word = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            word.append((char) ('a' + random.nextInt(26)));
        }
        return word.toString();
    }
}
