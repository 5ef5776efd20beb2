/*
 * route is the only entry point. It parses the body into requests and runs the logging and
 * notification hooks. For each request it builds a CallMetadata, publishes it in CallContext,
 * checks access, converts the arguments with createParameters and dispatches through
 * RemotingSupportService. The answers are gathered into an array and written once at the end, so a
 * batch gets one JSON array. Subclasses supply temporary files, logging and optional hooks. The
 * Gson used for calls is built lazily from the service's type adaptors. The session rule and the
 * client blocklist belong to each controller, while the debug flags are static and shared.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.ui.Model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The Ext Direct router: it reads one call, a batch of calls (a JSON array) or a form post
 * (fields extAction, extMethod, extTID, extUpload and the form's own fields, with uploaded files),
 * calls the methods and writes their answers as JSON. A single call whose result is a file sends
 * the file instead; one whose method asks for a multipart answer sends the answer followed by the
 * files it holds. A failed call, or one whose answer can't be written, answers with type
 * "exception" and the failure's description.
 */
public abstract class AbstractExtDirectRouterController {

    /**
     * These are form field names; readFormRequest skips every field that starts with "ext", so
     * none of them reaches a method's arguments.
     */
    public static final String FORM_ACTION = "extAction";
    public static final String FORM_METHOD = "extMethod";
    public static final String FORM_TID = "extTID";
    public static final String FORM_TYPE = "extType";
    public static final String FORM_UPLOAD = "extUpload";
    public static final String FORM_SID = "extSid";
    public static final String FORM_CLIENT = "extClient";

    /**
     * Static, so setDebugMode affects every router controller in the JVM; volatile, so other
     * threads see the change.
     */
    private static volatile boolean debugMode;
    private static volatile boolean logApiRequestsInDebugMode;

    @Autowired
    protected RemotingSupportService remotingSupportService;

    /**
     * Null until routerGson builds it on first use.
     */
    private volatile Gson routerGson;

    /**
     * Serializes the requests and responses that are logged.
     */
    protected final Gson gson = ExtDirectUtils.createGson(null);

    /**
     * When set, every call must carry a session id.
     */
    private volatile boolean enforceSid;
    /**
     * A concurrent set, so clients may be added or removed while other threads check calls.
     */
    private final Set<String> disallowedClients = ConcurrentHashMap.newKeySet();

    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        AbstractExtDirectRouterController.debugMode = debugMode;
        AbstractExtDirectRouterController.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    /**
     * Both flags must be set; debug mode alone logs no requests or responses.
     */
    protected static boolean isLogApiRequests() {
        return debugMode && logApiRequestsInDebugMode;
    }

    public void setEnforceSid(boolean enforceSid) {
        this.enforceSid = enforceSid;
    }

    public boolean getEnforceSid() {
        return enforceSid;
    }

    /**
     * Passing null throws, because a ConcurrentHashMap key set rejects null.
     */
    public void addToDisallowedClients(String client) {
        disallowedClients.add(client);
    }

    public void removeFromDisallowedClients(String client) {
        disallowedClients.remove(client);
    }

    // hooks of the subclass

    /**
     * A file to save an uploaded file in.
     */
    protected abstract File createTempFile(String prefix, String suffix) throws IOException;

    protected abstract void logRequestDuration(long duration, ExtDirectApiRequest request);

    protected abstract void logRequestsDuration(long duration, long[] requestsDuration, ExtDirectApiRequest... requests);

    protected abstract void logRequest(List<UploadFileInfo> files, ExtDirectApiRequest... requests);

    protected abstract void logResponse(ExtDirectApiResponse... responses);

    protected abstract void logException(Throwable throwable);

    /**
     * Does nothing by default; route calls it once for each non-batch POST, before any method
     * runs.
     */
    protected void onNewRequest(ExtDirectApiRequest request) {
    }

    /**
     * Called instead of onNewRequest when the body is a JSON array, with all of its requests at
     * once.
     */
    protected void onNewRequestBatch(ExtDirectApiRequest[] requests) {
    }

    /**
     * The text shown for a failure: the message of its root cause.
     */
    protected String getErrorDescription(Throwable rootCause, Throwable exception) {
        // The root cause is preferred; e.g. a wrapper around an IOException whose message is "disk
        // full" yields "disk full".
        Throwable t = rootCause != null ? rootCause : exception;
        if (t == null) {
            return null;
        }
        String message = t.getLocalizedMessage();
        // A failure without a message shows its simple class name, e.g. "NullPointerException".
        return StringUtils.isEmpty(message) ? t.getClass().getSimpleName() : message;
    }

    /**
     * Calls the method; parameters is the array of its arguments.
     */
    protected Object dispatchMethod(String action, Method method, Object parameters)
            throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        // The cast requires parameters to be an Object[], which is what createParameters builds.
        return remotingSupportService.dispatch(action, method, (Object[]) parameters);
    }

    /**
     * Serves one POST of the router. The answer is written to the response; the result is no
     * view.
     */
    protected String route(WrappedHttpRequest request, WrappedHttpResponse response, Model model, String body) {
        // Uploads are read once per POST and shared by every call in it; a request that is not
        // multipart gets an empty list.
        List<UploadFileInfo> files = request.isMultipart() ? request.getUploadedFiles() : Collections.emptyList();
        ExtDirectApiRequest[] requests;
        boolean batch;
        try {
            // A null body is handled like an empty one, which falls through to form reading.
            String text = body == null ? "" : body.trim();
            // The first non-blank character chooses the format: [ means a batch, { means a single
            // JSON call, and anything else means a form post.
            if (text.startsWith("[")) {
                requests = routerGson().fromJson(text, ExtDirectApiRequest[].class);
                batch = true;
            } else if (text.startsWith("{")) {
                requests = new ExtDirectApiRequest[]{routerGson().fromJson(text, ExtDirectApiRequest.class)};
                batch = false;
            } else {
                requests = new ExtDirectApiRequest[]{readFormRequest(request)};
                batch = false;
            }
        } catch (Throwable t) {
            // A body that can't be parsed gets one exception answer with no tid, action or method,
            // written as plain JSON.
            logException(t);
            writeJson(response, false, errorResponse(new ExtDirectApiRequest(), t));
            return null;
        }

        // The hooks run after parsing and before any method runs: logging first, then
        // notification.
        if (isLogApiRequests()) {
            logRequest(files, requests);
        }
        if (batch) {
            onNewRequestBatch(requests);
        } else {
            onNewRequest(requests[0]);
        }

        long started = System.currentTimeMillis();
        long[] durations = new long[requests.length];
        ExtDirectApiResponse[] responses = new ExtDirectApiResponse[requests.length];
        Object singleResult = null;
        RemotingMethod singleMethod = null;
        try {
            for (int i = 0; i < requests.length; i++) {
                long requestStarted = System.currentTimeMillis();
                ExtDirectApiRequest apiRequest = requests[i];
                // Each call gets a new CallMetadata, but all of them share the POST's upload list.
                CallMetadata callMetadata = new CallMetadata(request, response, ExtDirectWebUtils.getAddressFromRequest(request));
                callMetadata.setOriginalFiles(files);
                // Published in the thread so the called method and sendFile can read it; the outer
                // finally clears it.
                CallContext.setCallMetadata(callMetadata);
                try {
                    RemotingMethod remotingMethod = remotingSupportService.getMetadata(apiRequest.getAction(), apiRequest.getMethod());
                    // Access is checked before the arguments are built, so a refused call saves no
                    // uploads.
                    checkAllowed(apiRequest, remotingMethod);
                    Object[] parameters = createParameters(apiRequest, remotingMethod, files, callMetadata);
                    Object result = dispatchMethod(apiRequest.getAction(), remotingMethod.getMethod(), parameters);
                    // Only a single non-batch call can answer with a file, a multipart body or
                    // nothing at all; in a batch such a result is serialized like any other.
                    if (!batch && (remotingMethod.isSkipResponseWrite() || remotingMethod.isUseMultipartResponse() || result instanceof File)) {
                        singleResult = result;
                        singleMethod = remotingMethod;
                    }
                    // written here, so that an answer that can't be written is answered as the call's failure
                    responses[i] = ExtDirectApiResponse.of(apiRequest).setResult(routerGson().toJsonTree(result));
                } catch (Throwable t) {
                    // Any failure of one call, including an access denial or an argument that
                    // can't be converted, becomes that call's exception answer, and the other
                    // calls of a batch still run.
                    responses[i] = errorResponse(apiRequest, t);
                } finally {
                    // Measured for every call, including a failed one.
                    durations[i] = System.currentTimeMillis() - requestStarted;
                    logRequestDuration(durations[i], apiRequest);
                }
            }

            // singleMethod is set before the answer is serialized, so if toJsonTree fails,
            // responses[0] is an exception and the call falls through to the normal JSON write
            // below.
            if (singleMethod != null && !responses[0].isException()) {
                if (singleMethod.isSkipResponseWrite()) {
                    // No JSON is written; the response is left as the called method left it.
                    return null;
                }
                // A File result takes precedence over a multipart method: the file is streamed on
                // its own.
                if (singleResult instanceof File) {
                    sendFile(request, response, singleResult, singleMethod.isDeleteFile());
                } else {
                    sendMultipart(response, responses[0], singleResult, singleMethod.isDeleteFile());
                }
                return null;
            }
            // Answers are logged only on the JSON path; file and multipart answers skip this step.
            if (isLogApiRequests()) {
                logResponse(responses);
            }
            // Only a form post with extUpload=true is wrapped in HTML; a batch never is.
            boolean upload = !batch && requests[0].isUpload();
            // A batch answers with a JSON array in request order, one element per call.
            if (batch) {
                writeJson(response, false, (Object) responses);
            } else {
                writeJson(response, upload, responses[0]);
            }
        } finally {
            // The overall duration is logged only for batches; each call's duration was already
            // logged inside the loop.
            if (batch) {
                logRequestsDuration(System.currentTimeMillis() - started, durations, requests);
            }
            // Removes the ThreadLocal entry so that a pooled thread does not carry this call into
            // its next request.
            CallContext.setCallMetadata(null);
        }
        return null;
    }

    /**
     * Lazy because the type adaptors come from the injected service, which is not yet set when
     * fields are initialized; two racing threads may each build one, and the volatile field keeps
     * whichever is written last.
     */
    private Gson routerGson() {
        Gson result = routerGson;
        if (result == null) {
            result = ExtDirectUtils.createGson(remotingSupportService.getTypeAdaptors());
            routerGson = result;
        }
        return result;
    }

    private ExtDirectApiRequest readFormRequest(WrappedHttpRequest request) {
        JsonObject data = new JsonObject();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            String name = entry.getKey();
            // Skips the router's own fields and also any form field whose name merely starts with
            // "ext".
            if (name.startsWith("ext")) {
                continue;
            }
            String[] values = entry.getValue();
            if (values == null || values.length == 0) {
                continue;
            }
            // One value becomes a JSON string and several become a JSON array of strings, e.g.
            // tags=a&tags=b gives {"tags":["a","b"]}.
            if (values.length == 1) {
                data.addProperty(name, values[0]);
            } else {
                JsonArray array = new JsonArray();
                for (String value : values) {
                    array.add(value);
                }
                data.add(name, array);
            }
        }
        // A missing or non-digit tid becomes null; a digit string beyond the int range makes
        // Integer.valueOf throw, and route answers that as a parse failure.
        String tid = request.getParameter(FORM_TID);
        return new ExtDirectApiRequest()
                .setAction(request.getParameter(FORM_ACTION))
                .setMethod(request.getParameter(FORM_METHOD))
                .setTid(StringUtils.isNumeric(tid) ? Integer.valueOf(tid) : null)
                .setType(StringUtils.defaultString(request.getParameter(FORM_TYPE), "rpc"))
                .setSid(request.getParameter(FORM_SID))
                .setClient(request.getParameter(FORM_CLIENT))
                .setData(data)
                .setFormPost(true)
                .setUpload("true".equalsIgnoreCase(request.getParameter(FORM_UPLOAD)));
    }

    private void checkAllowed(ExtDirectApiRequest request, RemotingMethod method) {
        // The null check is needed because contains(null) throws on a ConcurrentHashMap key set; a
        // call without a client is never refused here.
        if (request.getClient() != null && disallowedClients.contains(request.getClient())) {
            throw new AccessDeniedException("client not allowed: " + request.getClient());
        }
        // When enforcement is on, a null or empty sid is refused.
        if (enforceSid && StringUtils.isEmpty(request.getSid())) {
            throw new AccessDeniedException("the call has no session");
        }
        // Applies only in multitenancy mode: the master tenant needs isMasterTenantAllowed, and
        // every other tenant needs isTenantAllowed.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            boolean master = MultitenancyInfoService.isMasterTenant();
            if (master && !method.isMasterTenantAllowed() || !master && !method.isTenantAllowed()) {
                throw new AccessDeniedException(method + " is not allowed in this tenant");
            }
        }
    }

    /**
     * The arguments of the call as the method's parameter types. A File parameter takes the next
     * uploaded file (saved in a temporary file), a File[] parameter all of them. In a form post
     * each other parameter takes the form field of its name; an object parameter without a field
     * of its name takes the whole form.
     */
    private Object[] createParameters(ExtDirectApiRequest request, RemotingMethod remotingMethod, List<UploadFileInfo> files,
                                      CallMetadata callMetadata) throws IOException {
        Method method = remotingMethod.getMethod();
        String[] names = remotingMethod.getParameterNames();
        Class<?>[] types = method.getParameterTypes();
        Type[] genericTypes = method.getGenericParameterTypes();
        Object[] parameters = new Object[types.length];
        JsonElement data = request.getData();
        // Only a JSON array is read by position; object or primitive data is handled by the
        // branches below.
        JsonArray array = data != null && data.isJsonArray() ? data.getAsJsonArray() : null;
        // fileIndex walks the uploads and readPoint walks the JSON arguments; File parameters
        // advance only fileIndex, so JSON positions skip over them.
        int fileIndex = 0;
        int readPoint = 0;
        // E.g. for (String name, File f, int n) with data ["a", 5] and one upload, name is "a", f
        // is the saved upload and n is 5.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == File.class) {
                // A File parameter beyond the number of uploads gets null.
                parameters[i] = fileIndex < files.size() ? saveUpload(files.get(fileIndex++), callMetadata) : null;
                continue;
            }
            if (types[i] == File[].class) {
                List<File> saved = new ArrayList<>();
                // Takes every remaining upload, so a File parameter that comes after a File[]
                // always gets null.
                while (fileIndex < files.size()) {
                    saved.add(saveUpload(files.get(fileIndex++), callMetadata));
                }
                parameters[i] = saved.toArray(new File[0]);
                continue;
            }
            JsonElement element;
            if (array != null) {
                element = readPoint < array.size() ? array.get(readPoint) : null;
            } else if (request.isFormPost() && data != null && data.isJsonObject()) {
                // Without parameter names no field is found, so object parameters take the whole
                // form and scalar parameters get null.
                JsonElement field = names == null ? null : data.getAsJsonObject().get(names[i]);
                // Scalar types (primitives, wrappers, String and enums) only ever take their own
                // field; e.g. save(String name, Person p) with the fields name and age gives name
                // its field and p the whole form.
                element = field != null || ClassUtils.isPrimitiveOrWrapper(types[i]) || types[i] == String.class || types[i].isEnum() ? field : data;
            } else {
                // A single JSON object or other value goes to the first non-File parameter, and
                // later ones get null.
                element = readPoint == 0 ? data : null;
            }
            readPoint++;
            if (element == null || element.isJsonNull()) {
                // A primitive can't be null, so it gets what Gson reads from "false" for a boolean
                // or from "0" otherwise; e.g. a missing int becomes 0.
                parameters[i] = types[i].isPrimitive() ? routerGson().fromJson(types[i] == boolean.class ? "false" : "0", types[i]) : null;
            } else {
                // The generic type is used so that a type such as List<Long> is converted element
                // by element.
                parameters[i] = routerGson().fromJson(element, genericTypes[i]);
            }
        }
        return parameters;
    }

    private File saveUpload(UploadFileInfo file, CallMetadata callMetadata) throws IOException {
        // Each upload gets its own temporary file from the subclass, whose name has no relation to
        // the caller's name for the file.
        File target = createTempFile("upload", ".tmp");
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // The parent folder is created if needed, so the transfer does not fail on a missing
            // directory.
            Files.createDirectories(parent.toPath());
        }
        file.transferTo(target.getAbsoluteFile());
        // Records the caller's file name and the upload order, for getFileOriginalName and
        // compareIndex.
        callMetadata.addOriginalFileName(target, file.getOriginalFilename());
        return target;
    }

    private ExtDirectApiResponse errorResponse(ExtDirectApiRequest request, Throwable t) {
        // A wrapped invocation failure is unwrapped once, so the answer shows the method's own
        // exception.
        Throwable exception = t instanceof ExtDirectSupportInvocationException && t.getCause() != null ? t.getCause() : t;
        Throwable rootCause = ExceptionUtils.getRootCause(exception);
        // Every failed call is logged here.
        logException(exception);
        // Both message and where use the root cause when there is one, and the failure itself
        // otherwise.
        return ExtDirectApiResponse.of(request)
                .setType(ExtDirectApiResponse.TYPE_EXCEPTION)
                .setMessage(getErrorDescription(rootCause == null ? exception : rootCause, exception))
                .setWhere((rootCause == null ? exception : rootCause).getClass().getName());
    }

    private void writeJson(WrappedHttpResponse response, boolean upload, Object content) {
        try {
            String json = routerGson().toJson(content);
            byte[] bytes;
            // For form uploads the JSON sits inside the textarea of an HTML page; the replace
            // keeps a "</textarea>" inside a JSON string from closing it early, and the JSON
            // escape \/ still reads as /.
            if (upload) {
                response.setContentType("text/html;charset=UTF-8");
                bytes = ("<html><body><textarea>" + json.replace("</textarea>", "<\\/textarea>") + "</textarea></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                response.setContentType("application/json;charset=UTF-8");
                bytes = json.getBytes(StandardCharsets.UTF_8);
            }
            // The length is that of the UTF-8 bytes and is set before writing.
            response.setContentLengthLong(bytes.length);
            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (Throwable t) {
            // Write failures are only logged, so the client may get a partial or empty body.
            logException(t);
        }
    }

    /**
     * Sends the answer and the files of the result (its File fields) as the parts of a multipart
     * answer: the JSON answer first, in which each file stands as its name.
     */
    private void sendMultipart(WrappedHttpResponse response, ExtDirectApiResponse answer, Object result, boolean deleteFile) {
        List<File> files = new ArrayList<>();
        try {
            // Collects every non-static File field, inherited ones included, and reads private
            // fields too; a null result sends no files.
            for (Field field : result == null ? Collections.<Field>emptyList() : FieldUtils.getAllFieldsList(result.getClass())) {
                if (field.getType() == File.class && !Modifier.isStatic(field.getModifiers())) {
                    files.add((File) FieldUtils.readField(field, result, true));
                }
            }
            // A random boundary per answer, so a file's contents are unlikely to contain it; no
            // Content-Length is set for this body.
            String boundary = "part-" + UUID.randomUUID();
            response.setContentType("multipart/mixed; boundary=" + boundary);
            OutputStream out = response.getOutputStream();
            // The first part is the JSON answer.
            out.write(("--" + boundary + "\r\nContent-Type: application/json;charset=UTF-8\r\n\r\n" + routerGson().toJson(answer))
                    .getBytes(StandardCharsets.UTF_8));
            for (File file : files) {
                // A null File field gets no part.
                if (file != null) {
                    out.write(("\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\nContent-Disposition: "
                            + ExtDirectWebUtils.contentDisposition(file.getName()) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    FileUtils.copyFile(file, out);
                }
            }
            // The final delimiter is the boundary followed by --.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Throwable t) {
            logException(t);
        } finally {
            // With deleteFile set, every collected file is deleted even when sending failed.
            if (deleteFile) {
                files.forEach(FileUtils::deleteQuietly);
            }
        }
    }

    private void sendFile(WrappedHttpRequest request, WrappedHttpResponse response, Object result, boolean deleteFile) {
        // A plain File is wrapped so that complete can be called in every case; a FileResponse
        // keeps its own complete.
        FileResponse fileResponse = result instanceof FileResponse ? (FileResponse) result : new FileResponse((File) result);
        File file = fileResponse.getFile();
        CallMetadata callMetadata = CallContext.getCallMetadata();
        // The called method can rename the download through CallMetadata, which is still set in
        // the thread because route clears it only after this method returns.
        String fileName = callMetadata != null && callMetadata.getResponseCustomFileName() != null
                ? callMetadata.getResponseCustomFileName() : file.getName();
        boolean success = false;
        boolean deleted = false;
        try {
            ExtDirectWebUtils.prepareFileResponse(response, request, fileName, null);
            response.setContentLengthLong(file.length());
            OutputStream out = response.getOutputStream();
            FileUtils.copyFile(file, out);
            out.flush();
            // Reached only when the whole file was copied and flushed.
            success = true;
        } catch (Throwable t) {
            logException(t);
        } finally {
            if (deleteFile) {
                // deleted holds deleteQuietly's result; it stays false when deletion was not asked
                // for or did not succeed.
                deleted = FileUtils.deleteQuietly(file);
            }
            try {
                // complete is always called exactly once with the outcome; a failure inside it is
                // logged, not thrown.
                fileResponse.complete(success, deleted);
            } catch (Throwable t) {
                logException(t);
            }
        }
    }
}
