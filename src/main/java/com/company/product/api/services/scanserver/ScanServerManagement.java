/*
 * Declares the remote calls that list, read, save and remove scan servers and test antivirus use.
 * list pages through a ListRequest and returns short entries, while get returns the full
 * ScanServerDto by id. save returns a Long id. canRemove returns an OperationCheckResponseDto
 * alongside remove, so a caller can check before removing. Failures come as
 * ScanServerManagementException.
 */
package com.company.product.api.services.scanserver;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.api.services.scanserver.dto.ScanServerDto;
import com.company.product.api.services.scanserver.dto.ScanServerShortDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableRequestDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableResponseDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remoting API of the ScanServerManagement action; ScanServerFacade implements it.
 */
public interface ScanServerManagement {

    ListResponse<ScanServerShortDto> list(ListRequest request) throws ScanServerManagementException;

    ScanServerDto get(Long id) throws ScanServerManagementException;

    Long save(ScanServerDto scanServerDto) throws ScanServerManagementException;

    OperationCheckResponseDto canRemove(Long id) throws ScanServerManagementException;

    void remove(Long id) throws ScanServerManagementException;

    TestAntivirusAvailableResponseDto testAntivirusAvailable(TestAntivirusAvailableRequestDto requestDto) throws ScanServerManagementException;

    /**
     * Returns a list of responses, whereas testAntivirusAvailable returns a single one.
     */
    List<TestAntivirusAvailableResponseDto> testMalwareDetectionSettings(MalwareDetectionDto dto) throws ScanServerManagementException;
}
