/*
 * Declares registration of a user, checks on an instance id and an email address, and the steps of
 * sending an encoded CRM bundle. The three bundle calls, isReadyToSendCrmBundle,
 * createEncodedCrmBundle and markSendCrmBundleCompleted, all take the same isLast flag. Failures
 * come as RegistrationManagementException.
 */
package com.company.product.api.services.registration;

import com.company.product.api.services.registration.dto.EncodedCrmBundleDto;

/**
 * Remoting API of the RegistrationManagement action; RegistrationFacade implements it.
 */
public interface RegistrationManagement {

    void register(String fullname, String username, String email, String password, String ec2InstanceId) throws RegistrationManagementException;

    boolean checkAwsInstanceId(String instanceId) throws RegistrationManagementException;

    boolean checkUserEmailNonPublic(String email) throws RegistrationManagementException;

    boolean checkUserEmailNonFake(String email) throws RegistrationManagementException;

    void markSendCrmBundleCompleted(boolean isLast) throws RegistrationManagementException;

    boolean isReadyToSendCrmBundle(boolean isLast) throws RegistrationManagementException;

    EncodedCrmBundleDto createEncodedCrmBundle(boolean isLast) throws RegistrationManagementException;
}
