/*
 * Executes one remote call received from the MSP on its own thread and sends the result back over
 * the same socket connection. run first builds a Gson from the remoting service's type adaptors.
 * It then resolves the target method and its metadata, stores a CallMetadata in CallContext,
 * converts the raw parameters (turning byte payloads into temporary files), and dispatches the
 * call as the master system. The result becomes an OutgoingMessage tagged with the incoming
 * message id and is queued on the proxy module. A failure at any stage is reported through
 * errorException and answered with an error message built from the throwable. The static debug
 * flags are shared by every handler.
 */
package com.company.product.services.msp.standalone.handler;

import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.shared.socket.dto.SocketCallMetadata;
import com.company.product.services.msp.standalone.socket.StandaloneProxyModule;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class ReceivingRequestFromMspHandler extends Thread {

    private final Alerter alerterSocketRequest;
    private final String messageId;
    private final RemoteCall remoteCall;
    private final StandaloneProxyModule standaloneProxyModule;
    private final StandaloneSocketConnectionService standaloneSocketConnectionService;
    private final RemotingSupportService remotingSupportService;
    /**
     * Set once per handler in run, before any parameter or response conversion uses it.
     */
    private volatile Gson gson;
    /**
     * Static and set through setDebugMode, so they apply to every handler; outgoing messages are
     * logged only when both are true.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logApiRequestsInDebugMode = false;

    /**
     * Static, so handlers that build their Gson at the same time are serialized on one monitor.
     */
    private static final Object LOCK = new Object();

    public ReceivingRequestFromMspHandler(String messageId, RemoteCall remoteCall,
                                          StandaloneProxyModule standaloneProxyModule,
                                          StandaloneSocketConnectionService standaloneSocketConnectionService,
                                          RemotingSupportService remotingSupportService,
                                          Alerter alerter) {
        this.alerterSocketRequest = alerter;
        this.messageId = messageId;
        this.remoteCall = remoteCall;
        this.standaloneProxyModule = standaloneProxyModule;
        this.remotingSupportService = remotingSupportService;
        this.standaloneSocketConnectionService = standaloneSocketConnectionService;
    }

    @Override
    public void run() {
        setupGson();
        processRequestFromMsp(remoteCall);
    }

    /**
     * Double-checked: the null test is repeated inside the lock so Gson is built at most once per
     * handler, from the adaptors registered with the remoting service.
     */
    private void setupGson() {
        if (gson == null) {
            synchronized (LOCK) {
                if (gson == null) {
                    List<RuntimeTypeAdaptor> adaptors = remotingSupportService.getTypeAdaptors();
                    gson = ExtDirectUtils.createGson(adaptors);
                }
            }
        }
    }

    private void processRequestFromMsp(RemoteCall request) {
        try {
            Method method = remotingSupportService.getMethod(request.getAction(), request.getMethod());
            RemotingMethod methodMetadata = remotingSupportService.getMetadata(request.getAction(), request.getMethod());
            // The metadata is registered in CallContext before parameters are built, so the
            // dispatched method and getResponseCustomFileName can read it on this thread.
            CallMetadata cm = new CallMetadata(request, null, standaloneSocketConnectionService.getPartnerHostAddress());
            CallContext.setCallMetadata(cm);
            Object[] parametersForCall = createParameters(request.getParameters(), method, request.getSocketCallMetadata(), cm);

            // Runs after createParameters, so the original file names recorded there already sit
            // in the same CallMetadata.
            setupFileMetadata(request.getSocketCallMetadata(), cm);

            Object response;
            OutgoingMessage message;

            try {
                // The target method runs under the master-system identity instead of the caller's.
                response = new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) remotingSupportService.dispatch(request.getAction(), method, parametersForCall);
                    }
                }.runAsMasterSystem();
                message = null;
            } catch (Throwable t) {
                standaloneProxyModule.errorException(t);
                try {
                    standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
                } catch (Throwable t1) {
                    alerterSocketRequest.error(t1);
                }
                return;
            }

            try {
                // The method's metadata decides whether the response file is marked for deletion
                // and whether a multipart response is built.
                message = createMessage(response, methodMetadata.isDeleteFile(), methodMetadata.isUseMultipartResponse());
                standaloneProxyModule.putMessageToOutgoingQueue(null, message);
            } catch (Throwable t) {
                standaloneProxyModule.errorException(t);
                try {
                    standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
                } catch (Throwable t1) {
                    alerterSocketRequest.error(t1);
                }
                cleanupAllFiles(response, message, methodMetadata.isDeleteFile());
            }

        } catch (Throwable t) {
            standaloneProxyModule.errorException(t);
            try {
                standaloneProxyModule.putMessageToOutgoingQueue(null, createMessage(t));
            } catch (IllegalAccessException t1) {
                alerterSocketRequest.error(t1);
            }
        }
    }

    /*
     * closes the file parts of the message and optionally deletes the response file.
     */
    private void cleanupAllFiles(Object methodResponse, OutgoingMessage message, boolean deleteFile) {
        // close the file parts of the outgoing message (if any)
        if (message != null && message.getParts() != null) {
            for (OutgoingPart part : message.getParts()) {
                if (part instanceof OutgoingFile) {
                    ((OutgoingFile) part).close();
                }
            }
        }

        // delete the response file if requested
        if (deleteFile) {
            if (methodResponse instanceof File) {
                FileUtils.deleteQuietly((File) methodResponse);
            }
        }
    }

    /**
     * Builds an error reply: the throwable is the response, with no file deletion and no multipart
     * body.
     */
    private OutgoingMessage createMessage(Object response) throws IllegalAccessException {
        return createMessage(response, false, false);
    }

    /**
     * The message carries the request's messageId so the MSP can pair the reply with its call, and
     * writes to the current socket output stream.
     */
    private OutgoingMessage createMessage(Object response, boolean deleteFile, boolean useMultipartResponse) throws IllegalAccessException {
        OutgoingMessage message = new OutgoingMessage()
                .setMessageId(messageId)
                .setTargetStream(standaloneSocketConnectionService.getOut());

        // The custom file name comes from the CallMetadata on this thread and is null when none is
        // set.
        List<OutgoingPart> parts = OutgoingMessageUtils.toOutgoingParts(response, deleteFile, useMultipartResponse, getResponseCustomFileName());
        message.setParts(parts);

        if (debugMode && logApiRequestsInDebugMode) {
            logOutgoingMessage(message);
        }
        return message;
    }

    /**
     * Returns null when no CallMetadata is registered in CallContext for this thread.
     */
    private static String getResponseCustomFileName() {
        CallMetadata callMetadata = CallContext.getCallMetadata();
        return callMetadata == null ? null : callMetadata.getResponseCustomFileName();
    }

    /**
     * Logs the total data length and the message id through the localized template, followed by
     * the text of the parts.
     */
    private void logOutgoingMessage(OutgoingMessage message) {
        MessageUtils.LogEntry logEntry = MessageUtils.toLogEntry(message.getParts());
        alerterSocketRequest.info(Lang.get("services.st.response.to.msp",
                new Object[]{Long.valueOf(logEntry.getDataLength()), messageId})
                + logEntry.getText());
    }

    /**
     * Always stores a new list, which is empty when the request carried no streams.
     */
    private void setupFileMetadata(SocketCallMetadata socketCallMetadata, CallMetadata cm) {
        List<UploadFileInfo> files = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(socketCallMetadata.getStreams())) {
            files.addAll(socketCallMetadata.getStreams());
        }

        cm.setOriginalFiles(files);
    }

    /**
     * Re-serializes the parameters with Gson and parses them to a JsonElement, then fills one slot
     * for each parameter of the Java method. File and File[] parameters are read as bytes and
     * written to temporary files.
     */
    private Object[] createParameters(Object parameters, Method method,
                                      SocketCallMetadata socketCallMetadata, CallMetadata cm) throws IOException {
        Object[] parametersForCall;
        Map<Integer, Object> fileMaps = socketCallMetadata.getFileMaps();
        String originalParam = gson.toJson(parameters);
        JsonElement data = JsonParser.parseString(originalParam);
        TemporaryUtilDto temporaryDto = ExtDirectWebUtils.getTemporaryDto(data);
        int parameterCount = temporaryDto.getParameterCount();

        Class[] signature = method.getParameterTypes();
        // The array length follows the method signature rather than the number of values sent, so
        // unmatched slots stay null.
        parametersForCall = new Object[signature.length];
        Object paramValue = null;
        // Advances only when a value is read, and moves in step with i.
        int inputReadPoint = 0;
        // Loop through as many parameters as exist in the method definition
        for (int i = 0; i < parametersForCall.length; i++) {
            paramValue = null;

            if (temporaryDto.isJsonArrayInput() || temporaryDto.isJsonObjectInput()) {
                boolean isFiles = File[].class.equals(signature[i]);
                boolean isFile = File.class.equals(signature[i]);
                // JSON input; File and File[] parameters are read as bytes and written to temporary files
                paramValue = ExtDirectWebUtils.extractJsonInput(temporaryDto.isJsonArrayInput(), parameterCount, inputReadPoint, data, isFiles ? byte[][].class : (isFile ? byte[].class : signature[i]), gson);

                // Example: parameter i = 2 of type File[] receiving two byte arrays produces two
                // temporary files, named from fileMaps.get(2).get("0") and .get("1").
                if (isFiles && paramValue instanceof byte[][]) {
                    byte[][] multipart = (byte[][]) paramValue;
                    File[] files = new File[multipart.length];
                    for (int j = 0; j < multipart.length; j++) {
                        File targetFile = MessageUtils.createTemporaryFileForFilePart();
                        org.apache.commons.io.FileUtils.writeByteArrayToFile(targetFile, multipart[j]);
                        files[j] = targetFile;

                        String fileName = (String) ((Map) fileMaps.get(i)).get(String.valueOf(j));
                        cm.addOriginalFileName(targetFile, fileName);
                    }
                    paramValue = files;
                } else if (isFile && paramValue instanceof byte[]) {
                    File targetFile = MessageUtils.createTemporaryFileForFilePart();
                    org.apache.commons.io.FileUtils.writeByteArrayToFile(targetFile, (byte[]) paramValue);
                    paramValue = targetFile;

                    // For a single File parameter the fileMaps entry at index i is the name string
                    // itself, not a nested map.
                    String fileName = (String) fileMaps.get(i);
                    cm.addOriginalFileName(targetFile, fileName);
                }

                inputReadPoint++;
            } else if (temporaryDto.getArrayStr() != null) {
                // Non-JSON input read from the array string
                paramValue = ExtDirectWebUtils.extractStringInput(temporaryDto.getArrayStr(), inputReadPoint, signature[i], gson);
                // When neither JSON nor array-string input is present, every slot is left null.
                inputReadPoint++;
            }

            // place the value into the parameter list at this point
            parametersForCall[i] = paramValue;
        }

        return parametersForCall;
    }

    /**
     * Updates both static flags at once; they affect every handler that builds a message
     * afterwards.
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        ReceivingRequestFromMspHandler.debugMode = debugMode;
        ReceivingRequestFromMspHandler.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }
}
