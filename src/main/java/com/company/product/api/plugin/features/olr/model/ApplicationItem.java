package com.company.product.api.plugin.features.olr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

/**
 * An item of an application (a mailbox folder, an email, a directory object, a database table,
 * a team, a drive item, ...) that an application item recovery session lists.
 */
public interface ApplicationItem extends NamedRestorableItem {
}
