/*
 * Spring bean "AlerterMtDataCollect" whose `getObject` builds an alerter named "MtDataCollection"
 * via the base factory.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterMtDataCollect")
public class MtDataCollectAlerterFactoryImpl extends AbstractAlerterFactory {

    @Override
    public Object getObject() throws Exception {
        return createAlerter("MtDataCollection");
    }
}
