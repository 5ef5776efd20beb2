/*
 * Data the recovered users report is rendered from: the report header and the list of restored
 * users with their names, logins and assigned passwords.
 */
package com.company.product.services.rts.msad.core.dto;

import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What the recovered users report shows: its header and the users.
 */
@Data
@Accessors(chain = true)
public class RecoveredUserInfoDto {

    private HeaderInfoDto headerInfo;

    private List<MsAdUserInfo> userList;
}
