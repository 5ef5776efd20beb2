/*
 * Describes one uploaded file of a request for the call handling code: the name it had on the
 * client, the form field it arrived in, and two ways to reach its bytes, as a stream or by copying
 * them into a file.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file uploaded with a call.
 */
public interface UploadFileInfo {

    /**
     * The name of the file on the caller's side.
     */
    String getOriginalFilename();

    /**
     * The name of the form field the file came in.
     */
    String getFileUploadFieldName();

    InputStream getStream() throws IOException;

    void transferTo(File targetFile) throws IOException;
}
