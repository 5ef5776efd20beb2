package com.company.product.hypervisors.office365.discovery.core.model;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExchangeMailboxTest {

    @Test
    void aMailboxWithoutStoredPhonesHasNoBusinessPhones() {
        assertEquals(List.of(), new ExchangeMailbox().getBusinessPhones());
        assertEquals(List.of(), new ExchangeMailbox().setBusinessPhones(List.of()).getBusinessPhones());
        assertEquals(List.of("+1 555 0100", "+1 555 0101"), new ExchangeMailbox().setBusinessPhones(List.of("+1 555 0100", "+1 555 0101")).getBusinessPhones());
    }
}
