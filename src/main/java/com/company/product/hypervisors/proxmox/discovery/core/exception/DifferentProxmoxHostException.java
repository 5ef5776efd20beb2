/*
 * Checked exception that carries no message, cause or data, so only its type tells the catcher
 * what happened.
 */
package com.company.product.hypervisors.proxmox.discovery.core.exception;

public class DifferentProxmoxHostException extends Exception {

}
