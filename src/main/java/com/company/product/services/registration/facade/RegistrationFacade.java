/*
 * Exposes registration and CRM-bundle actions as a remote API, checking inputs and then passing
 * each call to RegistrationService. Calls that act on the current user first fetch that user from
 * AuthenticationService and pass it along. When ConfigurationInfoService reports a local EC2
 * instance id, registration goes ahead only if the caller supplies that same id. When no local id
 * is reported, the check is skipped. Most methods wrap failures from the service layer in
 * RegistrationManagementException, so remote callers see a single exception type.
 */
package com.company.product.services.registration.facade;

import com.company.product.api.services.registration.RegistrationManagement;
import com.company.product.api.services.registration.RegistrationManagementException;
import com.company.product.api.services.registration.dto.EncodedCrmBundleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.registration.core.RegistrationService;
import com.company.product.services.registration.core.call.CreateEncodedCrmBundleResponse;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.instrumentation.RunOneAtATime;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(RegistrationManagement.class)
public class RegistrationFacade implements RegistrationManagement
{

	@Autowired
	private RegistrationService registrationService;
	@Autowired
	private ConfigurationInfoService configurationInfoService;
	@Autowired
	private AuthenticationService authenticationService;

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void register(String fullname, String username, String email, String password,
		@N String ec2InstanceId) throws RegistrationManagementException
	{
		try
		{
			// The check applies only when a local instance id is configured, and the nullable
			// ec2InstanceId is ignored otherwise. Example: with local id "i-1", an argument of
			// "i-1" proceeds, while null or "i-2" is rejected.
			if (isRunningOnEc2Instance() && !isLocalEc2InstanceId(ec2InstanceId))
			{
				String reason = Lang.get("services.registration.crm.bundle.account.setup.fail4");
				// This throw is inside the try, so the catch below wraps it again in a new
				// RegistrationManagementException.
				throw new RegistrationManagementException(reason);
			}
			registrationService.register(fullname, username, email, password);
		}
		catch (Exception e)
		{
			throw new RegistrationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public boolean checkAwsInstanceId(String instanceId) throws RegistrationManagementException
	{
		// Validation runs before the try, so its failures reach the caller without being wrapped.
		ValidationUtils.assertNotEmpty(instanceId, "common.error.empty.value", "instanceId");
		try
		{
			// Returns false rather than failing when no local instance id is configured.
			return isLocalEc2InstanceId(instanceId);
		}
		catch (Exception e)
		{
			throw new RegistrationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public boolean checkUserEmailNonPublic(String email) throws RegistrationManagementException
	{
		ValidationUtils.assertNotEmpty(email, "common.error.empty.value", "email");
		ValidationUtils.assertValidEmail(email, "common.error.valid.value", "email");
		try
		{
			return registrationService.checkUserEmailNonPublic(email);
		}
		catch (Exception e)
		{
			throw new RegistrationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public boolean checkUserEmailNonFake(String email) throws RegistrationManagementException
	{
		ValidationUtils.assertNotEmpty(email, "common.error.empty.value", "email");
		ValidationUtils.assertValidEmail(email, "common.error.valid.value", "email");
		// Unlike the other checks, this call has no try, so exceptions from the service propagate
		// unwrapped.
		return registrationService.checkFakeEmail(email);
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_SEND_CRM_BUNDLE")
	public void markSendCrmBundleCompleted(boolean isLast) throws RegistrationManagementException
	{
		try
		{
			registrationService.markSendCrmBundleCompleted(isLast);
		}
		catch (Throwable t)
		{
			// Catching Throwable here wraps Errors as well as Exceptions.
			throw new RegistrationManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_SEND_CRM_BUNDLE")
	public boolean isReadyToSendCrmBundle(boolean isLast) throws RegistrationManagementException
	{
		try
		{
			User user = authenticationService.getLoggedUser();
			// The logged-in user is looked up on each call and handed to the service, which
			// decides readiness for that user.
			return registrationService.isReadyToSendCrmBundle(user, isLast);
		}
		catch (Throwable t)
		{
			throw new RegistrationManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured("PERMISSION_SEND_CRM_BUNDLE")
	@RunOneAtATime(reason = LockingConstants.LOCK_REASON.PRODUCT_REGISTRATION)
	public EncodedCrmBundleDto createEncodedCrmBundle(boolean isLast)
		throws RegistrationManagementException
	{
		try
		{
			User user = authenticationService.getLoggedUser();
			CreateEncodedCrmBundleResponse response = registrationService.createEncodedCrmBundle(user, isLast);

			// Only the bundle contents and the key are copied from the service response into the
			// DTO returned to the remote caller.
			return new EncodedCrmBundleDto()
				.setBundleFileContents(response.getBundleFileContents())
				.setKey(response.getKey());
		}
		catch (Throwable t)
		{
			throw new RegistrationManagementException(t);
		}
	}

	/*********************************
	 * Helpers 
	 *********************************/

	private boolean isLocalEc2InstanceId(String ec2InstanceId)
	{
		String localInstanceId = configurationInfoService.getLocalEc2InstanceId();
		// A missing local id yields false, and equals returns false for a null argument, so
		// neither side needs a separate null check.
		return localInstanceId != null && localInstanceId.equals(ec2InstanceId);
	}

	private boolean isRunningOnEc2Instance()
	{
		// The presence of a local instance id is the only signal used to decide that the code is
		// running on EC2.
		return configurationInfoService.getLocalEc2InstanceId() != null;
	}
}
