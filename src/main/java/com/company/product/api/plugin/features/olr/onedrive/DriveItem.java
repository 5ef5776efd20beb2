/*
 * File or folder model whose Lombok getters also satisfy the item interfaces: getPath, generated
 * for the path field, answers PathableRestorableItem. size is a primitive long, so it reads 0 when
 * it has not been set.
 */
package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A file or folder of a OneDrive drive, with the path of the folder it is in.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class DriveItem implements ApplicationItem, PathableRestorableItem {

    private String identifier;
    private String name;
    private String path;
    private long size;
    private DateTime modified;
    private TYPE type;

    public enum TYPE {FILE, FOLDER}
}
