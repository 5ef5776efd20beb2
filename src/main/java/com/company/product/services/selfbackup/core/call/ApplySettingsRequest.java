/*
 * Carries self-backup settings to apply: schedule, retention, chosen repositories or all of them,
 * encryption password id, and whether file indexing data is included. Lombok generates chained
 * accessors.
 */
package com.company.product.services.selfbackup.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ApplySettingsRequest {

    private boolean allRepositories;

    private String schedule;

    private int retention;

    private List<Long> repositoryIds;

    private Long encryptionPasswordId;

    private boolean includeFileIndexingData;
}
