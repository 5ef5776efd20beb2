/*
 * Turns ReportCsvSourceDataDto rows into a CSV file, in Apache Commons CSV's default format,
 * inside a folder obtained from StorageFolderService. The file is returned in a GeneratedReport
 * keyed by the CSV output type. delete finds a file by the same folder path and a name, adding the
 * .csv extension when the name lacks it, and never throws.
 */
package com.company.product.services.reporting.core.writer;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.clazz.ClassUtils;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes reports as CSV files.
 */
@Component
public class CsvReportWriter implements ReportWriter {

    /**
     * Written to the underlying writer before any record, so the file starts with it.
     */
    private static final String BOM = "\uFEFF";
    private static final String EXTENSION = ".csv";

    @Autowired
    protected StorageFolderService storageFolderService;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return Objects.equals(outputType, ReportingConstants.OUTPUT_TYPE.CSV);
    }

    /**
     * Writes the rows as comma-separated values (UTF-8, with a byte order mark unless the data
     * asks for none) to a new file named after fileName in the storage folder. A partly written
     * file is removed.
     */
    @Override
    public GeneratedReport write(String targetPath, String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data)
            throws ReportingServiceException {
        // Null data fails this check too, and the exception is thrown before any file is created.
        if (!(data instanceof ReportCsvSourceDataDto)) {
            throw new FeatureNotSupportedException("unsupported source data type: " + ClassUtils.getSimpleName(data));
        }
        ReportCsvSourceDataDto csvData = (ReportCsvSourceDataDto) data;
        // Declared outside the try so both catch blocks can delete it. It stays null if the
        // failure comes before the file exists, and FileUtils.deleteQuietly(null) does nothing.
        File target = null;
        try {
            File targetDir = storageFolderService.getFolder(targetPath);
            target = CommonUtils.createUniqueFile(targetDir, fileName, EXTENSION);
            if (target == null) {
                // This exception passes through the first catch, where target is still null, so
                // nothing is deleted.
                throw new ReportingServiceException(Lang.get("service.reporting.already.exists"));
            }
            // Resources close in reverse order, printer first and then the writer, so every record
            // is flushed and the file is complete before it is returned.
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(target.toPath()), StandardCharsets.UTF_8);
                 CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
                // Checked before the first record; writing the mark any later would put it in the
                // middle of the file.
                if (csvData.isBom()) {
                    writer.write(BOM);
                }
                for (String[] row : csvData.getRows()) {
                    // Each String[] becomes one record, so rows of different lengths give lines
                    // with different numbers of fields.
                    printer.printRecord((Object[]) row);
                }
            }
            return new GeneratedReport(CollectionUtils.map(ReportingConstants.OUTPUT_TYPE.CSV, target));
        } catch (ReportingServiceException e) {
            FileUtils.deleteQuietly(target);
            throw e;
        } catch (Throwable t) {
            FileUtils.deleteQuietly(target);
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Removes a report written earlier; nothing happens when it is not there.
     */
    @Override
    public void delete(String targetPath, String fileName) {
        try {
            File targetDir = storageFolderService.getFolder(targetPath);
            // Example: both "summary" and "summary.csv" address summary.csv in the folder.
            String name = fileName.endsWith(EXTENSION) ? fileName : fileName + EXTENSION;
            FileUtils.deleteQuietly(new File(targetDir, name));
        } catch (Throwable t) {
            // the folder is gone, and the file with it
        }
    }
}
