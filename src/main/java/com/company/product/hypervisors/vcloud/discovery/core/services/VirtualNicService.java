package com.company.product.hypervisors.vcloud.discovery.core.services;

import org.springframework.stereotype.Service;

/**
 * The virtual NICs of vCloud VMs. The NICs are stored with their VMs; nothing here is called
 * separately yet.
 */
@Service
public class VirtualNicService {
}
