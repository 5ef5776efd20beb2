package com.company.product.services.tape.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What every operation on tape devices and cartridges uses: the tape log, the database, the
 * cartridge services, the running operations and the locks.
 */
public abstract class AbstractTapeOperation {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected TapeService tapeService;
    @Autowired
    protected TapeCartridgeService tapeCartridgeService;
    @Autowired
    protected TapeCartridgeDiscoverService tapeCartridgeDiscoverService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected LockService lockService;
}
