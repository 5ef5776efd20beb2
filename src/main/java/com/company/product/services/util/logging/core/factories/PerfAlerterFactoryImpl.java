/*
 * Spring bean "AlerterPerf" whose `getObject` builds an alerter named "performance" via the base
 * factory.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterPerf")
public class PerfAlerterFactoryImpl extends AbstractAlerterFactory {

    @Override
    public Object getObject() throws Exception {
        return createAlerter("performance");
    }
}
