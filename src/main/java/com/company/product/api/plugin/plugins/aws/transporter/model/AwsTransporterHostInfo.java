/*
 * Extends the common transporter description with what an AWS transporter needs: the EC2 instance
 * it runs on, a credential, a separate SSH port and an optional lock. The constructor forwards the
 * shared settings to TransporterHostInfo and keeps the rest in its own fields. unlock releases the
 * lock, which is held while the job uses the transporter.
 */
package com.company.product.api.plugin.plugins.aws.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.lock.Lock;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A transporter of an AWS job, running on an EC2 instance: the instance, the login for it, and the
 * lock the program holds on the transporter while the job runs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsTransporterHostInfo extends TransporterHostInfo {

    private String instanceId;
    private Credential credential;
    private Lock lock;
    private Integer sshPort;

    public AwsTransporterHostInfo(String name, String host, Integer port, Integer dataPortRangeStart,
                                  Integer dataPortRangeEnd, Integer loadFactor, String instanceId,
                                  Credential credential, Lock lock,
                                  TransporterConstants.LOGGING_LEVEL loggingLevel, byte[] key,
                                  byte[] fingerprint, Integer sshPort, boolean proxyTransporter,
                                  String publicIp, Integer publicPort) {
        // The last three base arguments are always null, false and null for an AWS transporter;
        // only the fields below are set here.
        super(name, host, port, dataPortRangeStart, dataPortRangeEnd, loadFactor, loggingLevel, key, fingerprint,
                proxyTransporter, publicIp, publicPort, null, false, null);
        this.instanceId = instanceId;
        this.credential = credential;
        this.lock = lock;
        this.sshPort = sshPort;
    }

    /**
     * Releases the lock held on the transporter, if there is one.
     */
    public void unlock() {
        // The null check lets a transporter built without a lock be unlocked without error, so
        // callers need not test first.
        if (lock != null) {
            lock.unlock();
        }
    }
}
