/*
 * Holds one file-level query, built with chained setters in one expression, such as new
 * CollectFileLevelInfoRequest().setCommand(COMMAND.CHECK_FOLDER).setTargetFolder(path).
 */
package com.company.product.api.plugin.features.transporter.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks the transporter on a physical machine about its file system: list a folder, check that a
 * folder exists, or tell where a volume is mounted.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectFileLevelInfoRequest {

    public enum COMMAND {LIST_FOLDER, CHECK_FOLDER, GET_MOUNTED_ON}

    /**
     * Names the machine; the transporter is passed to collectFileLevelInfo next to this request.
     */
    private Long physicalDiscoveryItemId;
    private COMMAND command;
    private String targetFolder;
    private String volumeName;
}
