/*
 * Exercises two paths of the Ext Direct router through the running program, as the administrator.
 * One is a call whose result is a file; the other is a call sent as a multipart form post instead
 * of JSON.
 */
package com.company.product.direct.server.controller;

import com.company.product.bootstrap.RunningProgram;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The router's answers that hold files and its form posts, through the running program.
 */
class AbstractExtDirectRouterControllerTest {

    @Test
    void anAnswerHoldingAFileIsSentWithTheFileAsAPartOfItsName() throws Exception {
        String answer = RunningProgram.call("ReportingManagement", "createOverviewReport", "[0,\"CSV\"]");
        // Captures the file name, which must end in .zip. group(1) is read only after find
        // succeeded, because && stops at the first false.
        Matcher file = Pattern.compile("\"result\":\\{\"file\":\"([^\"]+\\.zip)\"").matcher(answer);
        // The same name must appear in the answer inside a Content-Disposition header text: for
        // "report.zip" that is attachment; filename="report.zip". The answer must also report a
        // jobCount of 0.
        assertTrue(file.find() && answer.contains("\"jobCount\":0")
                && answer.contains("Content-Disposition: attachment; filename=\"" + file.group(1) + "\""), answer);
    }

    @Test
    void eachParameterOfAFormPostTakesItsOwnField() throws Exception {
        // A multipart body with boundary "b" and CRLF line ends. Action, method, transaction id
        // and async are plain fields, followed by the file part, and "--b--" closes the body.
        String form = "--b\r\nContent-Disposition: form-data; name=\"extAction\"\r\n\r\nLicensingManagement\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"extMethod\"\r\n\r\ninstallLicense\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"extTID\"\r\n\r\n7\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"async\"\r\n\r\nfalse\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"licence.txt\"\r\n\r\nno licence\r\n--b--\r\n";
        String answer = RunningProgram.get().adminSession().post("/c/router", "multipart/form-data; boundary=b", form).body();
        // Passes only when the answer is an exception whose text holds that licensing message.
        RunningProgram.assertRefused(answer, "Licensing public key missing");
    }
}
