/*
 * Holds one NAS query for a transporter, built with chained setters.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks a transporter about a NAS share it mounts: the share's capacity, the folders under a
 * target folder, or whether a folder exists.
 */
@Getter
@Setter
@ToString(exclude = {"password"})
@Accessors(chain = true)
public class CollectNasInfoRequest {

    public enum COMMAND {GET_SHARE_INFO, LIST_FOLDER, CHECK_FOLDER}

    public enum CONNECTION_TYPE {CIFS, NFS}

    // The transporter travels inside this request, unlike in collectFileLevelInfo, which takes it
    // as a separate argument.
    private TransporterHostInfo transporterHostInfo;
    private COMMAND command;
    private String hostName;
    private CONNECTION_TYPE connectionType;
    private String path;
    private String username;
    // Left out of toString, so the request can be logged without it.
    private String password;
    private String advancedMountOptions;
    private String targetFolder;
}
