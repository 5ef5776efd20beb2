/*
 * Sends mail through Apache Commons Email using SMTP settings read, as master system, from the
 * settings service. sendEmail loads the stored settings, picks a simple, multipart or HTML
 * message, fills in subject, body, recipients and attachments, sends it, and then deletes any
 * attachment files flagged for deletion. sendTestEmail instead takes the host, credentials and
 * addresses from the request, takes only the local host and TLS settings from storage, and maps
 * failures to a reason code. Both go through applyConfig, which sets server, encryption, timeouts,
 * authentication, sender and default recipients on the message and its mail session. loadSettings,
 * and therefore isConfigured, reads the settings afresh on every call.
 */
package com.company.product.services.notification.message.email;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailRequest;
import com.company.product.services.notification.message.email.call.SendTestEmailResponse;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.notification.message.email.event.EmailCannotBeSentEvent;
import com.company.product.services.notification.message.email.event.EmailSentEvent;
import com.company.product.services.notification.message.email.util.AttachmentFileDataSource;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.interfaces.EmailMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.HtmlUtils;
import com.sun.mail.util.MailConnectException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.mail.AuthenticationFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailConstants;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EmailService implements EmailMultitenancyServiceAware {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private EmailServiceDefaults emailServiceDefaults;

    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * JavaMail session property holding the host name sent in the SMTP greeting.
     */
    private static final String MAIL_SMTP_LOCALHOST = "mail.smtp.localhost";
    /**
     * JavaMail session property that limits the protocols allowed for TLS connections.
     */
    private static final String MAIL_SMTP_TLS_VERSION = "mail.smtp.ssl.protocols";

    @PostConstruct
    private void init() {
        // Runs once after injection, before any send.
        this.emailServiceDefaults.init();
    }

    /**
     * Sends a test email using the settings given in the request
     */
    public SendTestEmailResponse sendTestEmail(SendTestEmailRequest request) {

        File debugFile = null;
        FileOutputStream fis = null;

        try {
            // Indexes: 0 local host mode, 1 local host name, 2 TLS version. A null or unknown
            // value makes valueOf throw, which ends in the OTHER reason.
            List<String> values = new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    return (T) EmailService.this.settingsService.getValues("system.email.smtp.localhost.mode",
                            "system.email.smtp.localhost.name", "system.email.smtp.tls.version");
                }

            }.runAsMasterSystem();

            EmailSettings testConfig = new EmailSettings(request.getHost(), request.getUsername(),
                    request.getPassword(), request.getFrom(), request.getTo(), request.getPort(),
                    request.getConnectionEncryption(), CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(0)),
                    values.get(1), CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(2)));

            if (!testConfig.isValid()) {
                throw new EmailServiceException(Lang.get("services.email.cannot.send.no.config"));
            }

            String subject = Lang.get("services.email.test.title", this.brandingResolver.getProductName());
            String message = Lang.get("services.email.test.msg", this.brandingResolver.getProductName());

            // The branding logo is embedded as an inline part, and the content id returned by
            // embed links it from the img tag below.
            URL imgRul = new File(this.brandingResolver.getSettings().getLogoPath()).toURI().toURL();

            HtmlEmail email = new HtmlEmail();
            email.setCharset(EmailConstants.UTF_8);
            String cid = email.embed(imgRul, "Logo");

            email.setHtmlMsg("<html>" + message + "<br/><br/><img src=\"cid:" + cid + "\"></html>");

            // Session debug output for this send goes to this temporary file as well as to the
            // alerter; the finally block closes and deletes it, so it lives only for the call.
            debugFile = File.createTempFile("NKV_", ".log");
            fis = new FileOutputStream(debugFile);

            applyConfig(email, testConfig, fis);

            email.setSubject(subject);
            // The text part gives clients that do not render HTML the same message in plain form.
            email.setTextMsg(message);

            email.send();

            this.alerter.l7info("services.email.sent", email.getToAddresses().toString(), email.getSubject());

        } catch (Throwable t) {
            this.alerter.error(t);

            // Only the direct cause is inspected. Timeouts, unknown hosts and connection failures
            // point to host or port, and failed authentication points to credentials. Anything
            // else, including an invalid config, becomes OTHER.
            if (t.getCause() instanceof SocketTimeoutException || t.getCause() instanceof UnknownHostException
                    || t.getCause() instanceof MailConnectException) {
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.SERVER_PORT_INCORRECT);
            } else if (t.getCause() instanceof AuthenticationFailedException) {
                return new SendTestEmailResponse(SendTestEmailResponse.REASON.CREDENTIAL_INCORRECT);
            }
            return new SendTestEmailResponse(SendTestEmailResponse.REASON.OTHER);

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                }
            }
            FileUtils.deleteQuietly(debugFile);
        }

        // Reached only when send returned without throwing.
        return new SendTestEmailResponse();
    }

    public void sendEmail(SendEmailRequest request) throws EmailServiceException {

        // Set only once the settings validate, so EmailCannotBeSentEvent is raised for send
        // failures but not for a missing configuration.
        boolean hasValidConfig = false;

        try {
            EmailSettings config = loadSettings();

            hasValidConfig = config.isValid();

            if (!hasValidConfig) {
                // Caught by the handler below and wrapped in a new EmailServiceException, so
                // callers find this message in the cause.
                throw new EmailServiceException(Lang.get("services.email.cannot.send.no.config"));
            }

            boolean hasAttachment = request.getAttachments() != null && !request.getAttachments().isEmpty();

            // HtmlEmail extends MultiPartEmail in Commons Email, so the attachment cast below
            // holds for both HTML and attachment messages; a plain message without attachments
            // uses SimpleEmail.
            Email o = request.isHtml() ? new HtmlEmail()
                    : (hasAttachment ? new MultiPartEmail() : new SimpleEmail());

            // No debug stream is passed, so session debugging stays off for regular sends.
            applyConfig(o, config, null);
            o.setCharset(EmailConstants.UTF_8);

            o.setSubject(request.getSubject());

            if (o instanceof HtmlEmail) {
                embedHtmlResources((HtmlEmail) o, request.getMessage(), request.getResourcePath());
            } else {
                o.setMsg(request.getMessage());
            }

            // applyConfig already set the configured To addresses; the request's To replaces them
            // only when not null, so a request without To goes to the configured recipients.
            if (request.getTo() != null) {
                o.setTo(parseEmailAddress(request.getTo()));
            }

            if (request.getCc() != null && !request.getCc().isEmpty()) {
                o.setCc(parseEmailAddress(request.getCc()));
            }

            if (request.getReplyTo() != null && !request.getReplyTo().isEmpty()) {
                Collection<InternetAddress> replyToAddress = parseEmailAddress(request.getReplyTo());
                // A reply-to string made only of separators parses to no addresses and leaves
                // reply-to unset.
                if (!replyToAddress.isEmpty()) {
                    o.setReplyTo(replyToAddress);
                }
            }

            List<AttachmentFileDataSource> filesToKill = null;

            if (hasAttachment) {
                filesToKill = new ArrayList<>(5);
                for (MessageAttachmentInfo mai : request.getAttachments()) {
                    File file = mai.getFile();

                    AttachmentFileDataSource attachment = null;

                    // Missing or unreadable files are skipped with a warning and never deleted;
                    // the mail is still sent without them.
                    if (file.exists() && file.canRead()) {
                        attachment = new AttachmentFileDataSource(file);
                        String displayName = mai.getDisplayName() != null && !mai.getDisplayName().isEmpty()
                                ? mai.getDisplayName()
                                : file.getName();
                        ((MultiPartEmail) o).attach(attachment, displayName, null, "attachment");
                    } else {
                        this.alerter.l7warn("services.email.attachment.ignored", file.getAbsolutePath());
                    }

                    // Only files that were actually attached and are flagged for deletion are
                    // queued for removal.
                    if (attachment != null && mai.isDeleteWhenDone()) {
                        filesToKill.add(attachment);
                    }
                }
            }

            o.send();

            // Deletion happens only after send succeeds; if send throws, the files stay in place.
            if (filesToKill != null) {
                for (AttachmentFileDataSource afds : filesToKill) {
                    String path = afds.getFile().getAbsolutePath();
                    if (!afds.closeAndKill()) {
                        this.alerter.l7warn("services.email.attachment.cannot.kill", path);
                    }
                }
            }

            this.alerter.eventInfo(EventConstants.SOURCE.SETTINGS,
                    new EmailSentEvent(o.getToAddresses().toString(), o.getSubject()));

        } catch (Throwable t) {
            if (hasValidConfig) {
                this.alerter.eventWarning(EventConstants.SOURCE.SETTINGS, new EmailCannotBeSentEvent(t));
            }
            // Every failure, including those above, reaches the caller as an EmailServiceException
            // wrapping the original throwable.
            throw new EmailServiceException(t);
        }

    }

    /**
     * With a resource path, stylesheets and images referenced by the HTML are inlined from that
     * directory before the body is set; without one the message is used as given.
     */
    private void embedHtmlResources(HtmlEmail email, String message, @N String resourcePath) throws Exception {

        if (resourcePath != null) {
            message = HtmlUtils.embedStylesheets(message, resourcePath);
            message = HtmlUtils.embedImages(message, email, resourcePath);
        }

        email.setHtmlMsg(message);
    }

    /**
     * Checks whether the service is configured or not.
     *
     * @return true if the stored email settings are valid
     */
    @Override
    public boolean isConfigured() {
        // Settings are loaded on every call; if loading fails the result is a default
        // EmailSettings, whose validity then decides the answer.
        EmailSettings config = loadSettings();

        return config.isValid();
    }

    public EmailSettings getConfiguration() {
        return loadSettings();
    }

    private void applyConfig(Email email, EmailSettings config, @N FileOutputStream debugFis)
            throws EmailException, AddressException, UnsupportedEncodingException {

        CommonConstants.SMTP_CONNECTION_ENCRYPTION connectionEncryption = config.getConnectionEncryption();

        email.setHostName(config.getHost());

        // SSL_REQUIRED connects over SSL from the start on the SSL port; TLS_REQUIRED uses the
        // plain port and requires STARTTLS; any other mode enables neither.
        if (CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED.equals(connectionEncryption)) {
            email.setSslSmtpPort(String.valueOf(config.getPort()));
        } else {
            email.setSmtpPort(config.getPort());
        }

        /* Set connection timeout to 7 s */
        email.setSocketConnectionTimeout(CommonConstants.TIMEOUT_SMTP_CONNECT);

        /* Set socket timeout to 120 s */
        email.setSocketTimeout(CommonConstants.TIMEOUT_SMTP_IO);

        if (config.hasAuth()) {
            email.setAuthenticator(new DefaultAuthenticator(config.getUser(), config.getPassword()));
        }

        // The display name falls back to the product name when the stored sender has no quoted
        // name.
        Pair<String, String> from = extractSingleAddress(config.getFrom(), this.brandingResolver.getProductName());
        boolean useTls = CommonConstants.SMTP_CONNECTION_ENCRYPTION.TLS_REQUIRED.equals(connectionEncryption);

        email.setSSLOnConnect(CommonConstants.SMTP_CONNECTION_ENCRYPTION.SSL_REQUIRED.equals(connectionEncryption))
                .setStartTLSEnabled(useTls).setStartTLSRequired(useTls).setSSLCheckServerIdentity(true)
                .setFrom(from.getOne(), from.getTwo(), StandardCharsets.UTF_8.name()).setTo(parseEmailAddress(config.getTo()));

        switch (config.getLocalHostMode()) {
            case DEFAULT:
                email.getMailSession().getProperties().put(MAIL_SMTP_LOCALHOST, "127.0.0.1");
                break;
            case DNS:
                email.getMailSession().getProperties().remove(MAIL_SMTP_LOCALHOST);
                break;
            case CUSTOM:
                if (config.getLocalHostName() != null) {
                    email.getMailSession().getProperties().put(MAIL_SMTP_LOCALHOST, config.getLocalHostName());
                } else {
                    email.getMailSession().getProperties().remove(MAIL_SMTP_LOCALHOST);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unknown local host mode " + config.getLocalHostMode());
        }

        // The TLS version is applied only when STARTTLS is required; DEFAULT leaves the property
        // unset, so the platform's protocol defaults apply.
        if (useTls) {
            String tlsVersion = null;
            switch (config.getTlsVersion()) {
                case DEFAULT:
                    break;
                case TLS10:
                    tlsVersion = "TLSv1";
                    break;
                case TLS11:
                    tlsVersion = "TLSv1.1";
                    break;
                case TLS12:
                    tlsVersion = "TLSv1.2";
                    break;
                case TLS13:
                    tlsVersion = "TLSv1.3";
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown SMTP TLS version " + config.getTlsVersion());
            }
            if (tlsVersion != null) {
                email.getMailSession().getProperties().put(MAIL_SMTP_TLS_VERSION, tlsVersion);
            }
        }

        // Debugging is switched on only when a debug file stream is given, which only
        // sendTestEmail does; the print stream copies output to the alerter's info stream and to
        // that file.
        email.getMailSession().setDebug(debugFis != null);
        PrintStream stream = new PrintStream(
                new TeeOutputStream(this.alerter.getOutputStream(PlatformEventConstants.SEVERITY.INFO), debugFis), true,
                StandardCharsets.UTF_8.name());
        email.getMailSession().setDebugOut(stream);
    }

    private Pair<String, String> extractSingleAddress(String address, @N String defaultName) {
        String addressEmail = address;
        String addressName = defaultName;

        if (address.contains("\"")) {
            addressEmail = address.substring(address.lastIndexOf(" ") + 1);
            addressName = address.substring(address.indexOf("\"") + 1, address.lastIndexOf("\""));
        }

        return new ImmutablePair<>(addressEmail, addressName);
    }

    private Collection<InternetAddress> parseEmailAddress(String addressString) throws AddressException {
        if (addressString == null || addressString.isEmpty()) {
            return Collections.emptyList();
        }
        String[] addresses = addressString.split("[\\s;,]+");

        Collection<InternetAddress> parsedAddresses = new ArrayList<>(addresses.length);

        for (String address : addresses) {
            if (!address.isEmpty()) {
                parsedAddresses.add(new InternetAddress(address));
            }
        }

        return parsedAddresses;
    }

    private EmailSettings loadSettings() {

        try {
            // The ten keys map by index: 0 host, 1 user, 2 password, 3 from, 4 to, 5 port, 6
            // encryption, 7 local host mode, 8 local host name, 9 TLS version.
            List<String> values = new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    return (T) EmailService.this.settingsService.getValues("system.email.host",
                            "system.email.user", "system.email.pass", "system.email.from",
                            "system.email.to", "system.email.port", "system.email.ssl",
                            "system.email.smtp.localhost.mode", "system.email.smtp.localhost.name",
                            "system.email.smtp.tls.version");
                }

            }.runAsMasterSystem();

            // Any other list size yields default settings instead of reading misaligned indexes.
            if (values == null || values.size() != 10) {
                return new EmailSettings();
            }
            // Port may be null; a non-numeric port, or a null or unknown enum value, throws and
            // lands in the catch below.
            return new EmailSettings(values.get(0), values.get(1), values.get(2), values.get(3), values.get(4),
                    values.get(5) != null ? Integer.valueOf(values.get(5)) : null,
                    CommonConstants.SMTP_CONNECTION_ENCRYPTION.valueOf(values.get(6)),
                    CommonConstants.SMTP_LOCAL_HOST_MODE.valueOf(values.get(7)), values.get(8),
                    CommonConstants.SMTP_TLS_VERSION.valueOf(values.get(9)));
        } catch (Throwable t) {
            // Every failure, including one from the run-as call, yields default settings instead
            // of an exception, so isConfigured and getConfiguration do not throw from here.
            return new EmailSettings();
        }

    }

}
