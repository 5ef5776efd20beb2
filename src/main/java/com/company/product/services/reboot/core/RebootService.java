/*
 * Thin facade over RebootOperation: reboot runs the operation and getRebootState reads its state,
 * so both calls act on the one injected operation.
 */
package com.company.product.services.reboot.core;

import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.reboot.core.operation.RebootOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Restarts the product's services once the running activities are stopped.
 */
@Service
public class RebootService {

    @Autowired
    private RebootOperation rebootOperation;

    public void reboot() throws RebootServiceException {
        rebootOperation.run();
    }

    public RebootStateHolder getRebootState() {
        // Returns the operation's holder as it is; the holder's copy constructor gives a separate
        // snapshot.
        return rebootOperation.getRebootState();
    }
}
