package com.company.product.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The operating system the product runs on, and running its commands.
 */
public final class OsUtils {

    /**
     * The kind of machine the product is installed on.
     */
    public enum LOCAL_HOST_TYPE {
        WINDOWS,
        UBUNTU,
        GENERIC_LINUX,
        WD_NAS,
        QNAP_NAS,
        SYNOLOGY_NAS,
        ASUSTOR_NAS,
        NETGEAR_NAS,
        FREENAS,
        TRUENAS,
        NEC_HYDRASTOR,
        RASPBERRY,
        OTHER
    }

    /**
     * The exit code and standard output of a command.
     */
    @Getter
    @AllArgsConstructor
    public static class ExecuteCmdResponse {
        private final int exitCode;
        private final String stdOut;
    }

    private static volatile String osName = System.getProperty("os.name");
    private static volatile String osVersion = System.getProperty("os.version");

    private OsUtils() {
    }

    private static String os() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return os().startsWith("windows");
    }

    public static boolean isLinux() {
        return os().contains("linux");
    }

    public static boolean isFreeBSD() {
        return os().contains("freebsd");
    }

    public static boolean isUnix() {
        String os = os();
        return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("bsd") || os.contains("mac")
                || os.contains("sunos");
    }

    public static boolean isSynology() {
        return isLinux() && new File("/etc/synoinfo.conf").exists();
    }

    public static boolean isNetGear() {
        return isLinux() && new File("/proc/readynas").exists();
    }

    public static String getOsName() {
        return osName;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    /**
     * Reads the name and version of the system again: on Linux from /etc/os-release, else from
     * the Java properties.
     */
    public static void updateOsInfo() {
        String name = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        if (isLinux()) {
            String prettyName = readOsRelease("PRETTY_NAME");
            if (prettyName != null) {
                name = prettyName;
            }
            String versionId = readOsRelease("VERSION_ID");
            if (versionId != null) {
                version = versionId;
            }
        }
        osName = name;
        osVersion = version;
    }

    private static String readOsRelease(String key) {
        try {
            for (String line : Files.readAllLines(Paths.get("/etc/os-release"), StandardCharsets.UTF_8)) {
                if (line.startsWith(key + "=")) {
                    return line.substring(key.length() + 1).replace("\"", "").trim();
                }
            }
        } catch (IOException e) {
            /* no release file */
        }
        return null;
    }

    private static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The kind of machine, from the files its system keeps.
     */
    public static LOCAL_HOST_TYPE detectLocalHostType() {
        if (isWindows()) {
            return LOCAL_HOST_TYPE.WINDOWS;
        }
        if (isFreeBSD()) {
            String version = readFile("/etc/version").toLowerCase(Locale.ROOT);
            if (version.contains("truenas")) {
                return LOCAL_HOST_TYPE.TRUENAS;
            }
            if (version.contains("freenas")) {
                return LOCAL_HOST_TYPE.FREENAS;
            }
            return LOCAL_HOST_TYPE.OTHER;
        }
        if (!isLinux()) {
            return LOCAL_HOST_TYPE.OTHER;
        }
        if (isSynology()) {
            return LOCAL_HOST_TYPE.SYNOLOGY_NAS;
        }
        if (new File("/etc/config/uLinux.conf").exists()) {
            return LOCAL_HOST_TYPE.QNAP_NAS;
        }
        if (isNetGear()) {
            return LOCAL_HOST_TYPE.NETGEAR_NAS;
        }
        if (new File("/etc/nas.conf").exists()) {
            return LOCAL_HOST_TYPE.ASUSTOR_NAS;
        }
        if (new File("/etc/system.conf").exists() && readFile("/etc/system.conf").toLowerCase(Locale.ROOT).contains("model")) {
            return LOCAL_HOST_TYPE.WD_NAS;
        }
        if (new File("/opt/HYDRAstor").exists()) {
            return LOCAL_HOST_TYPE.NEC_HYDRASTOR;
        }
        if (readFile("/proc/device-tree/model").toLowerCase(Locale.ROOT).contains("raspberry")) {
            return LOCAL_HOST_TYPE.RASPBERRY;
        }
        String id = readOsRelease("ID");
        if ("ubuntu".equalsIgnoreCase(id)) {
            return LOCAL_HOST_TYPE.UBUNTU;
        }
        return LOCAL_HOST_TYPE.GENERIC_LINUX;
    }

    /**
     * Runs the command, split at blanks, and returns its standard output (with its error output).
     *
     * @param ignoreErrors false to fail when the command exits with another code than 0
     */
    public static String execReadToString(String command, boolean ignoreErrors) throws IOException {
        ExecuteCmdResponse response = run(command.trim().split("\\s+"), null);
        if (!ignoreErrors && response.getExitCode() != 0) {
            throw new IOException("Command failed with exit code " + response.getExitCode() + ": " + response.getStdOut());
        }
        return response.getStdOut();
    }

    /**
     * Runs the program with its arguments.
     */
    public static ExecuteCmdResponse executeCmd(String... command) throws IOException {
        return run(command, null);
    }

    /**
     * Runs the command, split at blanks, in the folder (null: the current one).
     */
    public static ExecuteCmdResponse execCommand(String command, File workingDirectory) throws IOException {
        return run(command.trim().split("\\s+"), workingDirectory);
    }

    private static ExecuteCmdResponse run(String[] command, File workingDirectory) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (workingDirectory != null) {
            builder.directory(workingDirectory);
        }
        Process process = builder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        try {
            int exitCode = process.waitFor();
            return new ExecuteCmdResponse(exitCode, new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running " + String.join(" ", command), e);
        }
    }
}
