/*
 * Names a slot of a tape library by its index and type, so that requests can say which place to
 * use.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A slot of a tape library by its index and type.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class PluginTapeLibrarySlot {

    /**
     * Boxed, so null until set; the type tells which kind of slot the index refers to.
     */
    private Integer index;
    private TapeConstants.TAPE_SLOT_TYPE type;

    public PluginTapeLibrarySlot(Integer index, TapeConstants.TAPE_SLOT_TYPE type) {
        this.index = index;
        this.type = type;
    }
}
