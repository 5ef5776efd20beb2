/*
 * Result of opening a file-level session that holds only the top folders. Lombok adds a
 * no-argument constructor, getters, chainable setters and toString.
 */
package com.company.product.api.plugin.features.filelevel.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What opening a file-level backup session found: the top folders of the backup.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class FileLevelOpenResult implements Result {

    /**
     * Stored as given rather than copied, so later changes to the array show through.
     */
    private FlrFolder[] folders;

    public FileLevelOpenResult(FlrFolder[] folders) {
        this.folders = folders;
    }
}
