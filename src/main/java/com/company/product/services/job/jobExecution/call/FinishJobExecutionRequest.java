/*
 * Carries the job execution to finish, the state to record for it and the account that stopped it.
 * Fields start as null and are filled through setters that each return this instance, so a request
 * can be built in one chained expression.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;

public class FinishJobExecutionRequest {

    private JobExecution jobExecution;
    private JobExecution.STATE state;
    private BasicAccountInfo stoppedByInfo;

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    /**
     * Returning this instead of void is what allows the chained calls to setState and
     * setStoppedByInfo.
     */
    public FinishJobExecutionRequest setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public JobExecution.STATE getState() {
        return state;
    }

    public FinishJobExecutionRequest setState(JobExecution.STATE state) {
        this.state = state;
        return this;
    }

    public BasicAccountInfo getStoppedByInfo() {
        return stoppedByInfo;
    }

    public FinishJobExecutionRequest setStoppedByInfo(BasicAccountInfo stoppedByInfo) {
        this.stoppedByInfo = stoppedByInfo;
        return this;
    }
}
