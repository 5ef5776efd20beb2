/*
 * An immutable pair: both fields are final and set only by the constructor, and Lombok generates
 * getters but no setters.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

import lombok.Getter;
import lombok.ToString;

/**
 * A savepoint to destroy, with the check state it is in.
 */
@Getter
@ToString
public class SavepointDestroyInfo {

    private final String uuid;
    private final RepositoryConstants.SAVEPOINT_STATE state;

    /**
     * Neither argument is checked, so a null UUID or state is stored as given.
     */
    public SavepointDestroyInfo(String uuid, RepositoryConstants.SAVEPOINT_STATE state) {
        this.uuid = uuid;
        this.state = state;
    }
}
