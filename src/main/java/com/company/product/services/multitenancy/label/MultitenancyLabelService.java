/*
 * Manages Label entities through GenericResolver, logs create, rename and remove through the
 * multitenancy alerter, and wraps every failure in MultitenancyServiceException. A new label given
 * no position gets one past the highest stored position, which nextPosition works out. syncLabels
 * turns a tenant's requested id and name pairs into Label entities and creates missing ones
 * through create. remove first takes the label off all tenants through TenantService and then
 * deletes it.
 */
package com.company.product.services.multitenancy.label;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, renames, orders and removes the labels that tenants carry.
 */
@Service
public class MultitenancyLabelService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TenantService tenantService;

    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * A new label; without a position it goes after the last one.
     */
    @Transactional(rollbackFor = Throwable.class)
    public Label create(String name, Integer position) throws MultitenancyServiceException {
        try {
            // nextPosition runs before the save, so the new label is not yet counted in it.
            Label label = new Label().setName(name).setPosition(position != null ? position : nextPosition());
            // Flushed right away so that the insert, and with it the generated id, happens before
            // the label goes back to the caller.
            gr.saveAndFlush(label);
            alerter.l7info("services.mt.label.created", name);
            return label;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void update(Label label, String name) throws MultitenancyServiceException {
        try {
            // The rename is made on the instance that reattach returns, not on the argument.
            Label local = gr.reattach(label);
            local.setName(name);
            gr.save(local);
            alerter.l7info("services.mt.label.updated", name);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Saves the names and positions of existing labels and creates the new ones.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void createOrUpdate(Collection<Label> labels) throws MultitenancyServiceException {
        try {
            for (Label label : labels) {
                // An invalid id, or a valid id that isn't found, means a new label. The incoming
                // object is never saved itself; a new Label gets its name and position.
                Label local = ValidationUtils.isValidId(label.getId()) ? gr.get(Label.class, label.getId()) : null;
                if (local == null) {
                    gr.save(new Label().setName(label.getName()).setPosition(label.getPosition() != null ? label.getPosition() : nextPosition()));
                } else {
                    // Unlike create, an existing label takes the given position even when it is
                    // null.
                    local.setName(label.getName()).setPosition(label.getPosition());
                    gr.save(local);
                }
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Removes the label from every tenant, then the label itself.
     */
    public void remove(Label label) throws MultitenancyServiceException {
        try {
            tenantService.removeLabelFromTenants(label);
            // Tenants are cleared first so that no tenant still points to the label when it goes.
            // This method carries no @Transactional, so the two steps don't share a transaction
            // here.
            gr.removeInNew(label);
            alerter.l7info("services.mt.label.removed", label.getName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * The labels that a tenant is to carry, given as pairs of id and name: a known id gives that
     * label, a new name gives a new label (or the label of that name when it exists).
     */
    public List<Label> syncLabels(List<Pair<Long, String>> requested, List<Label> current) throws MultitenancyServiceException {
        List<Label> result = new ArrayList<>();
        // With no request the current labels are kept, copied into a new list. With no request and
        // no current labels the result is an empty list.
        if (requested == null) {
            return current == null ? result : new ArrayList<>(current);
        }
        for (Pair<Long, String> pair : requested) {
            // Lookup goes by id when the id is valid, then by exact name, then creates a new label
            // through create, which also logs it. A pair with an unknown id and no name is
            // dropped.
            Label label = ValidationUtils.isValidId(pair.getOne()) ? gr.get(Label.class, pair.getOne()) : null;
            if (label == null && pair.getTwo() != null) {
                label = gr.getByName(Label.class, pair.getTwo());
                if (label == null) {
                    label = create(pair.getTwo(), null);
                }
            }
            // A label already in the result is not added again. Label doesn't override equals, so
            // this check compares instances.
            if (label != null && !result.contains(label)) {
                result.add(label);
            }
        }
        return result;
    }

    /**
     * Scans every label and ignores positions that are null or below 1. For example, positions 2,
     * null and 7 give 8, and no labels give 1.
     */
    private int nextPosition() {
        int max = 0;
        for (Label label : gr.getAll(Label.class)) {
            if (label.getPosition() != null && label.getPosition() > max) {
                max = label.getPosition();
            }
        }
        return max + 1;
    }
}
