/*
 * Shared helpers for the device-specific job integrations: re-reading a cartridge from storage,
 * choosing the reason text of a failed activity, and writing the capacity and free space the
 * plugin reported into the stored cartridge. Every failure reaches the caller as a
 * TapeServiceException.
 */
package com.company.product.services.tape.device.core.integration;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the library and the standalone drive integrations share.
 */
public abstract class AbstractTapeDeviceJobServiceIntegration implements TapeDeviceJobServiceIntegration {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /**
     * The cartridge as stored now.
     */
    protected TapeCartridge reload(TapeCartridge cartridge) throws TapeServiceException {
        try {
            // Looked up by id, so the caller's possibly stale object only supplies the id; a
            // deleted cartridge yields null and is reported as gone.
            TapeCartridge local = tapeCartridgeService.getById(cartridge.getId());
            if (local == null) {
                throw new TapeServiceException("tape cartridge " + cartridge.getId() + " no longer exists");
            }
            return local;
        } catch (TapeServiceException e) {
            // Rethrown as is so the "no longer exists" exception is not wrapped a second time; any
            // other failure is wrapped below.
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * The reason of a failed activity: the one given, else the description of the latest alarm.
     */
    protected static String getFailedReason(@N String reason, @N Event latestEvent) {
        // An explicit reason always wins, even when an event is given; with both null the result
        // is null.
        if (reason != null) {
            return reason;
        }
        return latestEvent != null ? latestEvent.getDescription() : null;
    }

    /**
     * Stores the capacity and free space that the plugin read from the cartridge in the drive.
     */
    protected void storeFreeSpace(TapeCartridge cartridge, @N PluginTapeCartridge pluginCartridge) throws TapeServiceException {
        // When the plugin gave nothing, or neither value, the stored cartridge is left untouched
        // and only an info line is logged.
        if (pluginCartridge == null || (pluginCartridge.getCapacity() == null && pluginCartridge.getFreeSpace() == null)) {
            alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.free.space.unknown");
            return;
        }
        try {
            // The cartridge is reattached inside the write callback so the changes land on the
            // stored entity; a value the plugin left null keeps its stored figure, e.g. a known
            // capacity with a null free space updates only the capacity and the timestamp.
            gr.write(() -> {
                TapeCartridge local = gr.reattach(cartridge);
                if (pluginCartridge.getCapacity() != null) {
                    local.setCapacity(pluginCartridge.getCapacity());
                }
                if (pluginCartridge.getFreeSpace() != null) {
                    local.setFreeSpace(pluginCartridge.getFreeSpace());
                }
                local.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(local);
            });
            alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.free.space.updated",
                    pluginCartridge.getCapacity(), pluginCartridge.getFreeSpace());
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }
}
