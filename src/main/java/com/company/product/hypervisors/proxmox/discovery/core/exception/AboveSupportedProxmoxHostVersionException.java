/*
 * Checked exception that carries no message, cause or data, so only its type tells the catcher
 * what happened.
 */
package com.company.product.hypervisors.proxmox.discovery.core.exception;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class AboveSupportedProxmoxHostVersionException extends Exception {

}
