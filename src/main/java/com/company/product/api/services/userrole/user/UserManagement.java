/*
 * Service contract for user administration. It reads and lists users, creates and edits local
 * users, edits AD users, enables, disables and deletes users, and assigns roles. It also covers
 * profile and password changes, two-factor setup and app passwords. Every method declares the
 * checked UserManagementException. Bulk calls take Long varargs, so a caller may pass several ids,
 * an array, or none.
 */
package com.company.product.api.services.userrole.user;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.twofa.call.BackupCodePdfExportRequest;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoRequest;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoResponse;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.api.services.userrole.user.call.UserListRequest;
import com.company.product.api.services.userrole.user.dto.ADGroupsUsersDto;
import com.company.product.api.services.userrole.user.dto.ChangeUserPasswordDto;
import com.company.product.api.services.userrole.user.dto.ChangeUserProfileDto;
import com.company.product.api.services.userrole.user.dto.UserBasicInfoDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.api.services.userrole.user.dto.UserPermissionAndStatusDto;
import com.company.product.ui.api.filter.ListResponse;

import java.io.File;
import java.util.HashMap;

/**
 * Remoting API of the UserManagement action; UserFacade implements it.
 */
public interface UserManagement {

    UserDto getUser(Long id) throws UserManagementException;

    /**
     * listUsers and getListUsers take and return the same types, so their signatures alone do not
     * tell them apart.
     */
    ListResponse<UserBasicInfoDto> listUsers(UserListRequest request) throws UserManagementException;

    ListResponse<UserBasicInfoDto> getListUsers(UserListRequest request) throws UserManagementException;

    /**
     * Local users are created and updated here, while this interface only offers an update for AD
     * users.
     */
    void createLocalUser(UserDto instance) throws UserManagementException;

    void updateLocalUser(UserDto instance) throws UserManagementException;

    void updateADUser(UserDto instance) throws UserManagementException;

    void disableUsers(Long... ids) throws UserManagementException;

    void enableUsers(Long... ids) throws UserManagementException;

    void deleteUsers(Long... ids) throws UserManagementException;

    /**
     * The role id comes first because a varargs parameter must be last; the ids after it are the
     * users.
     */
    void assignRoleForUsers(Long roleId, Long... ids) throws UserManagementException;

    boolean isUsernameExist(String username, String oldUsername) throws UserManagementException;

    boolean isEmailExist(String username, String email, Long userId) throws UserManagementException;

    void changeLocalUserProfile(ChangeUserProfileDto dto) throws UserManagementException;

    void changeLocalUserPassword(ChangeUserPasswordDto dto) throws UserManagementException;

    void assignTenantRoleForADGroupsOrUsers(ADGroupsUsersDto instance) throws UserManagementException;

    UserPermissionAndStatusDto getPermissionAndStatusUser(Long id) throws UserManagementException;

    boolean checkForcedLogoutBeforeAndReset(Long id) throws UserManagementException;

    UpdateTwoFaInfoResponse updateTwoFaInfo(UpdateTwoFaInfoRequest request) throws UserManagementException;

    /**
     * Both exportBackupCodePdf and downloadActiveDcAppPassword hand back a java.io.File, a path
     * the caller reads, not the bytes.
     */
    File exportBackupCodePdf(BackupCodePdfExportRequest request) throws UserManagementException;

    /**
     * Same varargs shape: the Boolean choice comes first, then the user ids.
     */
    void enableTwoFa(Boolean enable, Long... idList) throws UserManagementException;

    /**
     * The method type is an enum reference, so null can be passed.
     */
    void updateTwoFaVerifyMethod(Long id,ApiConstants.TWO_FA_METHOD_TYPE verifyMethod) throws UserManagementException;

    boolean isTwoFaAlreadyApplied() throws UserManagementException;

    TwoFaInfoDto resetTwoFaConfig() throws UserManagementException;

    HashMap<String, String> getPairingKey() throws UserManagementException;

    void generateActiveDcAppPassword(Long... ids) throws UserManagementException;

    void deleteActiveDcAppPassword(Long... ids) throws UserManagementException;

    File downloadActiveDcAppPassword(Long... ids) throws UserManagementException;
}
