/*
 * Checks how the tape-library exception processing service turns a failure into an
 * ErrorInfoResponse that carries an alarm event, a reason text and an alert text. Each test gets a
 * fresh service from service(), which plants an alerter by reflection. It then sends a throwable,
 * optional from and to slots, an optional cartridge and an ACTION through handle(). handle() wraps
 * them with the fixed library lib1 and transporter th1 into one ErrorInfoRequest. Expected texts
 * are built from the same Lang keys, so the assertions hold for whatever the loaded language
 * bundle says.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeBusyException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest.ACTION;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError182;
import com.company.product.services.tape.core.event.EventError184;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TapeLibraryExceptionProcessingServiceTest {

    /**
     * Shared by every test through handle(); the cast is needed because setName returns a wider
     * type than TapeLibrary.
     */
    private final TapeLibrary library = (TapeLibrary) new TapeLibrary().setName("lib1");
    private final TapeCartridge cartridge = new TapeCartridge().setName("C0001");

    /**
     * Builds a new service on each call, so no alerter state carries over between requests.
     */
    private static TapeLibraryExceptionProcessingService service() {
        TapeLibraryExceptionProcessingService service = new TapeLibraryExceptionProcessingService();
        // The alerter field is private, so Spring's ReflectionUtils finds it and must make it
        // accessible before setField can write it.
        Field field = ReflectionUtils.findField(TapeLibraryExceptionProcessingService.class, "alerter");
        ReflectionUtils.makeAccessible(field);
        // The alerter gets two test loggers and null for its third argument.
        ReflectionUtils.setField(field, service, new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        return service;
    }

    /**
     * Every request uses the same library and a transporter host named th1, so alert texts can be
     * matched against lib1 and th1; the second request argument is always null here.
     */
    private ErrorInfoResponse handle(Throwable t, TapeLibrarySlot from, TapeLibrarySlot to, TapeCartridge cartridge, ACTION action) {
        return service().getErrorInfo(new ErrorInfoRequest(t, null, library, new TransporterHost().setName("th1"), from, to, cartridge, action));
    }

    /**
     * A plugin-side failure whose reason selects the mapping branch; its message, plugin failed,
     * surfaces as the reason text in the IO error case.
     */
    private static TapeException plugin(TapeConstants.REASON reason) {
        return new TapeException("plugin failed").setReason(reason);
    }

    /**
     * A normal slot with only its index set; the index is what the empty or full alert reports.
     */
    private static TapeLibrarySlot slot(int index) {
        return (TapeLibrarySlot) new TapeLibraryNormalSlot().setIndex(index);
    }

    /**
     * The localized library type name, which every library alert embeds right after the library
     * name.
     */
    private String libraryType() {
        return Lang.get("common.type.tapelibrary");
    }

    @Test
    void aBusyDriveRaisesNoAlarmWhileTheLibraryIsSetUpAndIsTiedToTheCartridgeOtherwise() {
        // On CREATE a busy drive yields no alarm at all, only the drive-busy reason and a
        // component-busy alert naming the drive type.
        ErrorInfoResponse create = handle(plugin(TapeConstants.REASON.TAPE_DRIVE_BUSY), null, null, null, ACTION.CREATE);
        assertNull(create.getAlarm());
        assertEquals(Lang.get("services.tape.reason.error.drive_busy"), create.getReasonText());
        assertEquals(Lang.get("services.tape.alert.library.component.is.busy", "lib1", libraryType(), Lang.get("common.type.drive")), create.getAlert());

        // Outside CREATE the alarm type depends on action and cartridge: REFRESH gives
        // EventError216, SCAN with a cartridge gives EventError228, and SCAN without one gives
        // EventError257.
        assertTrue(handle(plugin(TapeConstants.REASON.TAPE_DRIVE_BUSY), null, null, null, ACTION.REFRESH).getAlarm() instanceof EventError216);
        assertTrue(handle(plugin(TapeConstants.REASON.TAPE_DRIVE_BUSY), null, null, cartridge, ACTION.SCAN).getAlarm() instanceof EventError228);
        assertTrue(handle(plugin(TapeConstants.REASON.TAPE_DRIVE_BUSY), null, null, null, ACTION.SCAN).getAlarm() instanceof EventError257);
    }

    @Test
    void anEmptyContainerIsTheOneMovedFromAndAFullOneTheOneMovedTo() {
        // MEDIA_SLOT_EMPTY reports the source slot: of slots 5 and 7 the alert names 5, and the
        // alarm is EventError182.
        ErrorInfoResponse empty = handle(plugin(TapeConstants.REASON.MEDIA_SLOT_EMPTY), slot(5), slot(7), cartridge, ACTION.SCAN);
        assertTrue(empty.getAlarm() instanceof EventError182);
        assertEquals(Lang.get("services.tape.alert.library.container.is.empty.or.full", "lib1", libraryType(), Lang.get("common.type.slot"), 5,
                Lang.get("services.tape.reason.type.empty")), empty.getAlert());

        // MEDIA_SLOT_FULL reports the destination instead, so the alert names slot 7; for this
        // EJECT with a cartridge the alarm is EventError228.
        ErrorInfoResponse full = handle(plugin(TapeConstants.REASON.MEDIA_SLOT_FULL), slot(5), slot(7), cartridge, ACTION.EJECT);
        assertTrue(full.getAlarm() instanceof EventError228);
        assertEquals(Lang.get("services.tape.reason.error.slot_full"), full.getReasonText());
        assertEquals(Lang.get("services.tape.alert.library.container.is.empty.or.full", "lib1", libraryType(), Lang.get("common.type.slot"), 7,
                Lang.get("services.tape.reason.type.full")), full.getAlert());
    }

    @Test
    void otherPluginReasonsFallBackToTheTransporterOrHardwareFailure() {
        // TRANSPORTER_UNAVAILABLE raises EventError184, and the alert names the transporter host
        // th1 after the library.
        ErrorInfoResponse lost = handle(plugin(TapeConstants.REASON.TRANSPORTER_UNAVAILABLE), null, null, null, ACTION.REFRESH);
        assertTrue(lost.getAlarm() instanceof EventError184);
        assertEquals(Lang.get("services.tape.alert.transporter.unavailable", "lib1", libraryType(), "th1"), lost.getAlert());

        // For an IO error the exception's own message becomes the reason text, and the alert names
        // the cartridge C0001.
        ErrorInfoResponse io = handle(plugin(TapeConstants.REASON.TAPE_DEVICE_IO_ERROR), null, null, cartridge, ACTION.ERASE);
        assertEquals("plugin failed", io.getReasonText());
        assertEquals(Lang.get("services.tape.alert.hardware.failure.cartridge", "lib1", libraryType(), "C0001"), io.getAlert());
    }

    @Test
    void localFailuresAreMappedByTypeAndABusyCartridgeMeansABusyChangerOnlyWhileMoving() {
        // Locally raised failures are mapped by exception class: a TapeLibraryBusyException
        // becomes library-not-granted, with an alert text that takes no arguments.
        ErrorInfoResponse locked = handle(new TapeLibraryBusyException("locked"), null, null, null, ACTION.SCAN);
        assertEquals(Lang.get("services.tape.reason.error.library_not_granted"), locked.getReasonText());
        assertEquals(Lang.get("services.tape.alert.library.is.busy"), locked.getAlert());

        // The same TapeCartridgeBusyException reads as a busy changer during MOVE but as
        // cartridge-not-granted during SCAN.
        assertEquals(Lang.get("services.tape.reason.error.changer_busy"),
                handle(new TapeCartridgeBusyException("in use"), null, null, cartridge, ACTION.MOVE).getReasonText());
        assertEquals(Lang.get("services.tape.reason.error.cartridge_not_granted"),
                handle(new TapeCartridgeBusyException("in use"), null, null, cartridge, ACTION.SCAN).getReasonText());

        // Any other throwable falls through to EventError257, and its message is reused as both
        // the reason and the alert text.
        ErrorInfoResponse other = handle(new IllegalStateException("cable pulled"), null, null, null, ACTION.DETACH);
        assertTrue(other.getAlarm() instanceof EventError257);
        assertEquals("cable pulled", other.getReasonText());
        assertEquals("cable pulled", other.getAlert());
    }
}
