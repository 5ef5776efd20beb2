package com.company.product.services.realtime.dto;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Collect log response.
 *
 */
@AllArgsConstructor
public class CollectLogResponse {

    /** The list of collected files */
    @Getter
    private final List<CollectedFileHolder> collectedFiles;

    /**
     * Represents a collected file for a host.
     *
     */
    public static class CollectedFileHolder {
        /**
         * Both fields are assigned once in the constructor and have no setters.
         */
        private String host;
        private File file;

        /**
         * Constructor
         *
         * @param host The host
         * @param file The file
         */
        public CollectedFileHolder(String host, @N File file) {
            // The arguments are stored as given, with no check or copy.
            this.host = host;
            this.file = file;
        }

        /**
         * @return The host
         */
        public String getHost() {
            return host;
        }

        /**
         * @return The collected file
         */
        public File getFile() {
            return file;
        }
    }
}
