/*
 * Holds the mutable progress record for one file-indexing run, keyed by the uuid passed to the
 * constructor. Its status starts at STARTED and moves to SUCCESS or FAILED through the two
 * setters, and the query methods read that status. The list of volume index entries grows as disk
 * volume DTOs are added. All other fields are plain slots that callers fill in through chained
 * setters.
 */
package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.task.TaskFuture;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok generates getters for every field, setters only for the non-final ones, and chaining
 * makes each setter return this.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingState {
    private final String uuid;
    /**
     * Wall-clock milliseconds taken once in the constructor, so it marks when this object was
     * created.
     */
    private final long timeStart;
    /**
     * The reference is final but the list stays mutable: it starts empty and addDiskVolumeInfos
     * appends to it.
     */
    private final List<FileIndexingVolumeIndex> fileIndexingVolumeIndexList;

    private FILE_INDEXING_STATE state;
    private VirtualMachine sourceVm;
    private TransporterHostInfo transporterHostInfo;
    private Credential credential;
    private Long fileIndexingSavepointId;
    private Long savepointId;
    private FileSystemIndexWriterSession session;
    private String backupRepositoryUuid;
    private String backupObjectUuid;
    private TaskFuture taskRunning;
    private TransporterHost transporterHost;

    public FileIndexingState(String uuid) {
        this.uuid = uuid;
        this.timeStart = System.currentTimeMillis();
        this.fileIndexingVolumeIndexList = new ArrayList<>();
        this.state = FILE_INDEXING_STATE.STARTED;
    }

    /**
     * Appends one new FileIndexingVolumeIndex per DTO in input order, with no duplicate check. A
     * null list throws NullPointerException from the loop.
     */
    public void addDiskVolumeInfos(List<FileIndexingDiskVolumeInfoDto> diskVolumeInfos) {
        for (FileIndexingDiskVolumeInfoDto dto : diskVolumeInfos) {
            this.fileIndexingVolumeIndexList.add(
                    new FileIndexingVolumeIndex(dto)
            );
        }
    }

    public void setFailedState() {
        this.state = FILE_INDEXING_STATE.FAILED;
    }

    public void setSuccessState() {
        this.state = FILE_INDEXING_STATE.SUCCESS;
    }

    public boolean isIndexingFailed() {
        return this.state == FILE_INDEXING_STATE.FAILED;
    }

    /**
     * True only while the status is still STARTED. Either terminal setter, or the generated
     * setState, makes it false.
     */
    public boolean isIndexingInProgress() {
        return this.state == FILE_INDEXING_STATE.STARTED;
    }

    public enum FILE_INDEXING_STATE {
        STARTED,
        SUCCESS,
        FAILED
    }
}
