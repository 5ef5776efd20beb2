/*
 * Runs a global file-name search over stored file indexing savepoints. It loads the savepoints and
 * their disk lists, splits the savepoints by even and odd position between two queued tasks, and
 * waits for both to finish. For each savepoint a task takes exclusive locks on the savepoint and
 * its file indexing savepoint, and checks the metadata version of the zipped index archive. It
 * then scans that archive's per-disk CSV entries line by line. Each line whose full name contains
 * the lowercased search text becomes a result item in the shared search data, and a null from
 * adding a result stops the search.
 */
package com.company.product.services.globalsearch.facade.filesystem;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.facade.filesystem.call.GlobalSearchFileIndexingData;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingDriveInfoDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSavepointDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingUtils;
import com.company.product.services.indexing.core.model.FileIndexingMetadata;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.TaskFuture;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.zip.ZipUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

public class GlobalSearchFileIndexingTaskImpl extends GlobalSearchFileIndexingTask {

	private final GlobalSearchFileSystemService globalSearchFileSystemService;
	private final TaskExecutorService taskExecutorService;
	private final GlobalSearchFileSystemDao globalSearchFileSystemDao;
	private final String searchText;
	private final File fileIndexingDir;
	private final FileIndexingSearchParamDto searchParamDto;
	private final GenericResolver gr;
	private final LockService lockService;

	/**
	 * Column positions in a split CSV line; a line needs at least FILE_INDEXING_SIZE fields, so
	 * that FILE_TYPE_INDEX (4) exists.
	 */
	private static final int FULL_NAME_INDEX = 1;
	private static final int FILE_TYPE_INDEX = 4;
	private static final int FILE_INDEXING_SIZE = 5;
	private static final String COMMA_DELIMITER = ",";
	/**
	 * The two lock owners label the two exclusive requests built in lock(), one per locked entity.
	 */
	private static final LockOwner DEFAULT_FILE_INDEXING_SAVEPOINT_LOCK_OWNER = LockOwner
			.create("Global search by file indexing savepoint for file indexing savepoint");
	private static final LockOwner DEFAULT_SAVE_POINT_LOCK_OWNER = LockOwner
			.create("Global search by file indexing savepoint for savepoint");
	/**
	 * An archive is searched only if its metadata version compares strictly greater than this
	 * value.
	 */
	private static final String MINIMUM_SUPPORTED_VERSION = "10.11";
	private static final String DOUBLE_QUOTE = "\"";
	/**
	 * Static, so lock() calls from both tasks and from every instance build and submit their
	 * requests one at a time.
	 */
	private static final Object LOCK = new Object();

	public GlobalSearchFileIndexingTaskImpl(Alerter alerter, GlobalSearchFileSystemService globalSearchFileSystemService,
			GlobalSearchFileSystemDao globalSearchFileSystemDao,
			File fileIndexingDir, FileIndexingSearchParamDto searchParamDto, GenericResolver gr, LockService lockService, TaskExecutorService taskExecutorService) {
		super(alerter);

		this.globalSearchFileSystemService  = globalSearchFileSystemService;
		this.globalSearchFileSystemDao      = globalSearchFileSystemDao;
		this.searchParamDto                 = searchParamDto;
		// The search text is lowercased once here; matchItem lowercases each name, which makes
		// matching case-insensitive.
		this.searchText                     = searchParamDto.getSearchText().toLowerCase();
		this.fileIndexingDir                = fileIndexingDir;
		this.gr                             = gr;
		this.lockService                    = lockService;
		this.taskExecutorService            = taskExecutorService;
	}

	@Override
	protected void runSearch() {
		// Disk lists are fetched for every savepoint on the calling thread before any task starts,
		// so the tasks only read the map.
		List<FileIndexingSavepointDto> points = globalSearchFileSystemDao.getFileIndexingSavepoints(searchParamDto);

		String firstTaskName = Lang.get("services.file.indexing.search.item.task.name1");
		String secondTaskName = Lang.get("services.file.indexing.search.item.task.name2");

		Map<FileIndexingSavepointDto, List<FileIndexingDriveInfoDto>> savepointDiskMap = new HashMap<>();
		for (FileIndexingSavepointDto point : points) {
			List<FileIndexingDriveInfoDto> disks =
					globalSearchFileSystemDao.getDiskVolumesByFileIndexingSavepointId(point.getFileIndexingSavepointId());
			savepointDiskMap.put(point, disks);
		}
		// One data object is shared by both tasks for progress counting and result collection.
		GlobalSearchFileIndexingData fileIndexingData = globalSearchFileSystemService.getCurrentFileIndexingData();

		TaskClosure firstTaskClosure = factory -> {
			// The first task takes indexes 0, 2, 4 and the second takes 1, 3, so five savepoints
			// split 3 and 2; each loop also ends once needToContinueSearch returns false.
			for (int i = 0; i < points.size() && needToContinueSearch(); i += 2) {
				FileIndexingSavepointDto savepointDto = points.get(i);
				searchByFileIndexingSavepoint(savepointDto, savepointDiskMap.get(savepointDto), fileIndexingData);
			}
		};
		TaskClosure secondTaskClosure = factory -> {
			for (int i = 1; i < points.size() && needToContinueSearch(); i += 2) {
				FileIndexingSavepointDto savepointDto = points.get(i);
				searchByFileIndexingSavepoint(savepointDto, savepointDiskMap.get(savepointDto), fileIndexingData);
			}
		};
		BasicAccountInfo systemUser = BasicAccountInfo.createSystem();

		TaskFuture firstTaskFuture = taskExecutorService.queue(firstTaskName, systemUser, firstTaskClosure);
		TaskFuture secondTaskFuture = taskExecutorService.queue(secondTaskName, systemUser, secondTaskClosure);
		// Polls both futures every 300 ms; an interrupt only ends this wait and does not cancel
		// either task.
		while (!firstTaskFuture.getFuture().isDone() || !secondTaskFuture.getFuture().isDone()){
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				break;
			}
		}

		// The ENDED reason is reported only when the search was not stopped.
		if (!isStopped) {
			globalSearchFileSystemService.finishSearch(GlobalSearchFileSystemService.SEARCH_FINISH_REASON.ENDED);
		}
	}

	@Override
	protected void notifyJobFailed() {
		globalSearchFileSystemService.searchFailed();
	}

	private void searchByFileIndexingSavepoint(FileIndexingSavepointDto fileIndexingSavepointDto,
			List<FileIndexingDriveInfoDto> disks, final GlobalSearchFileIndexingData fileIndexingData) {

		// Stays null until lock() returns, so finally unlocks only a container that was actually
		// obtained.
		LockContainer locks = null;
		try {
			final long savepointId = fileIndexingSavepointDto.getSavepointId();
			final long fileIndexingSavepointId = fileIndexingSavepointDto.getFileIndexingSavepointId();
			locks = lock(savepointId, fileIndexingSavepointId);
			// When the locks are not granted, the savepoint is skipped with a warning, and finally
			// still passes the container to unlock.
			if (locks.notGranted()) {
				alerter.l7warn("services.file.indexing.search.item.cannot.lock", savepointId, fileIndexingSavepointId);
				return;
			}
			File indexArchiveFile = getIndexArchiveFile(fileIndexingSavepointDto.getIndexUuid(),
					fileIndexingSavepointDto.getBackupRepositoryUuid(), fileIndexingSavepointDto.getBackupObjectUuid());

			boolean isSupportedVersion = isSupportedVersion(indexArchiveFile);
			// The inner catch logs errors from scanning this archive; the outer catch covers the
			// lookup, locking and path steps.
			try {
				if (!isSupportedVersion) {
					alerter.l7warn("services.file.indexing.search.skip", indexArchiveFile.getName(), indexArchiveFile.getAbsolutePath(),
							"unsupported version");
				} else {
					searchByDisks(fileIndexingSavepointDto, disks, indexArchiveFile, fileIndexingData);
				}
			} catch (Exception e) {
				alerter.error(e);
			}

		} catch (Exception e) {
			alerter.error(e);
		} finally {
			if (locks != null ) {
				lockService.unlock(locks);
			}
		}
	}

	/**
	 * Loads both entities and requests exclusive locks on the savepoint first, then on its file
	 * indexing savepoint, in one lockService call.
	 */
	private LockContainer lock (long savepointId, long fileIndexingSavepointId) {
		synchronized (LOCK) {
			final Savepoint savepoint = gr.get(Savepoint.class, savepointId);
			final FileIndexingSavepoint fileIndexingSavepoint = gr.get(FileIndexingSavepoint.class, fileIndexingSavepointId);

			List<LockRequest> requests = new ArrayList<>();
			LockRequest savepointLockRequest =
					LockRequest.exclusive(savepoint, DEFAULT_SAVE_POINT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.SEARCH_FILE_INDEXING);
			requests.add(savepointLockRequest);
			final LockRequest fileIndexingSavepointLockRequest = LockRequest.exclusive(
					fileIndexingSavepoint, DEFAULT_FILE_INDEXING_SAVEPOINT_LOCK_OWNER,
					true, LockingConstants.LOCK_REASON.SEARCH_FILE_INDEXING);
			requests.add(fileIndexingSavepointLockRequest);
			return lockService.lock(requests, null);
		}
	}

	private void searchByDisks(FileIndexingSavepointDto fileIndexingSp, List<FileIndexingDriveInfoDto> disks,
			File indexArchiveFile, final GlobalSearchFileIndexingData fileIndexingData) throws Exception {
		// A missing archive is warned about and skipped.
		if (!indexArchiveFile.exists()) {
			alerter.l7warn("services.file.indexing.search.skip", indexArchiveFile.getName(), indexArchiveFile.getAbsolutePath(),
					"file not exist");
			return;
		}

		// The callback runs once per zip entry. metadata.txt is skipped, and every other entry
		// raises the processed count by one whether or not any disk uuid occurs in its name.
		ZipUtils.processAllEntries(indexArchiveFile, (stream, entry) -> {
				if (!entry.getName().equals("metadata.txt")) {
					for (FileIndexingDriveInfoDto disk : disks) {
						// An entry belongs to a disk when the disk uuid appears anywhere in the
						// entry's name.
						if (entry.getName().contains(disk.getDiskUuid())) {
							final Scanner scanner = new Scanner(stream);
							while(needToContinueSearch() && scanner.hasNextLine()) {
								final String line = scanner.nextLine();
								final String[] parts = getCsvContent(line);
								// Each short line logs its own warning and is skipped, so a
								// malformed entry can warn once per line.
								if (parts.length < FILE_INDEXING_SIZE) {
									alerter.l7warn("services.file.indexing.search.skip", indexArchiveFile.getName(), indexArchiveFile.getAbsolutePath(),
                                            "wrong file format");
								} else {
									processItem(fileIndexingSp, disk, parts, fileIndexingData);
								}
							}
						}
					}
					globalSearchFileSystemService.increaseProcessedFileCount(fileIndexingData);
				}
		});
	}

	private String[] getCsvContent(String line) {
		String regexToSplit = COMMA_DELIMITER;
		// The quote-aware split is used only when the line has both ,\" and \", (a quoted field
		// inside the line). For example, a,\"x,y\",b,c,1 gives a, \"x,y\", b, c, 1, which is five
		// fields. String.split drops trailing empty strings, so a,b,c,d, yields four fields and
		// fails the size check.
		if (line.contains(COMMA_DELIMITER + DOUBLE_QUOTE) && line.lastIndexOf(DOUBLE_QUOTE + COMMA_DELIMITER) != -1) {
			// split only on commas that are outside of quoted values
			regexToSplit = regexToSplit + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
		}
		return  line.split(regexToSplit);
	}

	/**
	 * The backup repository and object uuids pick a data folder under fileIndexingDir, and the
	 * index uuid names the archive inside it.
	 */
	private File getIndexArchiveFile(String indexUuid, String backupRepositoryUuid, String backupObjectUuid) {
		File indexDir = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingDir, backupRepositoryUuid, backupObjectUuid);
		return FileIndexingUtils.generateFileIndexingIndexArchiveFile(indexDir, indexUuid);
	}

	/**
	 * Reads metadata.txt as JSON. A missing entry or version gives false, and any Throwable
	 * (including a missing or unreadable archive) is logged and gives false.
	 */
	private boolean isSupportedVersion(File indexArchiveFile) {
		try (ZipFile zipFile = new ZipFile(indexArchiveFile)) {
			ZipEntry zipEntry = zipFile.getEntry("metadata.txt");
			if (zipEntry == null) {
				return false;
			}
			ObjectMapper mapper = new ObjectMapper();
			FileIndexingMetadata metadata = mapper.readValue(zipFile.getInputStream(zipEntry), FileIndexingMetadata.class);
			return metadata.getVersion() != null && VersionComparator.compare(metadata.getVersion(), MINIMUM_SUPPORTED_VERSION) > 0;
		} catch (Throwable t) {
			alerter.error(t);
		}
		return false;
	}

	private void processItem(FileIndexingSavepointDto fileIndexingSp,
			FileIndexingDriveInfoDto disk, String[] parts, final GlobalSearchFileIndexingData fileIndexingData) {
		// Enclosing quotes are removed, so \"docs/a,b.txt\" becomes docs/a,b.txt before matching.
		String fileNameInfo = parts[FULL_NAME_INDEX];
		if (fileNameInfo.startsWith(DOUBLE_QUOTE) && fileNameInfo.endsWith(DOUBLE_QUOTE)){
			fileNameInfo = fileNameInfo.substring(1, fileNameInfo.length() - 1);
		}
		if (matchItem(fileNameInfo)) {
			// The item name is the last path segment, such as a,b.txt from docs/a,b.txt.
			String itemName = FilenameUtils.getName(fileNameInfo);
			FileSystemInfoItemDto item = createFileItemDto(fileIndexingSp, disk,
					itemName, fileNameInfo, isFile(parts[FILE_TYPE_INDEX]));
			final Integer addedIndex = globalSearchFileSystemService.addResults(searchParamDto.getTimeStartSearch(), item, fileIndexingData);
			// A null from addResults stops this search, and the other task's loops then end
			// through needToContinueSearch.
			if (null == addedIndex) {
				stop();
			}
		}
	}

	private boolean matchItem(String fileNameInfo) {
		// One fixed path, compared after prefixing the name with a slash, is never reported as a
		// match.
		if ("/opt/acme/agent".equals("/" + fileNameInfo)) {
			return false;
		}
		// For example, search text Report is stored as report, so Docs/REPORT.pdf matches; empty
		// search text matches every name.
		return fileNameInfo.toLowerCase().contains(searchText);
	}

	/**
	 * Synchronized so the two tasks never read the same countFoundItems value: each item takes the
	 * current value as its id and increments it.
	 */
	private synchronized FileSystemInfoItemDto createFileItemDto(FileIndexingSavepointDto fileIndexingSp, FileIndexingDriveInfoDto disk,
			String itemName, String fileNameInfo, boolean isFile) {
		String driveName = disk.getDriveLabel();
		// A label starting with a slash gets a trailing one, so /mnt plus the full path docs/ of
		// docs/a.txt gives /mnt/docs/.
		if (driveName.startsWith("/") && !driveName.endsWith("/")) {
			driveName = driveName + "/";
		}
		String itemPath = driveName + FilenameUtils.getFullPath(fileNameInfo);

		return new FileSystemInfoItemDto()
				.setId(countFoundItems++)
				.setFile(isFile)
				.setName(itemName)
				.setPath(itemPath)
				.setFileIndexingSavepointDate(new DateTime(fileIndexingSp.getFileIndexingSavepointCreated()))
				.setFileIndexingSavepointId(fileIndexingSp.getFileIndexingSavepointId())
				.setDiskVolumeId(disk.getDiskId())
				.setDriveLetter(driveName)
				.setDriveUuid(disk.getDriveUuid());
	}

	private boolean isFile(String value) {
		// A type column starting with 1 marks a file; any other first character marks a non-file
		// entry.
		return '1' == value.charAt(0);
	}
}
