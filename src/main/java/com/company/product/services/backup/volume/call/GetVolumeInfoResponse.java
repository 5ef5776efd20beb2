/*
 * Immutable result of a volume-info lookup; the size of one volume is derived from the total and
 * the count, not stored.
 */
package com.company.product.services.backup.volume.call;

import lombok.Getter;

/**
 * The repository volumes attached to an EC2 instance under external device names: their total
 * size, how many there are and the type of the first one.
 */
@Getter
public class GetVolumeInfoResponse {
    private final long externalCapacity;
    private final int externalChunkCount;
    private final String volumeType;

    public GetVolumeInfoResponse(long externalCapacity, int externalChunkCount, String volumeType) {
        this.externalCapacity = externalCapacity;
        this.externalChunkCount = externalChunkCount;
        this.volumeType = volumeType;
    }

    /**
     * The size of one volume; 0 when there are none.
     */
    public long getExternalChunkSize() {
        // Integer division drops the remainder, so 3 volumes totalling 100 bytes give 33; a zero
        // count returns 0 instead of dividing by zero.
        return externalChunkCount == 0 ? 0 : externalCapacity / externalChunkCount;
    }
}
