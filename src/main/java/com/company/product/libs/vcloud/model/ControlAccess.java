/*
 * Mutable access settings of a vApp with Lombok accessors; the map of levels per principal has no
 * setter and is filled through its getter, keeping insertion order.
 */
package com.company.product.libs.vcloud.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Who may use a vApp: whether it is shared with the whole organization and at which level, and
 * the level of each user or group, keyed by its href.
 */
@Getter
@Setter
@ToString
public class ControlAccess {

    private Boolean isSharedToEveryone;

    private String everyoneAccessLevel;

    private final Map<String, String> accessSettingMap = new LinkedHashMap<>();
}
