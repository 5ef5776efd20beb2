/*
 * Gives an item a health state drawn from four levels, with helpers that test for the two
 * extremes.
 */
package com.company.product.services.core.state;

/**
 * An item with a state of health.
 */
public interface Stateful {

    enum STATE {
        OK,
        WARNING,
        ERROR,
        INACCESSIBLE;

        /**
         * Only OK counts here, so a WARNING state is not ok.
         */
        public boolean isOk() {
            return this == OK;
        }

        public boolean isInaccessible() {
            return this == INACCESSIBLE;
        }
    }

    STATE getState();
}
