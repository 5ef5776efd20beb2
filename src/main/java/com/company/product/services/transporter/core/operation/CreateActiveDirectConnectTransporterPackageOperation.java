/*
 * Writes connection settings (host, port, application password, tenant UUID and fingerprint) from
 * a request into an installer file in place. For the Linux installer, createPayloadMap pairs each
 * placeholder with its value, and replacePlaceholder scans the file in chunks, overwriting each
 * placeholder with its value padded with spaces to the placeholder's width. For the Windows
 * installer, createPayload builds one marker-prefixed, comma-separated string.
 * appendToPeExecutable then appends it, 8-byte aligned, after the certificate at the end of a PE
 * file and enlarges both stored certificate lengths to cover it. I/O failures reach callers as
 * UncheckedIOException or TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.call.CreateActiveDirectConnectTransporterPackageRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean; its only state is the injected alerter, so one instance can patch files for many
 * requests.
 */
@Component
public class CreateActiveDirectConnectTransporterPackageOperation {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;
    /**
     * Size of each read in replacePlaceholder; placeholders that straddle reads are caught through
     * the carried tail.
     */
    private final static int BUFFER_SIZE = 4096;

    private final static String DC_DIRECTOR_PORT = "%DC_DIRECTOR_PORT%";
    private final static String ACTIVE_DC_ENABLE = "%ENABLE%";
    public final static String HOST = "host";
    public final static String PORT = "port";
    public final static String PASSWORD = "password";
    public final static String ENABLE = "enable";
    public final static String FINGER_PRINT = "fingerprint";
    public final static String TENANT_UUID = "tenantuuid";
    public final static String EQUALS = "=";
    public static final String PAYLOAD_SEPARATOR = ",";
    /**
     * Bytes to skip past the end of the PE signature to reach the certificate table's file offset,
     * followed by its size.
     */
    public final static int CERTIFICATE_ENTRY_OFFSET = 148;

    private static final int PAYLOAD_ALIGNMENT = 8; // 64-bit alignment
    private static final String PAYLOAD_MARKER = "#NAKIVO#";
    /**
     * Hash counts for renderHashesMarker; each marker is the count plus two '%' signs, e.g. 64
     * gives a 66-char placeholder.
     */
    private static final int PASSWORD_HASH_MARKER_LENGTH = 64;
    private static final int TENANT_UUID_HASH_MARKER_LENGTH = 36;
    private static final int FINGERPRINT_HASH_MARKER_LENGTH = 96;
    private static final int HOSTNAME_IP_HASH_MARKER_LENGTH = 253;

    public void patchLinuxInstallerFile(CreateActiveDirectConnectTransporterPackageRequest request) {
        final Map<String, String> payloadMap = createPayloadMap(request);
        try {
            replacePlaceholder(request.getFile(), payloadMap);
            // Logged only after every placeholder was replaced, since replacePlaceholder throws if
            // any is left.
            alerter.l7info("services.transporter.replace.placeholder");
        } catch (IOException e) {
            alerter.error(e);
            throw new UncheckedIOException(e);
        }
    }

    private void replacePlaceholder(File originalFile, Map<String, String> placeholdersToReplacements) throws IOException {
        // The longest placeholder sets the tail carried between reads; with the hash markers this
        // is 255 (253 plus two '%').
        int maxPlaceholderLength = placeholdersToReplacements.keySet().stream()
            .mapToInt(String::length)
            .max()
            .orElse(0);

        RandomAccessFile raf = new RandomAccessFile(originalFile, "rw");
        long filePosition = 0; // Tracks the end of the data read so far from the raf
        byte[] buffer = new byte[BUFFER_SIZE];
        byte[] previousTail = new byte[0]; // Holds the tail (unprocessed text) from the previous chunk

        // Working copy; entries are removed once written, so the caller's map is untouched and an
        // empty map ends the scan early.
        Map<String, String> remaining = new LinkedHashMap<>(placeholdersToReplacements);

        int bytesRead;
        while ((bytesRead = raf.read(buffer)) != -1 && !remaining.isEmpty()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(previousTail);
            baos.write(buffer, 0, bytesRead);
            byte[] combined = baos.toByteArray();
            // ISO-8859-1 maps each byte to exactly one char, so a string index equals the byte
            // offset inside combined.
            String chunk = new String(combined, StandardCharsets.ISO_8859_1);
            // File offset of the first byte of the chunk
            long chunkStart = filePosition - previousTail.length;

            boolean replacedInThisChunk = false;

            Iterator<Map.Entry<String, String>> it = remaining.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<String, String> entry = it.next();

                String placeholder = entry.getKey();
                // Spaces are appended on the right, e.g. "true" for the 8-char "%ENABLE%" becomes
                // "true" plus four spaces.
                String replacement = padToLength(entry.getValue(), placeholder.length());
                boolean found = false;

                int index;
                int searchFrom = 0;

                //multiple references to the same variable
                while ((index = chunk.indexOf(placeholder, searchFrom)) != -1) {
                    // Compute the absolute position in the file for the placeholder
                    long absoluteReplacePos = chunkStart + index;
                    // Seek to that position and write the replacement bytes
                    raf.seek(absoluteReplacePos);
                    // The padded replacement has as many chars as the placeholder, so with
                    // single-byte characters it covers exactly the placeholder's bytes.
                    raf.write(replacement.getBytes(StandardCharsets.UTF_8));

                    // Continue searching for other occurrences after this one
                    searchFrom = index + placeholder.length();

                    replacedInThisChunk = true;
                    found = true;
                }

                if (found) {
                    // A placeholder is dropped after the chunk where it is first found, so later
                    // chunks no longer search for it.
                    it.remove();
                }

            }

            // Advance filePosition by the full bytes read.
            filePosition += bytesRead;
            if (replacedInThisChunk) {
                // Writes moved the file pointer, so reading resumes at the end of this read.
                raf.seek(filePosition);
            }

            // Save the tail of the current chunk to account for placeholders split across boundaries
            byte[] chunkBytes = chunk.getBytes(StandardCharsets.ISO_8859_1);
            // The tail is at most the chunk's own length, which matters when the file is shorter
            // than the longest placeholder.
            int tailLength = Math.min(chunkBytes.length, maxPlaceholderLength);
            ByteArrayOutputStream tailStream = new ByteArrayOutputStream();
            tailStream.write(chunkBytes, chunkBytes.length - tailLength, tailLength);
            previousTail = tailStream.toByteArray();

            // Note: The updated chunk is not written here. The file pointer is managed via targeted seek/writes.
        }

        raf.close();

        // Reached at end of file; any placeholder never seen makes the whole patch fail, although
        // earlier writes already reached the file.
        if (!remaining.isEmpty()) {
            throw new IOException("Could not replace placeholders: " + remaining.keySet());
        }
    }

    /**
     * Builds '%', the optional prefix, hashCount '#' characters and a closing '%'; e.g. (null, 36)
     * gives a 38-char string.
     */
    private String renderHashesMarker(String prefix, int hashCount) {
        if (hashCount < 0) {
            throw new IllegalArgumentException("hashCount must be non-negative.");
        }

        StringBuilder sb = new StringBuilder();
        sb.append('%');

        if (prefix != null) {
            sb.append(prefix);
        }

        for (int i = 0; i < hashCount; i++) {
            sb.append('#');
        }

        sb.append('%');

        return sb.toString();
    }


    /**
     * Any failure, including a missing PE signature or mismatched lengths, is wrapped in
     * TransporterServiceException.
     */
    public void patchWindowInstallerFile(CreateActiveDirectConnectTransporterPackageRequest request) throws TransporterServiceException {
        try {
            byte[] payloadBytes = createPayload(request);

            // Two handles on the same file: in reads the original layout, and out starts at offset
            // 0 and is used to append and rewrite lengths.
            try (RandomAccessFile in = new RandomAccessFile(request.getFile(), "r");
                 RandomAccessFile out = new RandomAccessFile(request.getFile(), "rw")) {
                appendToPeExecutable(in, payloadBytes, out);
                alerter.l7info("services.transporter.append.payload");
            }
        }catch(Exception e){
            throw new TransporterServiceException(e);
        }
    }

    private void appendToPeExecutable(RandomAccessFile in, byte[] payload, RandomAccessFile out) throws IOException {
        // Throws on big-endian hosts before anything is read or written.
        if(ByteOrder.nativeOrder() != ByteOrder.LITTLE_ENDIAN)
            throw new RuntimeException("Machine is BigEndian.");

        boolean peFound = false;
        // Byte-by-byte scan for "PE\0\0"; on a match the pointer sits just after those four bytes.
        while(in.getFilePointer() < in.length()) {
            byte currentByte = in.readByte();
            if(currentByte == 0x50 && // P
                    in.readByte() == 0x45 && // E
                    in.readByte() == 0x00 &&
                    in.readByte() == 0x00) {
                peFound = true;
                break;
            }
        }

        if(!peFound) {
            throw new RuntimeException("Input is not a valid PE Executable");
        }

        in.seek(in.getFilePointer() + CERTIFICATE_ENTRY_OFFSET);
        // RandomAccessFile reads big-endian, so reverseBytes turns the file's little-endian values
        // into Java ints.
        int certOffset = Integer.reverseBytes(in.readInt());
        long certLengthPos = in.getFilePointer();
        int certLength = Integer.reverseBytes(in.readInt());
        in.seek(certOffset);
        // The certificate block begins with its own length, which has to agree with the size in
        // the table.
        int certLength2 = Integer.reverseBytes(in.readInt());

        if(certLength != certLength2) {
            throw new RuntimeException("Certificate lengths do not match");
        }
        // Requires the certificate to be the last thing in the file, so bytes appended at the end
        // fall inside it.
        if(certOffset + certLength != in.length()) {
            throw new RuntimeException("Certificate not at end of file");
        }
        in.seek(0);

        // Copy the input file to the output file
        byte[] buffer = new byte[8192]; // 8KB buffer
        int len;
        // Writing each block back to the offset it was read from leaves out's pointer at end of
        // file, where the payload goes next.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }

        // Calculate new payload size
        int payloadSize = payload.length;
        // Example: a 13-byte payload gives (8 - 5) % 8 = 3 zero bytes; a 16-byte payload gives 8 %
        // 8 = 0.
        int padding = (PAYLOAD_ALIGNMENT - (payloadSize % PAYLOAD_ALIGNMENT)) % PAYLOAD_ALIGNMENT;

        // Write payload at the end
        out.write(payload);
        if(padding > 0) {
            out.write(new byte[padding]);
        }

        // Update certificate length values
        int newCertLength = certLength + payloadSize + padding;
        out.seek(certLengthPos);
        out.writeInt(Integer.reverseBytes(newCertLength));
        out.seek(certOffset);
        out.writeInt(Integer.reverseBytes(newCertLength));

        // The payload holds the application password, so its content is not logged
        alerter.l7info("services.transporter.wrote.payload.size", payloadSize, padding);
    }


    private String padToLength(String input, int targetLength) {
        // Builds a format such as "%-66s", which left-justifies input and pads with spaces, and
        // does not shorten input longer than the width.
        return String.format("%-" + targetLength + "s", input);
    }

    private static byte[] createPayload(CreateActiveDirectConnectTransporterPackageRequest request){
        // Format is the marker, then key=value pairs each followed by a comma, including after the
        // last; enable is always true.
        String payload = PAYLOAD_MARKER +
                HOST + EQUALS + request.getIpAddress() + PAYLOAD_SEPARATOR +
                PORT + EQUALS + request.getPort() + PAYLOAD_SEPARATOR +
                PASSWORD + EQUALS + request.getActiveDcAppPassword() + PAYLOAD_SEPARATOR +
                ENABLE + EQUALS + true + PAYLOAD_SEPARATOR +
                FINGER_PRINT + EQUALS + request.getFingerprint() + PAYLOAD_SEPARATOR +
                TENANT_UUID + EQUALS + request.getTenantUuid() + PAYLOAD_SEPARATOR;
        return payload.getBytes(StandardCharsets.UTF_8);
    }

    private Map<String, String> createPayloadMap(CreateActiveDirectConnectTransporterPackageRequest request){
        Map<String, String> payloadMap = new LinkedHashMap<>();
        payloadMap.put(ACTIVE_DC_ENABLE, String.valueOf(true));
        payloadMap.put(renderHashesMarker(null, HOSTNAME_IP_HASH_MARKER_LENGTH), request.getIpAddress());
        payloadMap.put(DC_DIRECTOR_PORT, String.valueOf(request.getPort()));
        // The password is wrapped in single quotes before it is padded into its 66-char marker.
        payloadMap.put(renderHashesMarker(null, PASSWORD_HASH_MARKER_LENGTH), "'" + request.getActiveDcAppPassword() + "'");
        payloadMap.put(renderHashesMarker(null, TENANT_UUID_HASH_MARKER_LENGTH), request.getTenantUuid());
        payloadMap.put(renderHashesMarker(null, FINGERPRINT_HASH_MARKER_LENGTH), request.getFingerprint());
        return payloadMap;
    }


}
