/*
 * Reads support bundles and changes them in transactions through the GenericResolver field. Every
 * change first calls reattach on the given bundle, then edits and saves the returned instance,
 * stamping updated with the current time. Any Throwable is wrapped in
 * SupportBundleServiceException. The read methods run in read-only transactions and return the
 * resolver's results as they are.
 */
package com.company.product.services.support.bundle;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and updates the stored support bundles.
 */
@Service
public class SupportBundleService {

    @Autowired
    private GenericResolver gr;

    /**
     * @param target only the bundles with this target; null for all bundles
     */
    @Transactional(readOnly = true)
    public List<SupportBundle> getAll(@N SupportBundle.TARGET target) {
        if (target == null) {
            // A null target skips the attribute filter and returns every bundle.
            return gr.getAll(SupportBundle.class);
        }
        return gr.getMultipleByAttribute(SupportBundle.class, null, "target", target);
    }

    @Transactional(readOnly = true)
    public List<SupportBundle> getAllSortedById() {
        return gr.getAllSortedBy(SupportBundle.class, "id");
    }

    /**
     * @return the newest bundle, or null when there is none
     */
    @Transactional(readOnly = true)
    public SupportBundle getLastSupportBundle() {
        return getNewest(0);
    }

    /**
     * @return the bundle made before the newest one, or null when there are fewer than two
     */
    @Transactional(readOnly = true)
    public SupportBundle getSecondToLastSupportBundle() {
        return getNewest(1);
    }

    private SupportBundle getNewest(int index) {
        // Asks for at most index + 1 bundles ordered by id descending. The size check turns a
        // short result into null, e.g. index 1 with only one bundle returns null.
        List<SupportBundle> newest = gr.getMultipleByAttribute(SupportBundle.class, Restriction.desc("id").max(index + 1));
        return newest.size() > index ? newest.get(index) : null;
    }

    @Transactional(rollbackFor = Throwable.class)
    public SupportBundle save(SupportBundle sb) throws SupportBundleServiceException {
        try {
            // Stamps the update time on the given instance itself, not on a reattached one, and
            // returns whatever save returns.
            return gr.save(sb.setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            // Because of rollbackFor = Throwable, the transaction is rolled back for this wrapping
            // exception too, even if it is checked.
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateState(SupportBundle sb, SupportBundle.STATE state) throws SupportBundleServiceException {
        try {
            // Edits are made on the instance that reattach returns, not directly on the argument.
            SupportBundle local = gr.reattach(sb);
            gr.save(local.setState(state).setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    /**
     * Records the made file; the bundle is then ready for download.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateTargetFile(SupportBundle sb, String filename, long size) throws SupportBundleServiceException {
        try {
            SupportBundle local = gr.reattach(sb);
            // Filename, size, SUCCEEDED state and time are set together and saved once, so they
            // change in one transaction.
            gr.save(local.setFilename(filename)
                    .setSize(size)
                    .setState(SupportBundle.STATE.SUCCEEDED)
                    .setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateSent(SupportBundle sb, boolean sent) throws SupportBundleServiceException {
        try {
            SupportBundle local = gr.reattach(sb);
            // Stores the given flag as is, so false clears an earlier sent mark.
            gr.save(local.setSent(sent).setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateDismissState(SupportBundle sb, SupportBundle.DISMISS_STATE dismissState) throws SupportBundleServiceException {
        try {
            SupportBundle local = gr.reattach(sb);
            // Only the dismiss state and time change; other fields are saved as reattach returned
            // them.
            gr.save(local.setDismissState(dismissState).setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void addError(SupportBundle sb, SupportBundleError.TYPE type, String text) throws SupportBundleServiceException {
        try {
            SupportBundle local = gr.reattach(sb);
            // Links both sides: the error points to the reattached bundle and is added to its
            // error list before the bundle is saved.
            SupportBundleError error = new SupportBundleError().setType(type).setText(text).setSupportBundle(local);
            local.getErrors().add(error);
            gr.save(local.setUpdated(DatetimeUtils.getCurrentDatetime()));
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void remove(SupportBundle sb) throws SupportBundleServiceException {
        try {
            // Removes the given instance directly, without reattach.
            gr.remove(sb);
        } catch (Throwable t) {
            throw new SupportBundleServiceException(t);
        }
    }
}
