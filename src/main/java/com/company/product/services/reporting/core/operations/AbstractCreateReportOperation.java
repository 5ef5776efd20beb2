package com.company.product.services.reporting.core.operations;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the operations that create report files: they read the items to report on and brand
 * the reports with the product's logo and names.
 */
public abstract class AbstractCreateReportOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BrandingResolver brandingResolver;
}
