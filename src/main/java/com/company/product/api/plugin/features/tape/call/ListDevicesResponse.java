/*
 * Keeps drives and libraries in two separate lists. Either list is null when the no-argument
 * constructor is used and no setter is called, and the two-argument constructor stores the given
 * lists without copying them.
 */
package com.company.product.api.plugin.features.tape.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The standalone drives and libraries a transporter sees.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class ListDevicesResponse {

    private List<PluginTapeStandaloneDrive> drives;
    private List<PluginTapeLibrary> libraries;

    public ListDevicesResponse(List<PluginTapeStandaloneDrive> drives, List<PluginTapeLibrary> libraries) {
        this.drives = drives;
        this.libraries = libraries;
    }
}
