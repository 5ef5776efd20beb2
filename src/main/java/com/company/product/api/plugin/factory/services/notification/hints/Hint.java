package com.company.product.api.plugin.factory.services.notification.hints;

import java.io.Serializable;

/**
 * Extra information a plugin attaches to a notification; the program picks each kind out by its
 * exact class.
 */
public interface Hint extends Serializable {
}
