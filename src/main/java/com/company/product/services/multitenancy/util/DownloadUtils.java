/*
 * Decides where a download's bytes go, based on the request bound to the current call. When
 * CallContext holds a RemoteCall, output goes to a local file; otherwise the HTTP response is
 * prepared as a file download and its stream is returned. getOutputFile and getRemoteTenantUuid
 * return null for calls that are not remote. createOutputStream uses its outputFile argument only
 * in the remote case, so callers pass in the file from getOutputFile built with the same naming
 * arguments. Both paths derive the file name through createFileName.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import javax.servlet.ServletOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DownloadUtils {

    /**
     * The returned File is a relative path, resolved against the working directory; callers must
     * handle null for calls that are not remote.
     */
    public static File getOutputFile(
                      final @N String filename,
                      final int clockOffsetToUtc,
                      final String dateFormat,
                      final @N String archiveNameKey
    ) {
        if (!isRequestFromRemoteMsp()) {
            return null;
        }

        return new File(createFileName(filename, clockOffsetToUtc, dateFormat, archiveNameKey));
    }

    public static String getRemoteTenantUuid() {
        if (!isRequestFromRemoteMsp()) {
            return null;
        }

        // isRequestFromRemoteMsp has already confirmed that metadata exists and that its request
        // is a RemoteCall, so this cast cannot fail.
        CallMetadata callMetadata = CallContext.getCallMetadata();

        return ((RemoteCall)callMetadata.getRequest()).getTenantUuid();

    }

    public static OutputStream createOutputStream(
            final File outputFile,
            final String filename,
            final int clockOffsetToUtc,
            final String dateFormat,
            final String archiveNameKey
    ) throws IOException {
        // In the remote case the naming arguments are ignored and outputFile must not be null.
        if (isRequestFromRemoteMsp()) {
            return new FileOutputStream(outputFile);
        }

        CallMetadata callMetadata = CallContext.getCallMetadata();
        // For a local HTTP call the response is prepared with the computed name before its servlet
        // stream is taken and wrapped; the casts assume the metadata holds the wrapped HTTP
        // request and response types.
        ExtDirectWebUtils.prepareFileResponse(
                ((WrappedHttpResponseImpl)callMetadata.getResponse()),
                (WrappedHttpRequestImpl)callMetadata.getRequest(),
                createFileName(filename, clockOffsetToUtc, dateFormat, archiveNameKey), null);
        return WebUtils.wrapResponseStreamToPreserveSecurityContext(
                ((ServletOutputStream)((WrappedHttpResponseImpl)callMetadata.getResponse()).getOutputStream()));
    }

    public static boolean isRequestFromRemoteMsp() {
        // Returns false when no call metadata or request is bound to the current call.
        CallMetadata callMetadata = CallContext.getCallMetadata();

        return callMetadata != null && callMetadata.getRequest() != null
                && callMetadata.getRequest() instanceof RemoteCall;
    }

    private static String createFileName(
            final @N String filename,
            final int clockOffsetToUtc,
            final String dateFormat,
            final @N String archiveNameKey
    ) {

        final String resultingFilename;
        // A non-empty filename takes precedence and only goes through renderFilename with "-";
        // otherwise a name is built from the localized archive message and the current time.
        if (Objects.nonNull(filename) && !filename.isEmpty()) {
            resultingFilename = RenderingUtils.renderFilename(filename, "-");
        } else {
            // clockOffsetToUtc is in milliseconds; for example, 3600000 gives a fixed UTC+01:00
            // zone, so the date reflects the client's clock rather than the server's.
            final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clockOffsetToUtc);
            final DateTime nowTz = new DateTime().withZone(clientZone);
            // When dateFormat is null, the 12-hour timestamp format from LocaleUtils is used
            // instead.
            final String dateStr = RenderingUtils.prettyDate(
                    nowTz.withZone(clientZone),
                    ObjectUtils.firstNonNull(dateFormat,
                            LocaleUtils.getTimestampFormat12())
            );

            // The formatted date is passed to Lang.get as an argument of the archiveNameKey
            // message, so that message provides the text around it.
            resultingFilename = RenderingUtils.renderFilename(Lang.get(archiveNameKey, dateStr), "-");
        }
        return resultingFilename;
    }

}
