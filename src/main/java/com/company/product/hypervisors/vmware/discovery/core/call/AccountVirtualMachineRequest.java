/*
 * Request object that names one virtual machine by its morId and the Datacenter it belongs to, for
 * handling through the AsyncSupportedRequest base. The morId and datacenter are fixed in the
 * constructor and have no setters; only the two replica flags can change afterwards.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountVirtualMachineRequest extends AsyncSupportedRequest {

    private String morId;
    private Datacenter datacenter;
    /**
     * Both replica flags start false until their setter is called.
     */
    private boolean isReplica;
    private boolean isRealtimeReplica;

    public AccountVirtualMachineRequest(String morId, Datacenter datacenter) {
        this.morId = morId;
        this.datacenter = datacenter;
    }

    public String getMorId() {
        return morId;
    }

    public Datacenter getDatacenter() {
        return datacenter;
    }

    public boolean isReplica() {
        return isReplica;
    }

    public void setReplica(boolean replica) {
        isReplica = replica;
    }

    public boolean isRealtimeReplica() {
        return isRealtimeReplica;
    }

    public void setRealtimeReplica(boolean realtimeReplica) {
        isRealtimeReplica = realtimeReplica;
    }
}
