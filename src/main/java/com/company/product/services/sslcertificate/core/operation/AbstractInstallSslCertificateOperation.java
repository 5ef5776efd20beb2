/*
 * Base for SSL certificate install operations: it checks an install request's key and certificate
 * files and edits attributes in an XML configuration file. Subclasses implement run and the
 * install state methods. assertValidParameters runs a fixed sequence of checks and throws on the
 * first one that fails. Each check helper catches any exception, logs it through alerter and
 * returns false, so a failure reaches the caller only as the localized exception. updateConfig
 * rewrites one attribute in place, inserts it after SSLEnabled="true", or removes it.
 */
package com.company.product.services.sslcertificate.core.operation;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;

import lombok.AllArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Lombok generates a constructor that takes the four instance fields in declaration order; the
 * static constants are not part of it.
 */
@AllArgsConstructor
public abstract class AbstractInstallSslCertificateOperation {
	public static final String SSL_PASSWORD_KEY = "SSLPassword";
	public static final String SSL_INTERMEDIATE_CERT_KEY = "SSLCertificateChainFile";
	public static final String CERT_QUEUE_FILE_EXTENSION = ".queue";

	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter alerter;
	@Autowired
	protected GenericResolver gr;
	@Autowired
	protected SslCertificateService sslCertificateService;
	@Autowired
	protected MspConnectionService mspConnectionService;

	/**
	 * Subclasses perform the install; updateState records progress with an optional failure
	 * reason, and getState and dismissState read and dismiss that state.
	 */
	public abstract void run(InstallSslCertificateRequest request) throws SslCertificateServiceException;

	public abstract void updateState(InstallState.STATE state, @N String failureReason);

	public abstract InstallState getState();

	public abstract void dismissState();

    /**
     * Order matters: checkCertificate parses a certificate before its expiry is checked, because
     * isExpiredCertificate returns false rather than failing when the file cannot be read. The
     * intermediate certificate is optional and is skipped when null.
     */
    public void assertValidParameters(InstallSslCertificateRequest request) throws SslCertificateServiceException {
        boolean valid;

        // Private key
        valid = checkPrivateKey(request.getPrivateKeyFile(), null);
        if (!valid) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.private.key.file"));
        }

        // Certificate
        valid = checkCertificate(request.getCertificateFile());
        if (!valid) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.certificate.file"));
        }

        // Certificate Expiration
        boolean expired = isExpiredCertificate(request.getCertificateFile());
        if (expired) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.expired.certificate"));
        }

        // Intermediate Certificate
        if (request.getIntermediateCertificateFile() != null) {
            valid = checkCertificate(request.getIntermediateCertificateFile());
            if (!valid) {
                throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.intermediate.certificate.file"));
            }

            // Intermediate Expiration
            expired = isExpiredCertificate(request.getIntermediateCertificateFile());
            if (expired) {
                throw new SslCertificateServiceException(Lang.get("sslcertificate.install.expired.intermediate.certificate"));
            }
        }

        // Password
        valid = checkPrivateKey(request.getPrivateKeyFile(), request.getPrivateKeyPassword());
        if (!valid) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.invalid.private.key.password"));
        }
        //check matching public and private key
        valid = checkCertificateAndPrivateKeyMatch(request.getCertificateFile(), request.getPrivateKeyFile(), request.getPrivateKeyPassword());
        if (!valid) {
            throw new SslCertificateServiceException(Lang.get("sslcertificate.install.not.match.public.private.key"));
        }

    }

	/**
	 * Reads the certificate's public key and the private key with the given password, then
	 * compares them through CertificateUtils; any exception from reading or comparing is logged
	 * and yields false.
	 */
	private boolean checkCertificateAndPrivateKeyMatch(File certificateFile, File privateKeyFile, @N String privatePassword) {
		try {
			X509Certificate cert = CertificateUtils.readCertificate(certificateFile);
			PublicKey publicKey = cert.getPublicKey();
			PrivateKey privateKey = CertificateUtils.readPrivateKey(privateKeyFile, privatePassword);
			return CertificateUtils.checkPublicAndPrivateKeysMatch(publicKey, privateKey);
		} catch (Exception e) {
			alerter.error(e);
			return false;
		}
	}

	// Valid when the key can be read and a password is given exactly when the key is encrypted
	private boolean checkPrivateKey(File file, @N String privatePassword) {
		try {
            // A one-element array that readPrivateKey fills in to report whether the key is
            // encrypted.
            Boolean[] isEncrypted = {Boolean.FALSE};
			PrivateKey result = CertificateUtils.readPrivateKey(file, privatePassword, isEncrypted);
			// Trace: the password "x" on an unencrypted key leaves isEncrypted false while
			// isNotEmpty is true, so the result is false. A null or empty password passes the
			// second clause whatever the encryption.
			return (result != null || privatePassword == null) && (isEncrypted[0] || !StringUtils.isNotEmpty(privatePassword));
		} catch (Exception e) {
			alerter.error(e);
			return false;
		}
	}

	private boolean checkCertificate(File file) {
		try {
			CertificateUtils.readCertificate(file);
			return true;
		} catch (Exception e) {
			alerter.error(e);
			return false;
		}
	}

	/**
	 * True when notAfter is earlier than the current time, so a certificate valid until this
	 * instant still counts as unexpired.
	 */
	private boolean isExpiredCertificate(File file) {
		try {
			X509Certificate cert = CertificateUtils.readCertificate(file);
			Date expireDate = cert.getNotAfter();
			return expireDate.before(new Date());
		} catch (Exception e) {
			alerter.error(e);
			return false;
		}
	}

	/**
	 * Prefers the message of a root-cause SslCertificateServiceException, such as those thrown by
	 * assertValidParameters, and uses "N/A" when it has none. Any other failure is described from
	 * the original throwable, not from its root cause.
	 */
	String getDescription(Throwable throwable) {
		Throwable rc = Utils.getRootCause(throwable);
		String failureReason;
		if (rc instanceof SslCertificateServiceException) {
			failureReason = (rc.getMessage() != null) ? rc.getMessage() : "N/A";
		} else {
			failureReason = Utils.getDescription(throwable);
		}
		return failureReason;
	}



    /**
     * Does nothing unless the file exists and is both readable and writable; IO errors are logged,
     * not thrown. The whole file is read and written back in the platform default charset.
     */
    public void updateConfig(File xmlConfig, String key, String value) {
        if (xmlConfig.exists() && xmlConfig.canRead() && xmlConfig.canWrite()) {
            try {
                String sourceConfig = FileUtils.readFileToString(xmlConfig, Charset.defaultCharset());
                String token = key + "=";
                int start = sourceConfig.indexOf(token);
                if (start > 0) {
                    // Matches every key="..." occurrence, with the key used in the pattern as
                    // written. A null value replaces each match with nothing, which removes the
                    // attribute but keeps the spaces around it.
                    String from = key + "=\"[^\"]*\"";
                    String to = value == null ? "" : key + "=\"" + escapeXmlAttribute(value) + "\"";
                    // quoteReplacement keeps any $ or \ in the value from being read as group
                    // references.
                    String resultConfig = sourceConfig.replaceAll(from, Matcher.quoteReplacement(to));
                    FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
                    if (value != null) {
                        alerter.l7info("sslcertificate.update.tomcat.configuration.replaced.key", key, xmlConfig.getAbsolutePath());
                    } else {
                        alerter.l7info("sslcertificate.update.tomcat.configuration.removed.key", key, xmlConfig.getAbsolutePath());
                    }
                } else if (value != null) {
                    String from = "SSLEnabled=\"true\"";
                    String to = "SSLEnabled=\"true\" " + key + "=\"" + escapeXmlAttribute(value) + "\" ";
                    String resultConfig = sourceConfig.replaceAll(from, Matcher.quoteReplacement(to));
                    FileUtils.writeStringToFile(xmlConfig, resultConfig, Charset.defaultCharset());
                    alerter.l7info("sslcertificate.update.tomcat.configuration.added.key", key, xmlConfig.getAbsolutePath());
                }
            } catch (IOException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * & is replaced first so that the ampersands of the later entities are not escaped again; for
     * example, a<&b becomes a&lt;&amp;b.
     */
    private static String escapeXmlAttribute(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("'", "&apos;");
    }
}
