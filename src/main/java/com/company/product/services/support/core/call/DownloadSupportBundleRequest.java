/*
 * Holds only the bundle whose zip file is asked for, set through a chained setter.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.support.bundle.model.SupportBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the file of a made support bundle.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadSupportBundleRequest {

    private SupportBundle supportBundle;
}
