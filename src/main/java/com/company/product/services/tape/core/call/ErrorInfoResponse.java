/*
 * Immutable result of mapping a tape failure: an alarm, an alert text and a reason text, each null
 * when not produced.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.DescriptionAware;

import lombok.Getter;

/**
 * What a tape failure comes to: the alarm to raise, the alert text for the device and the reason
 * text. Any of them may be null.
 */
@Getter
public class ErrorInfoResponse {

    private final BasicEvent alarm;
    private final String alert;
    private final String reasonText;

    public ErrorInfoResponse(@N BasicEvent alarm, @N String alert, @N String reasonText) {
        this.alarm = alarm;
        this.alert = alert;
        this.reasonText = reasonText;
    }

    /**
     * The alarm's own text; the reason text when there is no alarm.
     */
    public String getAlarmDescription() {
        // An alarm supplies text only when it implements DescriptionAware. A null alarm, or one
        // without a description, falls back to reasonText, which may itself be null; for example,
        // alarm null and reasonText "x" gives "x".
        return alarm instanceof DescriptionAware ? ((DescriptionAware) alarm).getDescription() : reasonText;
    }
}
