/*
 * Parses the '::'-separated OS strings that agents report into kernel, distribution name and
 * architecture. It also checks which ones the name's isValidOs accepts.
 */
package com.company.product.services.agent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentOSTest {

    @Test
    void aLinuxAgentIsInstalledOnlyOnASupportedDistributionAndVersion() {
        // Parts run kernel, distribution, version, architecture, then further parts; x86_64 maps
        // to X64.
        AgentOS jammy = new AgentOS("linux::ubuntu::22.04::x86_64::jammy::22.04.3");
        assertEquals(AgentOS.NAME.UBUNTU, jammy.getName());
        assertEquals(AgentOS.ARCH.X64, jammy.getArchitecture());
        assertTrue(jammy.getName().isValidOs(jammy));

        AgentOS trusty = new AgentOS("linux::ubuntu::14.04::x86_64::trusty");
        // Ubuntu 14.04 is refused.
        assertFalse(trusty.getName().isValidOs(trusty));

        AgentOS centos32 = new AgentOS("linux::centos::7.9::i686::core");
        // The i686 architecture is refused here.
        assertFalse(centos32.getName().isValidOs(centos32));

        AgentOS suseWithoutServicePack = new AgentOS("linux::suse::12::x86_64");
        // A version with no service pack part is refused for this distribution.
        assertFalse(suseWithoutServicePack.getName().isValidOs(suseWithoutServicePack));
    }

    @Test
    void anUnknownKernelOrDistributionIsNotSupported() {
        AgentOS freebsd = new AgentOS("freebsd::ubuntu::22.04::x86_64");
        // A kernel other than linux maps to OTHER, and the string is refused even with a known
        // distribution.
        assertEquals(AgentOS.KERNEL.OTHER, freebsd.getKernel());
        assertFalse(freebsd.getName().isValidOs(freebsd));

        AgentOS arch = new AgentOS("linux::arch::2024");
        // An unknown distribution maps to NAME.OTHER and is refused, and a string of only three
        // parts still parses.
        assertEquals(AgentOS.NAME.OTHER, arch.getName());
        assertFalse(arch.getName().isValidOs(arch));
    }
}
