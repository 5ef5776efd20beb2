/*
 * A stateless Spring service that copies sign-in and user models into the authentication API's
 * DTOs field by field, using the DTOs' chained setters. Java picks the toDto overload at compile
 * time from the argument's static type. Enum-like values are turned into the API's constant types
 * through DtoHelperService.convertTo. Nothing is cached, and each call builds a new DTO.
 */
package com.company.product.services.authentication.facade;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.authentication.dto.UserDto;
import com.company.product.api.services.authentication.dto.UserInfoDto;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;

import org.springframework.stereotype.Service;

/**
 * Turns the sign-in models into the DTOs of the authentication API.
 */
@Service
public class AuthDtoHelperService {

    /**
     * Copies only id, name and permissions; the permissions are handed over as returned by
     * getPermissions.
     */
    public UserInfoDto toDto(UserInfo userInfo) {
        return new UserInfoDto()
                .setId(userInfo.getId())
                .setName(userInfo.getName())
                .setPermissions(userInfo.getPermissions());
    }

    /**
     * The user's login becomes the DTO's username; any DTO field not set here keeps the DTO's
     * default.
     */
    public UserDto toDto(User user) {
        return new UserDto()
                .setId(user.getId())
                .setUsername(user.getLogin())
                .setFullName(user.getFullName())
                .setEmail(user.getEmail());
    }

    public TwoFaInfoDto toTwoFaInfoDto(User user) {
        TwoFaInfo twoFaInfo = user.getTwoFaInfo();
        // The identity part is always filled, and the user type goes through convertTo into the
        // API's USER_TYPE.
        TwoFaInfoDto dto = new TwoFaInfoDto()
                .setId(user.getId())
                .setName(user.getName())
                .setUserType(convertTo(ApiConstants.USER_TYPE.class, user.getType()))
                .setEmail(user.getEmail())
                .setAlternativeEmail(user.getAlternativeEmail());
        // A user without TwoFaInfo gets a DTO with identity fields only, so enabled, configured,
        // method type and email status keep the DTO's defaults.
        if (twoFaInfo != null) {
            dto.setEnabled(twoFaInfo.isEnabled())
                    .setConfigured(twoFaInfo.isTwoFaConfigured())
                    .setMethodType(convertTo(ApiConstants.TWO_FA_METHOD_TYPE.class, twoFaInfo.getMethodType()))
                    .setEmailStatus(convertTo(ApiConstants.TWO_FA_EMAIL_STATUS.class, twoFaInfo.getEmailStatus()));
        }
        return dto;
    }
}
