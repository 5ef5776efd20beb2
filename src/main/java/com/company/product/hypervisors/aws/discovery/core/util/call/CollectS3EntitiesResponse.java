/*
 * Immutable result of collecting S3 entities: whether access succeeded, the exception from the
 * accessibility check, and buckets grouped under a String region key.
 */
package com.company.product.hypervisors.aws.discovery.core.util.call;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import software.amazon.awssdk.services.s3.model.Bucket;

@Getter
@AllArgsConstructor
public class CollectS3EntitiesResponse {
	private final boolean accessible;
	private final Throwable accessibilityCheckException;
	private final Map<String, List<Bucket>> bucketsByRegion;

}
