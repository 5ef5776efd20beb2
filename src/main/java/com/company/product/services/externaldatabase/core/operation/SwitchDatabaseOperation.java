package com.company.product.services.externaldatabase.core.operation;

import org.springframework.stereotype.Component;

/**
 * The switch of the product to another database, whose state the product shows while it runs.
 */
@Component
public class SwitchDatabaseOperation extends AbstractExternalDatabaseOperation {
}
