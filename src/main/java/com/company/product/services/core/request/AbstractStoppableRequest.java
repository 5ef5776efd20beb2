/*
 * Adds a stop listener to a request so that the code running it can poll whether to end early.
 */
package com.company.product.services.core.request;

import com.company.product.services.core.progress.StopListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request whose work asks its stop listener whether to stop.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractStoppableRequest extends AbstractRequest {

    private StopListener stopListener;
}
