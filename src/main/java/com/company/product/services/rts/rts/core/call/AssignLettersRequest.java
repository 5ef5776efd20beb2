/*
 * Carries an agent session context, a list of volumes and a transporter flag, with Lombok
 * generating getters, chained setters, equals, hashCode and toString.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class AssignLettersRequest {
    private AgentSessionContext contexts;
    private List<String> volumes;
    private Boolean useTransporter;

    /**
     * The primitive boolean parameter is autoboxed, so this constructor never leaves
     * useTransporter null, although the setter can.
     */
    public AssignLettersRequest(AgentSessionContext contexts, List<String> volumes, boolean useTransporter) {
        this.contexts = contexts;
        this.volumes = volumes;
        this.useTransporter = useTransporter;
    }
}
