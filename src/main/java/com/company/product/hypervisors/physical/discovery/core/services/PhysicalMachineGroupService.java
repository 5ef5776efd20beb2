/*
 * Returns the machine groups and creates them when none exist yet, so this read can write and runs
 * in a writable transaction.
 */
package com.company.product.hypervisors.physical.discovery.core.services;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The two machine groups, Linux (id 1) and Windows (id 2), under which the physical machines are
 * listed.
 */
@Service
public class PhysicalMachineGroupService {

    @Autowired
    private GenericResolver gr;

    /**
     * The groups ordered by id. They are created, Linux first, when the table holds none yet, so
     * their ids are the ones that PhysicalUtils.getMachineGroup hands out.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public List<PhysicalMachineGroup> getGroups() {
        // Sorting by the id attribute puts the lowest id first.
        List<PhysicalMachineGroup> groups = gr.getAllSortedBy(PhysicalMachineGroup.class, "id");
        // Creation happens only when the table is entirely empty; if any group exists, nothing is
        // added.
        if (groups.isEmpty()) {
            groups = new ArrayList<>();
            groups.add(gr.save(new PhysicalMachineGroup()));
            // The transaction rolls back on any Throwable, so if this second save fails, the first
            // is undone too.
            groups.add(gr.save(new PhysicalMachineGroup()));
        }
        return groups;
    }
}
