/*
 * Serves as the open result type of NasFlrSession, carrying the share's top folders as an
 * FlrFolder array. The no-argument constructor leaves folders null until setFolders is called.
 */
package com.company.product.api.plugin.features.nas.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What opening a NAS backup session found: the top folders of the backed-up share.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class NasOpenResult implements Result {

    private FlrFolder[] folders;

    public NasOpenResult(FlrFolder[] folders) {
        this.folders = folders;
    }
}
