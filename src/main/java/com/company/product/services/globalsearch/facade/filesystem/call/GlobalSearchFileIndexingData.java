package com.company.product.services.globalsearch.facade.filesystem.call;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileIndexingTask;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;

import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Данные поиска по индексу файлов.
 */
@Data
@Accessors(chain = true)
public class GlobalSearchFileIndexingData {

    /**
     * Время обновления данных о поиске.
     */
    private long updateTime;

    /**
     * Время начала поиска.
     */
    private long timeStartSearch;

    /**
     * Количество файлов для обработки.
     */
    private int searchProgressFilesTotal = 100;

    /**
     * Количество обработанных файлов.
     */
    private int searchProgressFilesProcessed = 100;

    /**
     * Найденные значения.
     */
    private TreeSet<FileSystemInfoItemDto> foundItems = new TreeSet<>();

    /**
     * Текущий процесс сбора данных.
     */
    private GlobalSearchFileIndexingTask task;

    /**
     * Job для проверки.
     */
    private ScheduledFuture checkAliveJob;

    /**
     * Null means no search parameters are attached yet. Both progress counters start at 100, so a
     * holder with no running search reads as fully processed.
     */
    private FileIndexingSearchParamDto searchParamDto = null;
}
