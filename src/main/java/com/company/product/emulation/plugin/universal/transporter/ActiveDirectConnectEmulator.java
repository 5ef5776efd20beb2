/*
 * Runs a client emulator that reads per-client settings from `transporter-N.id` files in a folder
 * and connects each active client to a server over Apache MINA. `runEmulator` picks the folder
 * from the `active.dc.emulator` system property and finds the settings files. If there are none,
 * it first writes default ones through `createClient`. `startClient` starts one thread per active
 * file, and `start` opens the main session, sends command 144 with the client id and records the
 * session in `clientMap`. A polling thread then opens one extra session per request id that
 * `ClientActiveProxyHandler` queues in `newSockets`. Each session waits until its handler reports
 * a CANCELLED or FAILED status.
 */
package com.company.product.emulation.plugin.universal.transporter;

import com.company.product.PlatformConstants;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.utils.certificate.CertificateUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ActiveDirectConnectEmulator {

    /**
     * Number of default settings files `runEmulator` writes when the folder has none.
     */
    private static int MAX_CLIENT = 1;
    /**
     * Set once by `runEmulator` and read by every file and log path, so it must be assigned before
     * `createLogger`, `createClient` or `rejectClient` run.
     */
    private static String emulatorFolderPath = "";

    private static Logger globalLogger;

    /**
     * Main session of each client, keyed by client id and shared by all emulator threads;
     * `rejectClient` looks its own entry up here to close it.
     */
    public static ConcurrentMap<String, IoSession> clientMap = new ConcurrentHashMap<>();

    /**
     * Unbounded: the polling thread holds each id until its socket ends, so request ids that
     * arrive meanwhile wait here for their turn.
     */
    private LinkedBlockingQueue<String> newSockets = new LinkedBlockingQueue<>();
    private String clientId;
    private String host;
    private int port;
    private String passcode;
    private Logger logger;
    private String configFile;
    public Logger getLogger() {
        return logger;
    }

    public String getClientId() {
        return clientId;
    }

    public LinkedBlockingQueue<String> getNewSockets() {
        return newSockets;
    }

    public static void runEmulator(ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService) {
        try {
            String commandLineParameter = System.getProperty("active.dc.emulator");
            // A missing or empty property falls back to the built-in folder path.
            emulatorFolderPath = StringUtils.isEmpty(commandLineParameter) ? "E:\\features\\dc-3\\emulator" : commandLineParameter;
            globalLogger = createLogger("global-emulator");
            globalLogger.info("Active client transporter emulator staring...");
            File emulatorFolder = new File(emulatorFolderPath);
            // A missing or unreadable folder ends the run quietly after only the global logger is
            // set up.
            if (!emulatorFolder.exists() || !emulatorFolder.canRead()) {
                return;
            }
            // `String.matches` tests the whole file name against this regular expression, so a
            // name such as "transporter-3.id" is picked up.
            String transporterFilter = "transporter-"+"[0-9]*"+".id";
            List<File> transporters = Arrays.stream(emulatorFolder.listFiles(File::isFile))
                    .filter(file -> file.getName().matches(transporterFilter))
                    .collect(Collectors.toList());
            // Settings files are only generated when none exist, so files already present are
            // reused unchanged on later runs.
            if (transporters.isEmpty()) {
                for (int i = 1; i <= MAX_CLIENT; i++) {
                    createClient(i);
                }
            } else {
                for (File tr : transporters) {
                    startClient(tr);
                }
            }
            globalLogger.info("Active client transporter emulator finished.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes a five-line settings file: id, host, port, passcode and active flag, in the order
     * `startClient` reads them by index.
     */
    public static File createClient(int number) throws IOException {
        File file = new File(emulatorFolderPath + File.separator + "transporter-" + number + ".id");
        boolean success = file.createNewFile();
        // `createNewFile` returns false when the file already exists, and then the existing file
        // is returned without being started.
        if (success){
            List<String> contents = new ArrayList<>();
            contents.add("00000000000000000000" + number);
            contents.add("localhost");
            contents.add("4444");
            contents.add("1111111111");
            contents.add("true");
            Files.write(Paths.get(file.getAbsolutePath()), contents);
            startClient(file);
        }else {
            globalLogger.info("Can not create active transporter emulator ");
        }
        return file;
    }

    /**
     * Any file with fewer than five lines makes `contents.get` throw, and a non-numeric third line
     * makes `parseInt` throw.
     */
    public static void startClient(File file) throws IOException {
        List<String> contents = Files.readAllLines(Paths.get(file.getAbsolutePath()));
        final String trId = contents.get(0);
        final String mspIp = contents.get(1);
        final int mspPort = Integer.parseInt(contents.get(2));
        final String passcode = contents.get(3);
        final boolean isActive = Boolean.parseBoolean(contents.get(4));

        // A file whose fifth line is not "true" is skipped, so a client that `rejectClient` marked
        // "false" is not started again on a later run.
        if (isActive) {
            new Thread(() -> {
                try {
                    // Each client thread logs to its own file, named after the settings file.
                    Logger logger = createLogger(file.getName());
                    ActiveDirectConnectEmulator emulator = new ActiveDirectConnectEmulator();
                    emulator.clientId = trId;
                    emulator.host = mspIp;
                    emulator.port = mspPort;
                    emulator.passcode = passcode;
                    emulator.logger = logger;
                    emulator.configFile = file.getName();
                    // Blocks until the server rejects the main session, so the line below is
                    // logged only after `start` returns.
                    emulator.start();
                    emulator.getLogger().info(MessageFormat.format("Created active transporter emulator ID={0}", trId));
                } catch (Exception e) {
                    // The wrapped exception ends only this client's thread.
                    throw new RuntimeException(e);
                }
            }).start();
        }
    }

    /**
     * Builds a logger that writes "date: message" lines to a rotating set of files in the emulator
     * folder, five files of at most 2000 bytes each.
     */
    private static Logger createLogger(String client) throws IOException {
        Logger logger = Logger.getLogger(ActiveDirectConnectEmulator.class.getSimpleName() + "-" + client);
        String logFile = client + ".log";
        String filePath = emulatorFolderPath + File.separator + logFile;
        try {
            File emulatorFolder = new File(emulatorFolderPath);
            // Deletes every file whose name starts with the log name, covering the rotated copies
            // that `FileHandler` numbers after that name. If the folder cannot be listed, the
            // failure is printed and the handler is still created.
            List<File> logFiles = Arrays.stream(emulatorFolder.listFiles(File::isFile))
                    .filter(file -> file.getName().startsWith(logFile))
                    .collect(Collectors.toList());
            for (File log : logFiles) {
                log.delete();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Handler fileHandler = new FileHandler(filePath,2000,5);
        fileHandler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return MessageFormat.format("{0}: {1} \n", new Date(), record.getMessage());
            }
        });
        logger.addHandler(fileHandler);
        return logger;
    }

    /**
     * Marks this client inactive in its settings file and closes its main session. The file must
     * hold exactly five lines for the appended "false" to land back at index 4.
     */
    public void rejectClient() throws IOException {
        File file = new File(emulatorFolderPath + File.separator + configFile);
        List<String> contents = Files.readAllLines(Paths.get(file.getAbsolutePath()));
        contents.remove(4);
        contents.add("false");
        Files.write(Paths.get(file.getAbsolutePath()), contents);
        // Needs the entry that `start` put in `clientMap`; without it `get` returns null and the
        // call throws.
        clientMap.get(clientId).closeOnFlush();
        clientMap.remove(clientId);
        logger.info(MessageFormat.format("[{0}] MSP rejected connection", clientId));
    }

    /**
     * Runs on the client's own thread and blocks until the handler of the main session reports
     * CANCELLED or FAILED.
     */
    public void start() throws Exception {
        logger.info(MessageFormat.format("[{0}] Start connect to MSP...", clientId));
        // `doConnect` builds the handler from `logger` and `clientId`, so both must already be
        // set.
        IoConnector connector = doConnect();
        try {
            ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
            future.awaitUninterruptibly();
            // If the connection failed, `getSession` throws `RuntimeIoException`, which the catch
            // below logs.
            IoSession session = future.getSession();
            // Stored before the request goes out so that a CANCELLED reply handled by
            // `rejectClient` can find the session.
            clientMap.put(clientId, session);

            PrimaryProtocol.Request request = PrimaryProtocol.Request.newBuilder()
                .setId(clientId)
                .setCommand(144)
                .build();
            session.write(request);
            Thread t = initNewSocketInPeriod(this);
            t.start();
            // Polls once a second. The handler's `result` is set on a MINA I/O thread when a
            // Status message arrives.
            while (!((ClientActiveProxyHandler) session.getHandler()).isServerRejected()) {
                Thread.sleep(1000);
            }
            // Stops the polling thread, so no further request ids start new sessions for this
            // client.
            t.interrupt();
            if (session != null) {
                session.closeOnFlush();
            }

        } catch (RuntimeIoException e) {
            logger.info(MessageFormat.format("[{0}] failed to connect...", clientId));
            e.printStackTrace();
        } finally {
            // Releases the connector's I/O threads on every path, whether the session ended
            // normally or the connect failed.
            connector.dispose();
        }
    }

    /**
     * Each call makes a new connector with its own `ClientActiveProxyHandler`. The logging filter
     * comes first so that it sees messages before the codec turns them into protocol objects.
     * Sessions count as idle after 10 seconds, but the handler ignores idle events.
     */
    public IoConnector doConnect() throws Exception {
        IoConnector connector = new NioSocketConnector();
        connector.getFilterChain().addLast("logger", new LoggingFilter());

        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new CustomProtocolCodecFactory()));
        connector.getSessionConfig().setReadBufferSize( 2048 );
        connector.getSessionConfig().setIdleTime( IdleStatus.BOTH_IDLE, 10);

        ClientActiveProxyHandler handler = new ClientActiveProxyHandler(this);
        connector.setHandler(handler);
        return connector;
    }

    private SslFilter createSslFilter() throws GeneralSecurityException, IOException, InterruptedException {
        SSLContext sslContext = createSSLContext();
        return new SslFilter(sslContext);
    }

    private SSLContext createSSLContext() throws GeneralSecurityException, IOException, InterruptedException {
        if (!new File("tomcat/cert/.msp_active_proxy_keystore").exists()) {
            generateKeyStoreFiles();
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try (FileInputStream file = new FileInputStream("tomcat/cert/.msp_active_proxy_keystore")) {
            ks.load(file, "KEYSTORE_PASSWORD".toCharArray());
            kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
            tmf.init(ks);
        } catch (UnrecoverableKeyException e) {
            throw new RuntimeException(e);
        }
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext;
    }

    private void generateKeyStoreFiles() throws InterruptedException, IOException, GeneralSecurityException {
        if (new File("tomcat/cert/.msp_active_proxy_keystore").exists()) {
            logger.info("service.active.dc.generate.key.store");
        }
        CertificateUtils.createKeyStoreWith("tomcat", "KEYSTORE_PASSWORD",
            "tomcat/cert/.msp_active_proxy_keystore", PlatformConstants.CERT_SERVER[0], PlatformConstants.CERT_SERVER_PRIVATE[0],
            null, null);

        File keyStoreFile = new File("tomcat/cert/.msp_active_proxy_keystore");
        while (!keyStoreFile.exists()) {
            Thread.sleep(3000);
            keyStoreFile = new File("tomcat/cert/.msp_active_proxy_keystore");
        }
    }

    /**
     * Every second, walks `newSockets` and handles each queued request id with `initNewSocket`,
     * one at a time. Each id is removed only after `initNewSocket` returns or throws, so one id
     * whose session never ends holds up all later ones.
     */
    private Thread initNewSocketInPeriod(ActiveDirectConnectEmulator emulator) {
        return new Thread(){
            public void run(){
                while(this.isAlive()) {
                    Iterator<String> iterator = newSockets.iterator();
                    while (iterator.hasNext() && this.isAlive()) {
                        try {
                            emulator.initNewSocket(iterator.next());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        iterator.remove();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

            }

            // Logs the stop before delegating; `start` calls this once its main session is
            // rejected.
            public void interrupt(){
                logger.info(MessageFormat.format("[{0}] new socket thread is interrupt", clientId));
                super.interrupt();
            }
        };
    }

    /**
     * Opens a separate session for one request id and sends command 147 carrying that id. The
     * session is not stored in `clientMap`, and the call blocks until that session's own handler
     * reports CANCELLED or FAILED.
     */
    public void initNewSocket(String requestId) throws Exception {
        logger.info(MessageFormat.format("[{0}] init new socket to MSP by request id = {1}", clientId, requestId));
        IoConnector connector = doConnect();
        try {
            ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
            future.awaitUninterruptibly();
            IoSession session = future.getSession();

            PrimaryProtocol.Request request = PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(147)
                .build();
            session.write(request);

            while ( !((ClientActiveProxyHandler) session.getHandler()).isServerRejected() ) {
                Thread.sleep(1000);
            }
            if (session != null) {
                session.closeOnFlush();
            }

        } catch (RuntimeIoException e) {
            logger.info(MessageFormat.format("[{0}] failed to init new socket to MSP by request id = {1}", clientId, requestId));
            e.printStackTrace();
        } finally {
            connector.dispose();
        }
    }
}
