/*
 * Returns the files gathered from transporters as an array that the public constructor fixes. Each
 * element pairs a transporter's id and name with one File.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.annotations.N;

import java.io.File;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class CollectTransporterFilesResponse {

    @Getter
    private final CollectedFileHolder[] collectedFiles;

    /**
     * Has no setters, so after construction the three fields can only be read.
     */
    public static class CollectedFileHolder{
        private Long transporterId;
        private String transporterName;
        private File file;

        /**
         * Stores all three arguments as given, with no checks; the file parameter carries the
         * project's N annotation.
         */
        public CollectedFileHolder(Long transporterId, String transporterName, @N File file) {
            this.transporterId = transporterId;
            this.transporterName = transporterName;
            this.file = file;
        }

        public Long getTransporterId() {
            return transporterId;
        }

        public String getTransporterName() {
            return transporterName;
        }

        public File getFile() {
            return file;
        }
    }
}
