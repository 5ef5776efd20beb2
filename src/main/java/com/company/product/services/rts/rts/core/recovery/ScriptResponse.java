/*
 * Holds the outcome of one executed script: the command response, its log, and a result string
 * that can be parsed as JSON into a ScriptResponseData of a caller-chosen element type. Failure is
 * read from the command response, and each successful parse is also stored in a field.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ScriptResponse {

    private ScriptResponseData responseData;
    private String log;
    private String result;
    private ExecuteCommandResponse response;

    public String getLog() {
        return log;
    }

    public ScriptResponse setLog(String log) {
        this.log = log;
        return this;
    }

    /**
     * Newlines are removed and outer whitespace trimmed before storing, so "{\n\"a\":1}\n" becomes
     * "{\"a\":1}"; a null argument leaves the earlier value unchanged.
     */
    public ScriptResponse setResult(String result) {
        if (result != null) {
            this.result = result.replace("\n", "").trim();
        }
        return this;
    }

    public ExecuteCommandResponse getResponse() {
        return response;
    }

    public ScriptResponse setResponse(ExecuteCommandResponse response) {
        this.response = response;
        return this;
    }

    /**
     * A missing command response counts as not failed.
     */
    public boolean isFailed() {
        return null != this.response && this.response.isFailed();
    }

    public String getResult() {
        return result;
    }

    public <T> ScriptResponseData<T> getResult(Class<T> clazz) {
        // With a null result nothing is parsed and the data from an earlier parse, or null, is
        // returned. Unknown JSON properties are ignored and dates use a millisecond pattern in the
        // default time zone; any parse error is rethrown wrapped in a RuntimeException.
        if (result != null) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.setTimeZone(TimeZone.getDefault());
            try {
                //because java Type information is erased at compile time we need to construct the type manually
                //so we get ScriptResponseData<ClazzType>...
                final Class<ScriptResponseData> baseClass = ScriptResponseData.class;
                final TypeFactory factory = mapper.getTypeFactory();
                final JavaType listOfClazzType = factory.constructParametrizedType(baseClass, baseClass, clazz);
                responseData = mapper.readValue(result, listOfClazzType);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        return responseData;
    }

    @Override
    public String toString() {
        // Prints lengths of log and result rather than their text, so a 12-character log shows as
        // log=12b.
        return "ScriptResponse{" +
                "log=" + (log==null?0:log.length())+"b" +
                ", result=" + (result==null?0:result.length())+"b" +
                ", response=" + response +
                '}';
    }
}
