/*
 * Declares agent work on VMs, keyed by vid strings: getting the installer file, scanning VMs under
 * a job id and checking the scan, reading alerts, and saving, verifying, testing, updating and
 * rejecting the certificate of an agent described by a TransporterHostDto. Every call reports
 * failure with the checked VmAgentDiscoveryException.
 */
package com.company.product.api.services.agent;

import com.company.product.api.services.transporter.PingTransporterResponseDto;
import com.company.product.api.services.transporter.ScanAgentResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Remoting API of the VmAgentDiscoveryManagement action; VmAgentDiscoveryFacade implements it.
 */
public interface VmAgentDiscoveryManagement {

    /**
     * The flag picks the installer: true for Windows, false for the other one.
     */
    File downloadVmAgentInstaller(boolean isWindowsOs) throws VmAgentDiscoveryException;

    int countRunningOrFinishedState(List<String> vids) throws VmAgentDiscoveryException;

    /**
     * Maps String keys to ScanAgentResponseDto values, taking the vids as a list of strings.
     */
    Map<String, ScanAgentResponseDto> getAlerts(List<String> vids) throws VmAgentDiscoveryException;

    boolean checkAndReleaseAllVmState(List<String> vids, String jobUuid) throws VmAgentDiscoveryException;

    boolean isScanned(String jobId) throws VmAgentDiscoveryException;

    Long update(TransporterHostDto dto) throws VmAgentDiscoveryException;

    String scan(List<String> vids, String jobId) throws VmAgentDiscoveryException;

    PingTransporterResponseDto saveAgent(TransporterHostDto request) throws VmAgentDiscoveryException;

    PingTransporterResponseDto verify(TransporterHostDto dto, boolean checkState) throws VmAgentDiscoveryException;

    PingTransporterResponseDto testConnect(TransporterHostDto dto, boolean checkState) throws VmAgentDiscoveryException;

    TransporterHostDto getVmAgentByVmId(String id) throws VmAgentDiscoveryException;

    List<TransporterHostDto> getVmAgentsByVmIds(List<String> ids) throws VmAgentDiscoveryException;

    Long rejectCertificateVmAgent(TransporterHostDto dto) throws VmAgentDiscoveryException;

    TransporterHostDto getByHost(String host) throws VmAgentDiscoveryException;
}
