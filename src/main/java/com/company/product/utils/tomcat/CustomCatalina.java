/*
 * Builds an embedded Tomcat server in code and changes what it serves while it runs. init must run
 * first: it creates the server, service, engine, host and an HTTPS connector backed by a keystore,
 * and creates that keystore when it is missing. installCatalinaApplication then places a web
 * application folder at the host's root path and removes any earlier root context. The replace
 * methods swap the HTTPS connector for one that reads the keystore or PEM files. The service, host
 * and current connector live in fields that all these methods share.
 */
package com.company.product.utils.tomcat;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.io.IOException;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.core.StandardService;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * The product's embedded Tomcat. It is built in code rather than from server.xml: one HTTPS
 * connector on the "webui.port" setting and one host whose root web application is either the
 * "loading" application (shown while the product starts or is down) or the "default" one; each is
 * a folder under tomcat/webapp.
 */
public class CustomCatalina extends Catalina {

    private static final Logger LOGGER = LogManager.getLogger(CustomCatalina.class);

    /**
     * The alias and password of the web server's key in its keystore, as the certificate
     * installation writes them.
     */
    public static final String KEY_ALIAS = "tomcat";
    public static final String KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";

    private static final String SERVICE_NAME = "Catalina";
    private static final String HOST_NAME = "localhost";
    private static final String APP_BASE = "webapp";
    private static final String ROOT_PATH = "";

    /**
     * Source of the webui.port setting; when it is null, the default port applies.
     */
    private UserdataSettingsService userdataSettingsService;
    /**
     * When not empty, used as the organization in a new certificate's subject and as the
     * connector's Server header.
     */
    private String companyName;
    private StandardService service;
    private StandardHost host;
    /**
     * The connector currently in the service; the replace methods remove it before they add the
     * new one.
     */
    private Connector secureConnector;
    /**
     * Name of the folder now served at the root; null before the first install.
     */
    private String installedApplication;

    public void setUserdataSettingsService(UserdataSettingsService userdataSettingsService) {
        this.userdataSettingsService = userdataSettingsService;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getInstalledApplication() {
        return installedApplication;
    }

    private static File home() {
        // The catalina.home property, or else the folder tomcat in the working directory, made
        // absolute. The webapp and work folders and the PEM chain path are resolved against it.
        return new File(System.getProperty("catalina.home", "tomcat")).getAbsoluteFile();
    }

    /**
     * Builds the server, its service, engine, host and secure connector. A missing keystore is
     * made with a new self-signed certificate first.
     */
    public void init() {
        File home = home();
        // catalina.base is set to the same folder, so Tomcat resolves its own relative paths there
        // as well.
        System.setProperty("catalina.base", home.getPath());
        new File(home, APP_BASE).mkdirs();
        new File(home, "work").mkdirs();

        StandardServer server = new StandardServer();
        // Port -1 turns off Tomcat's shutdown command port, so the server is only stopped from
        // code.
        server.setPort(-1);
        server.setCatalinaHome(home);
        server.setCatalinaBase(home);

        service = new StandardService();
        service.setName(SERVICE_NAME);
        server.addService(service);

        StandardEngine engine = new StandardEngine();
        engine.setName(SERVICE_NAME);
        engine.setDefaultHost(HOST_NAME);
        service.setContainer(engine);

        host = new StandardHost();
        host.setName(HOST_NAME);
        host.setAppBase(APP_BASE);
        // With automatic deployment off, the host serves only the contexts that
        // installCatalinaApplication adds.
        host.setAutoDeploy(false);
        host.setDeployOnStartup(false);
        engine.addChild(host);

        // The keystore has to exist before the connector that points to it is built.
        ensureKeystore();
        secureConnector = createKeystoreConnector();
        service.addConnector(secureConnector);

        setServer(server);
        // No JVM shutdown hook is registered, so stopping the server is left to the product.
        setUseShutdownHook(false);
    }

    private int securePort() {
        String port = userdataSettingsService == null ? null : userdataSettingsService.getValue("webui.port");
        // Surrounding spaces are ignored, so " 8443 " gives 8443. A missing or blank value uses
        // the default port, and text that is not a number throws NumberFormatException out of
        // init.
        return port == null || port.trim().isEmpty() ? PlatformConstants.DEFAULT_PORT : Integer.parseInt(port.trim());
    }

    private void ensureKeystore() {
        // Only the first path of the keystore array is used, both here and by the keystore
        // connector.
        File keystore = new File(PlatformConstants.CERT_KEYSTORE[0]);
        if (keystore.exists()) {
            return;
        }
        keystore.getAbsoluteFile().getParentFile().mkdirs();
        // Without a company name the subject is CN=localhost, O=localhost.
        String name = companyName == null || companyName.isEmpty() ? HOST_NAME : companyName;
        String subject = "CN=" + HOST_NAME + ", O=" + name;
        try {
            CertificateUtils.createDefaultKeyStore(KEY_ALIAS, KEYSTORE_PASSWORD, keystore.getAbsolutePath(), subject, subject, "root");
        } catch (Exception e) {
            // A keystore that cannot be made ends init with an unchecked exception that carries
            // the cause.
            throw new IllegalStateException("Cannot create the web server's keystore " + keystore, e);
        }
    }

    private Connector newSecureConnector() {
        // Every connector built here uses the NIO HTTP/1.1 protocol with TLS on, request headers
        // up to 64 KiB and UTF-8 decoding of request URIs.
        Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        connector.setPort(securePort());
        connector.setSecure(true);
        connector.setScheme("https");
        connector.setProperty("SSLEnabled", "true");
        connector.setProperty("maxHttpHeaderSize", "65536");
        connector.setURIEncoding("UTF-8");
        if (companyName != null && !companyName.isEmpty()) {
            connector.setProperty("server", companyName);
        }
        return connector;
    }

    private Connector createKeystoreConnector() {
        Connector connector = newSecureConnector();
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        // Only TLS 1.2 and 1.3 are offered. The UNDEFINED type leaves Tomcat to work out the key
        // type from the keystore.
        sslHostConfig.setProtocols("TLSv1.2+TLSv1.3");
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(new File(PlatformConstants.CERT_KEYSTORE[0]).getAbsolutePath());
        certificate.setCertificateKeystorePassword(KEYSTORE_PASSWORD);
        certificate.setCertificateKeyAlias(KEY_ALIAS);
        sslHostConfig.addCertificate(certificate);
        connector.addSslHostConfig(sslHostConfig);
        return connector;
    }

    private Connector createPemConnector(String keyPassword, String caCertificateRelativePath) {
        Connector connector = newSecureConnector();
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        sslHostConfig.setProtocols("TLSv1.2+TLSv1.3");
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        // The certificate and the private key come from the first paths of their constant arrays,
        // made absolute against the working directory.
        certificate.setCertificateFile(new File(PlatformConstants.CERT_SERVER[0]).getAbsolutePath());
        certificate.setCertificateKeyFile(new File(PlatformConstants.CERT_SERVER_PRIVATE[0]).getAbsolutePath());
        if (keyPassword != null) {
            certificate.setCertificateKeyPassword(keyPassword);
        }
        if (caCertificateRelativePath != null) {
            // The chain path is relative to the web server's folder, so conf/ca.pem becomes
            // conf/ca.pem under home().
            certificate.setCertificateChainFile(new File(home(), caCertificateRelativePath).getAbsolutePath());
        }
        sslHostConfig.addCertificate(certificate);
        connector.addSslHostConfig(sslHostConfig);
        return connector;
    }

    /**
     * Serves the web application of the folder tomcat/webapp/&lt;name&gt; at the root, in place of
     * the one served before; the one already served stays as it runs.
     */
    public synchronized void installCatalinaApplication(String name) {
        // Installing the name already served does nothing. A null name throws NullPointerException
        // here.
        if (name.equals(installedApplication)) {
            return;
        }
        for (org.apache.catalina.Container child : host.findChildren()) {
            // Every child of the host is a Context, so the cast holds. Any context at the root
            // path is removed so that only the new one answers there.
            if (ROOT_PATH.equals(((Context) child).getPath())) {
                host.removeChild(child);
            }
        }
        // For example, name loading serves the folder webapp/loading under home().
        File docBase = new File(new File(home(), APP_BASE), name);
        StandardContext context = new StandardContext();
        context.setName(ROOT_PATH);
        context.setPath(ROOT_PATH);
        context.setDocBase(docBase.getAbsolutePath());
        // The web application's classes load with this class's loader as parent, so the
        // application sees the product's classes.
        context.setParentClassLoader(CustomCatalina.class.getClassLoader());
        context.setReloadable(false);
        ContextConfig config = new ContextConfig();
        // NoDefaultWebXml skips the global web.xml. initWebappDefaults then adds the default and
        // JSP servlets, welcome files and MIME types in code.
        config.setDefaultWebXml(org.apache.catalina.startup.Constants.NoDefaultWebXml);
        context.addLifecycleListener(config);
        Tomcat.initWebappDefaults(context);
        host.addChild(context);
        // Recorded only after addChild returns, so a failed install leaves the previous name.
        installedApplication = name;
        LOGGER.info("Installed web application {} from {}", name, docBase);
    }

    /**
     * Replaces the secure connector with one that reads the keystore again, after a new
     * certificate was installed.
     */
    public synchronized void replaceSecureConnector() throws IOException {
        replaceConnector(createKeystoreConnector());
    }

    /**
     * Replaces the secure connector with one that reads the server certificate, its private key
     * (with its password, if any) and the certificate chain (relative to the web server's folder,
     * if any) from their PEM files.
     */
    public synchronized void replaceAprSecureConnector(String keyPassword, String caCertificateRelativePath) throws IOException {
        replaceConnector(createPemConnector(keyPassword, caCertificateRelativePath));
    }

    /**
     * A connector that fails to stop fails the replacement as an IOException.
     */
    private void replaceConnector(Connector connector) throws IOException {
        // Runs only inside the synchronized callers, so two swaps never interleave.
        Connector old = secureConnector;
        if (old != null) {
            // The old connector is taken out of the service and destroyed before the new one is
            // added, so it no longer holds the port the new one binds.
            service.removeConnector(old);
            try {
                old.destroy();
            } catch (LifecycleException e) {
                // On this failure the new connector is not added, and secureConnector still refers
                // to the old one.
                throw new IOException(e);
            }
        }
        secureConnector = connector;
        service.addConnector(connector);
    }

    /**
     * Whether the secure connector runs on the native APR library.
     */
    public boolean isUsingApr() {
        Connector connector = secureConnector;
        // Decided only by whether the protocol handler's class name contains Apr; null before init
        // gives false.
        return connector != null && connector.getProtocolHandlerClassName().contains("Apr");
    }

    public Host getHost() {
        return host;
    }
}
