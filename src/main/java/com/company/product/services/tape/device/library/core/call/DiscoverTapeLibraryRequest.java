/*
 * Describes a refresh of one library: which library, the job it belongs to, how deep the refresh
 * goes, and whether a detached library is passed over.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes a library. A SIMPLE refresh reads the cartridges in the drives only; a FULL refresh
 * also loads every unknown cartridge of the slots into a drive to read it; AUTO is the periodic
 * refresh. A detached library is skipped when ignoreDetached is set.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverTapeLibraryRequest extends AsyncSupportedRequest {

    /**
     * The type sets how much hardware work a refresh does, because only FULL moves cartridges from
     * the slots into drives.
     */
    public enum TYPE {
        SIMPLE,
        FULL,
        AUTO
    }

    private TapeLibrary tapeLibrary;
    private Job job;
    private TYPE type = TYPE.SIMPLE;
    /**
     * False by default, so a detached library is refreshed unless the caller asks for it to be
     * skipped.
     */
    private boolean ignoreDetached;
}
