package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Drive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The drives read from Microsoft Graph.
 */
@Getter
@AllArgsConstructor
public class GetOneDrivesResponse {

    private final List<Drive> drives;
}
