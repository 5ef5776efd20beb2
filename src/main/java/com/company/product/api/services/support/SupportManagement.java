/*
 * Declares the remote calls for support bundles: reading their state, creating, downloading,
 * sending, cancelling, dismissing and removing them, plus a thread dump download and the logging
 * settings. Bundles are addressed by the Long id carried in SupportBundleDto, and file results
 * come back as java.io.File.
 */
package com.company.product.api.services.support;

import com.company.product.api.services.support.dto.CreateSupportBundleCommand;
import com.company.product.api.services.support.dto.LoggingSettingsDto;
import com.company.product.api.services.support.dto.SupportBundleDto;
import com.company.product.api.services.support.dto.SupportStateDto;

import java.io.File;

/**
 * Remoting API of the SupportManagement action; SupportFacade implements it.
 */
public interface SupportManagement {

    /**
     * Returns all bundles at once in one SupportStateDto rather than a page.
     */
    SupportStateDto getStateSnapshot() throws SupportManagementException;

    SupportBundleDto getLastSupportBundle() throws SupportManagementException;

    File createBundle(CreateSupportBundleCommand command, File attachment) throws SupportManagementException;

    File downloadBundle(Long id, Integer clientTimeOffsetToUtc) throws SupportManagementException;

    File downloadThreadDump() throws SupportManagementException;

    void sendBundle(Long id) throws SupportManagementException;

    void removeBundle(Long id) throws SupportManagementException;

    void cancelBundle(Long id) throws SupportManagementException;

    void dismissBundle(Long id) throws SupportManagementException;

    void setLoggingSettings(LoggingSettingsDto dto) throws SupportManagementException;

    LoggingSettingsDto getLoggingSettings() throws SupportManagementException;
}
