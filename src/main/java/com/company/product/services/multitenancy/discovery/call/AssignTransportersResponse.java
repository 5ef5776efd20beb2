/*
 * Gathers AssignTransportersPerTypeResponse entries keyed by transporter type, and reports whether
 * any of them failed and which transporters failed across all types.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of assigning the master's transporters to a tenant, per transporter type.
 */
@Getter
@ToString
public class AssignTransportersResponse {

    /**
     * LinkedHashMap keeps the types in the order they were added, so the merged failure list
     * follows that order. Adding the same type again replaces its earlier response.
     */
    private final Map<Object, AssignTransportersPerTypeResponse> responses = new LinkedHashMap<>();

    public AssignTransportersResponse addResponse(Object type, AssignTransportersPerTypeResponse response) {
        responses.put(type, response);
        return this;
    }

    public boolean hasError() {
        for (AssignTransportersPerTypeResponse response : responses.values()) {
            // A type counts as failed if it has a critical error or at least one failed
            // unassignment. An empty map gives false.
            if (response.isHasCriticalError() || !getFailed(response).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The transporters that could not be unassigned, of every type.
     */
    public List<TransporterHostDto> getTransporterUnassignedFailed() {
        // Builds a fresh list on each call. For example, type A with two failures and type B with
        // one give three entries, with A's first.
        List<TransporterHostDto> failed = new ArrayList<>();
        for (AssignTransportersPerTypeResponse response : responses.values()) {
            failed.addAll(getFailed(response));
        }
        return failed;
    }

    private static List<TransporterHostDto> getFailed(AssignTransportersPerTypeResponse response) {
        // Null is read as no failures, so callers never get a null list.
        return response.getTransporterUnassignedFailed() == null ? Collections.emptyList() : response.getTransporterUnassignedFailed();
    }
}
