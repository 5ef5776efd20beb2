/*
 * Base for Spring factory beans that each produce one Alerter. A subclass implements getObject,
 * which FactoryBean requires and this class leaves open, and calls createAlerter with its logger
 * name.
 */
package com.company.product.services.util.logging.core.factories;

import com.company.product.services.event.core.EventService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.AlerterImpl;
import com.company.product.services.util.logging.core.LoggingServiceImpl;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring factory of one alerter bean: it writes to the logger of the given name, its exceptions
 * to the "Exception" logger, and raises its events through the event service.
 */
public abstract class AbstractAlerterFactory implements FactoryBean<Object> {

    /**
     * Field injection happens after construction, so createAlerter called from a constructor would
     * pass a null event service.
     */
    @Autowired
    private EventService eventService;

    protected Alerter createAlerter(String loggerName) {
        return new AlerterImpl(LoggingServiceImpl.getLoggerByName(loggerName), LoggingServiceImpl.getLoggerByName("Exception"), eventService);
    }

    @Override
    public Class<?> getObjectType() {
        return Alerter.class;
    }

    @Override
    public boolean isSingleton() {
        // Spring caches the first object, so each factory bean builds one alerter.
        return true;
    }
}
