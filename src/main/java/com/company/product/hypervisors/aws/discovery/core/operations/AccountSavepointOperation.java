/*
 * Attaches a savepoint found in the account for one AMI to that AMI. run discovers the savepoint
 * for the request's AMI id and region, sets the requested instance type on it and passes the AMI
 * and the savepoint to AmiService.addSavepoint.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AwsAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    private AmiService amiService;

    /**
     * Every failure leaves run as an AwsDiscoveryServiceException wrapping the cause, whether it
     * comes from discovery, the not-found check below, a null AMI in the request or AmiService.
     */
    public void run(AccountSavepointsRequest request) throws AwsDiscoveryServiceException {
        try {
            String amiId = request.getAmi().getAmiId();
            Savepoint savepoint = DiscoveryUtils.discoverSavepoint(gr.reattach(request.getDi()),
                    request.getRegionId(), amiId, alerter);
            // No savepoint exists for this AMI in the region. The localized message names the AMI
            // id, and the catch below wraps this exception in another one of the same type.
            if (savepoint == null) {
                throw new AwsDiscoveryServiceException(Lang.get("aws.services.ami.add.sp.cannot.find.savepoint", amiId));
            }
            savepoint.setInstanceType(request.getInstanceType());
            amiService.addSavepoint(request.getAmi(), savepoint);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }
}
