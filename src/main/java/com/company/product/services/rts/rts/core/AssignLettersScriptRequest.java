/*
 * Holds the input of a drive-letter assignment script: the session id and the volume list, filled
 * through the Lombok setters.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.ScriptRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The request of the script that assigns drive letters to the volumes mounted for a session.
 */
@Getter
@Setter
public class AssignLettersScriptRequest extends ScriptRequest {

    /**
     * The recovery session id.
     */
    private String sid;

    /**
     * The volumes to give drive letters to.
     */
    private List<String> volumes;

    /**
     * Only the script is set here; sid and volumes stay null until their setters are called.
     */
    public AssignLettersScriptRequest(RecoveryScript script) {
        super(script);
    }
}
