/*
 * Calls JobSummaryManagement methods through RunningProgram.call, passing the arguments as a JSON
 * array. Each test checks either the refusal text or a fragment of the JSON reply.
 */
package com.company.product.services.job.summary.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JobSummaryManagement jobs through the running program's router. A job needs the items of a host,
 * and none can be reached in this start: the summaries are empty and requests without jobs are refused.
 */
class JobSummaryFacadeTest {

    @Test
    void jobInfoNeedsJobs() throws Exception {
        // The first argument is the empty job list, and the refusal text ends with " is empty.".
        assertRefused(call("JobSummaryManagement", "getJobInfo", "[[],0,null]"), " is empty.");
    }

    @Test
    void shortJobInfoNeedsJobs() throws Exception {
        assertRefused(call("JobSummaryManagement", "getJobShortInfo", "[[]]"), " is empty.");
    }

    @Test
    void historicJobInfoNeedsJobs() throws Exception {
        assertRefused(call("JobSummaryManagement", "getJobInfoHistoric", "[[],null,null,0]"), " is empty.");
    }

    @Test
    void groupInfoNeedsGroups() throws Exception {
        assertRefused(call("JobSummaryManagement", "getGroupInfo", "[[],0,false]"), " is empty.");
    }

    @Test
    void theStepsOfAnUnknownJobSayItIsRemoved() throws Exception {
        // 999 is not a job here, yet the reply still echoes the id, marked removed, instead of
        // refusing.
        String steps = call("JobSummaryManagement", "getJobLogicalStepInfo", "[999,null]");
        assertTrue(steps.contains("\"id\":999") && steps.contains("\"removed\":true"), steps);
    }

    @Test
    void noJobHasRecoveryPointsOnANewProgram() throws Exception {
        String list = call("JobSummaryManagement", "listJobSavepoints", "[]");
        // The fragment covers the whole result object, so any extra field in it would fail the
        // check.
        assertTrue(list.contains("\"result\":{\"jobInfoList\":[]}"), list);
    }

    @Test
    void noRepositoryHasRecoveryPointsOnANewProgram() throws Exception {
        String list = call("JobSummaryManagement", "listSavepoints", "[{}]");
        assertTrue(list.contains("\"result\":{\"backupRepositories\":[]}"), list);
    }

    @Test
    void noJobHasProcessedMachinesOnANewProgram() throws Exception {
        String list = call("JobSummaryManagement", "getProcessedVms", "[{}]");
        assertTrue(list.contains("\"result\":{\"jobList\":[]}"), list);
    }

    @Test
    void aGroupWithoutRunsHasNoDataCopyReports() throws Exception {
        String reports = call("JobSummaryManagement", "getGroupDataCopyReports", "[999,0]");
        // Both fragments must appear: the report list is empty, and no copy is in progress.
        assertTrue(reports.contains("\"transferredDataReports\":[]") && reports.contains("\"dataCopyInProgress\":false"), reports);
    }
}
