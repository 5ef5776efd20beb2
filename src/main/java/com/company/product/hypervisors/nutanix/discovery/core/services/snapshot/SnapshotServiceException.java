/*
 * Exception type for snapshot service failures, extending GenericServiceException. Its four
 * constructors pass the message and the cause straight to the parent.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.snapshot;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Wraps any failure raised by the snapshot service methods, which catch Throwable.
 */
public class SnapshotServiceException extends GenericServiceException {

  public SnapshotServiceException() {
    super();
  }

  public SnapshotServiceException(final String message) {
    super(message);
  }

  public SnapshotServiceException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public SnapshotServiceException(final Throwable cause) {
    super(cause);
  }
}
