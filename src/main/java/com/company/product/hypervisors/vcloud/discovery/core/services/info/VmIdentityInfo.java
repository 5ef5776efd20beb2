/*
 * Is a fixed value built by Lombok's all-args constructor, which takes the fields in declaration
 * order. empty() is the shortcut for a VM that has nothing beyond its two names.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.info;

import com.company.product.services.core.annotations.N;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What identifies a vCenter VM of a vCloud Director: its names and ids in vCenter, where its
 * configuration lives, its guest, hardware version and MAC addresses, and the uuid the product
 * tagged it with. Only the name and managed object id are known for a VM without configuration.
 */
@Getter
@ToString
@AllArgsConstructor
public class VmIdentityInfo {

    private final String name;

    private final String morId;

    @N
    private final String hwUuid;

    @N
    private final String instanceUuid;

    @N
    private final String locationId;

    @N
    private final String vmPathName;

    @N
    private final String guestId;

    @N
    private final String version;

    /**
     * Never null when built by empty(), which passes an empty immutable list, so such callers can
     * loop over it without a check.
     */
    private final List<String> macs;

    @N
    private final String customUuid;

    /**
     * Keeps the constructor's argument order: name and morId, then null for every field except
     * macs, which is the ninth argument.
     */
    public static VmIdentityInfo empty(String name, String morId) {
        return new VmIdentityInfo(name, morId, null, null, null, null, null, null, Collections.emptyList(), null);
    }
}
