/*
 * Data access for triggered-alert history rows. Every method turns any failure into
 * VmwareAlertTemplateServiceException, so callers handle one type. Reads and saves go through the
 * shared resolver inside Spring transactions. Deleting the oldest rows goes through the dedicated
 * DAO. The read picks rows by their hasSentMail flag, so a caller that mails them must set the
 * flag and pass them back to save; otherwise the same rows return on the next read.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.hypervisors.vmware.monitoring.alert.core.dao.AlertHistoryDao;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the history of the triggered VMware alerts.
 */
@Service
public class MonitoringAlertHistoryService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AlertHistoryDao alertHistoryDao;

    /**
     * The alerts not mailed yet, oldest first.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<AlertHistory> getHistoryToSendMail() throws VmwareAlertTemplateServiceException {
        try {
            // Rows are matched on the hasSentMail attribute being false. The null second argument
            // is passed as is.
            return gr.getMultipleByAttribute(AlertHistory.class, null, "hasSentMail", false);
        } catch (Throwable t) {
            // Catching Throwable also wraps runtime exceptions and errors. With rollbackFor set to
            // Throwable, any of them rolls the transaction back.
            throw new VmwareAlertTemplateServiceException(t);
        }
    }

    /**
     * The whole list is saved in one transaction, so a failure on any row rolls back all of them.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void save(List<AlertHistory> alertHistories) throws VmwareAlertTemplateServiceException {
        try {
            gr.save(alertHistories);
        } catch (Throwable t) {
            throw new VmwareAlertTemplateServiceException(t);
        }
    }

    /**
     * Deletes the given number of alerts, the oldest first.
     */
    public int deleteOldestAlertHistory(int totalDeleting) throws VmwareAlertTemplateServiceException {
        try {
            // A zero or negative count returns 0 without calling the DAO. This method has no
            // @Transactional of its own.
            return totalDeleting > 0 ? alertHistoryDao.deleteOldestAlertHistory(totalDeleting) : 0;
        } catch (Throwable t) {
            throw new VmwareAlertTemplateServiceException(t);
        }
    }
}
