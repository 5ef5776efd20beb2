/*
 * A mutable parameter object filled with fluent setters. Its boolean fields default to false, so
 * an unset request runs synchronously, never fails the job on error, and counts as the post-job
 * script. Nothing checks that the command line, job or account was set.
 */
package com.company.product.services.job.run.processing.service.script.call;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * A job's pre or post script to run on this server: the command line, the job and account it runs
 * for, whether the job waits for it, and whether a failure fails the job. Every setter returns
 * this.
 */
public class RunLocalProcessRequest {

    /**
     * Stays null until setCommandLine is called; nothing here checks for that.
     */
    private String commandLine;
    private Job job;
    private AccountInfo accountInfo;
    /**
     * false by default, so the job waits unless setAsync(true) is called.
     */
    private boolean async;
    /**
     * false by default: a script failure leaves the job's outcome alone unless this is set.
     */
    private boolean failOnError;
    /**
     * false by default, so a request built without setIsPreJob is taken as the post-job script.
     */
    private boolean isPreJob;

    public String getCommandLine() {
        return commandLine;
    }

    public RunLocalProcessRequest setCommandLine(String commandLine) {
        this.commandLine = commandLine;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public RunLocalProcessRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public RunLocalProcessRequest setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

    public boolean isAsync() {
        return async;
    }

    public RunLocalProcessRequest setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public boolean getFailOnError() {
        return failOnError;
    }

    public RunLocalProcessRequest setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
        return this;
    }

    /**
     * True for the script run before the job, false for the one after it.
     */
    public boolean getIsPreJob() {
        return isPreJob;
    }

    public RunLocalProcessRequest setIsPreJob(boolean isPreJob) {
        this.isPreJob = isPreJob;
        return this;
    }
}
