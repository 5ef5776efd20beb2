/*
 * Installs an uploaded private key, server certificate and optional intermediate certificate into
 * the embedded Tomcat certificate files, then replaces the secure connector and reports the
 * outcome. run keeps one shared InstallState under STATE_LOCK so that only one install can be
 * RUNNING at a time. It chooses either the APR path, which writes PEM files and edits
 * server-windows.xml, or the non-APR path, which builds a keystore from those PEM files. If the
 * connector swap fails, the backed-up files are restored. The uploaded files are always deleted,
 * and a call that got past the state check removes the .bk backups and stores SUCCEEDED or FAILED.
 */
package com.company.product.services.sslcertificate.core.operation;

import com.company.product.PlatformConstants;
import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.event.InstallNewSslCertEvent;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InstallSslCertificateOperation extends AbstractInstallSslCertificateOperation {

    /**
     * Suffix for backup copies, e.g. the keystore path plus ".bk"; cleanupBackupFiles deletes
     * every file in tomcat/cert that ends with it.
     */
    private static final String BACKUP_FILE_EXTENSION = ".bk";

    /**
     * One static state shared by every instance; every read and write of it goes through
     * STATE_LOCK.
     */
    private static final InstallState INSTALL_STATE = new InstallState();
    private static final Object STATE_LOCK = new Object();

    public InstallSslCertificateOperation(
            @Qualifier("AlerterMain") Alerter alerter,
            GenericResolver gr,
            SslCertificateService sslCertificateService,
            MspConnectionService mspConnectionService) {
        super(alerter, gr,sslCertificateService, mspConnectionService);
    }

    @Override
    public void run(final InstallSslCertificateRequest request) throws SslCertificateServiceException {
        String failureReason = null;
        boolean started = false;
        try {
            // The RUNNING check and the switch to RUNNING happen under one lock, so two concurrent
            // calls cannot both pass; the second gets the "already running" exception.
            synchronized (STATE_LOCK) {
                ensureValidStateForCreate();
                updateState(InstallState.STATE.RUNNING, null);
                // Marks that this call owns the state, so a call rejected at the check cannot
                // overwrite a running install's state or delete its backups.
                started = true;
            }

            alerter.l7info("sslcertificate.info",
                    new Object[]{CertificateUtils.certInfo(request.getCertificateFile(), request.getIntermediateCertificateFile())});
            // This runs after the state is already RUNNING, so a parameter failure goes through
            // the same catch and finally path as any other failed install.
            assertValidParameters(request);

            // The APR path keeps separate PEM key, certificate and chain files; the other path
            // packs them into a keystore.
            boolean isUsingApr = WebUtils.isUsingApr();
            if (isUsingApr) {
                installForApr(request);
            } else {
                installForNonApr(request);
            }

            // Reads back the certificate now in place so the log shows what was actually
            // installed.
            GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();
            alerter.l7info("sslcertificate.certificate.install.msg", new Object[]{response.toString()});
            if (request.getIntermediateCertificateFile() != null) {
                response = sslCertificateService.getCurrentSslIntermediateCertificate();
                alerter.l7info("sslcertificate.intermediate.certificate.install.msg", new Object[]{response.toString()});
            }

            // Reached only when both install steps returned normally; any failure above skips the
            // MSP restart and the alarm changes.
            mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));

            // Sending the alarm
            alerter.alarmInfo(
                    EventConstants.SOURCE.ICT,
                    new InstallNewSslCertEvent(BasicAccountInfo.create().getTenantIdentifier()));

            // dismiss certificate expire alert if any
            alerter.dismissAlarmsWithName(
                    SslCertificateExpiresAlarm.class,
                    SslCertificateExpiredAlarm.class,
                    SslIntermediateCertificateExpiresAlarm.class,
                    SslIntermediateCertificateExpiredAlarm.class);

        }
        // The failure description is stored in the state object.
        catch (Throwable t) {
            // Catches every Throwable, Errors included; a non-null failureReason is what marks the
            // run FAILED in finally.
            failureReason = getDescription(t);
            throw new SslCertificateServiceException(t);
        } finally {
            InstallState.STATE state;
            // Success is inferred only from failureReason still being null.
            if (failureReason != null) {
                state = InstallState.STATE.FAILED;
            } else {
                state = InstallState.STATE.SUCCEEDED;
            }


            // delete the uploaded file.
            if (request.getPrivateKeyFile() != null) {
                // The uploaded files are deleted on success, on failure and on rejection alike, so
                // a retry needs a fresh upload.
                FileUtils.deleteQuietly(request.getPrivateKeyFile());
            }
            if (request.getCertificateFile() != null) {
                FileUtils.deleteQuietly(request.getCertificateFile());
            }
            if (request.getIntermediateCertificateFile() != null) {
                FileUtils.deleteQuietly(request.getIntermediateCertificateFile());
            }

            // Backups are removed before the state leaves RUNNING, so a new install cannot start
            // while this run's .bk files still exist.
            if (started) {
                cleanupBackupFiles(BACKUP_FILE_EXTENSION);
                updateState(state, failureReason);
            }

        }
    }

    /**
     * The state and the reason are replaced together; passing a null reason clears an earlier
     * failure message.
     */
    @Override
    public void updateState(InstallState.STATE state,
                            @N String failureReason) {
        synchronized (STATE_LOCK) {
            INSTALL_STATE
                    .setState(state)
                    .setFailureReason(failureReason);
        }
    }

    /**
     * Returns the shared instance itself, so later updates show through the returned reference.
     */
    @Override
    public InstallState getState() {
        synchronized (STATE_LOCK) {
            return INSTALL_STATE;
        }
    }

    @Override
    public void dismissState() {
        synchronized (STATE_LOCK) {
            // Only a terminal state is reset to ABSENT, and a RUNNING install is left alone;
            // updateState takes STATE_LOCK again, which is allowed because Java monitors are
            // reentrant.
            if (INSTALL_STATE.getState().isTerminal()) {
                updateState(InstallState.STATE.ABSENT, null);
            }
        }
    }

    /**
     * Backs up the key, certificate and chain, overwrites them with PEM copies of the uploads, and
     * rebuilds the APR connector. Only after that succeeds does it record the password and chain
     * path in server-windows.xml.
     */
    private void installForApr(final InstallSslCertificateRequest request) throws IOException {

        String sslCertPath = PlatformConstants.CERT_SERVER[0];
        String sslCertKeyPath = PlatformConstants.CERT_SERVER_PRIVATE[0];
        // An empty password is treated as none, so "" becomes null here and is written back as ""
        // to SSLPassword.
        String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();
        // The chain path is set only when an intermediate was uploaded; null entries are skipped
        // by backupCertificates and restoreCertificates.
        String sslCaCertPath = request.getIntermediateCertificateFile() == null ? null : PlatformConstants.CERT_SERVER_CA[0];
        String sslCaCertPathRelative = request.getIntermediateCertificateFile() == null ? null : PlatformConstants.CERT_SERVER_CA_RELATIVE[0];
        backupCertificates(sslCertKeyPath, sslCertPath, sslCaCertPath);

        // copy files to tomcat cert
        CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), new File(sslCertKeyPath), sslCertKeyPass);
        CertificateUtils.copyCertificateFileAsPem(request.getCertificateFile(), new File(sslCertPath));
        if (sslCaCertPath != null) {
            CertificateUtils.copyCertificateFileAsPem(request.getIntermediateCertificateFile(), new File(sslCaCertPath));
        }

        try {
            // On failure, all three files are copied back from their .bk versions and the error is
            // rethrown to run, which records FAILED.
            Bootstrap.getCatalina().replaceAprSecureConnector(sslCertKeyPass, sslCaCertPath != null ? PlatformConstants.CERT_SERVER_CA_RELATIVE[0] : null);
        } catch (Throwable t) {
            restoreCertificates(
                    sslCertKeyPath,
                    sslCertPath,
                    sslCaCertPath);
            throw t;
        }

        // With no new intermediate, the old chain file is deleted, but only after the connector
        // accepted the new certificate.
        if (sslCaCertPath == null) {
            // need to delete the previous int cert file
            File oldIntCertFile = new File(PlatformConstants.CERT_SERVER_CA[0]);
            FileUtils.deleteQuietly(oldIntCertFile);
        }

        updateConfig(new File("tomcat/conf/server-windows.xml"), "SSLPassword", sslCertKeyPass == null? "" : sslCertKeyPass);
        // sslCaCertPathRelative is null when no intermediate was uploaded.
        updateConfig(new File("tomcat/conf/server-windows.xml"), "SSLCertificateChainFile", sslCaCertPathRelative);

    }

    /**
     * Writes the PEM files, builds the keystore from them and replaces the secure connector; only
     * the keystore is backed up.
     */
    private void installForNonApr(final InstallSslCertificateRequest request) throws IOException {
        String sslCertPath = PlatformConstants.CERT_SERVER[0];
        String sslCertKeyPath = PlatformConstants.CERT_SERVER_PRIVATE[0];
        String keystorePath = PlatformConstants.CERT_KEYSTORE[0];
        String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();
        String sslCaCertPath = request.getIntermediateCertificateFile() == null ? null : PlatformConstants.CERT_SERVER_CA[0];

        // Only the keystore can be rolled back here; the PEM key and certificate written next stay
        // overwritten even if the connector swap fails.
        backupCertificates(keystorePath);

        // copy files to tomcat cert
        CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), new File(sslCertKeyPath), sslCertKeyPass);
        CertificateUtils.copyCertificateFileAsPem(request.getCertificateFile(), new File(sslCertPath));
        if (sslCaCertPath != null) {
            CertificateUtils.copyCertificateFileAsPem(request.getIntermediateCertificateFile(), new File(sslCaCertPath));
        }

        //create keystore
        CertificateUtils.createKeyStoreWith(
                "tomcat",
                "<KEYSTORE_PASSWORD>",
                keystorePath,
                sslCertPath,
                sslCertKeyPath,
                sslCertKeyPass,
                sslCaCertPath);

        // The connector restart picks up the new keystore; on failure the keystore is restored
        // from its backup and the error is propagated.
        try {
            // restart secure connector
            Bootstrap.getCatalina().replaceSecureConnector();
        } catch (Throwable t) {
            restoreCertificates(
                    keystorePath);
            throw t;
        }

        if (sslCaCertPath == null) {
            // need to delete the previous int cert file
            File oldIntCertFile = new File(PlatformConstants.CERT_SERVER_CA[0]);
            FileUtils.deleteQuietly(oldIntCertFile);
        }
    }

    /**
     * Only RUNNING blocks a new install, so SUCCEEDED, FAILED or ABSENT all let one start without
     * dismissing first; run calls this while holding STATE_LOCK.
     */
    private void ensureValidStateForCreate() throws SslCertificateServiceException {
        if (InstallState.STATE.RUNNING.equals(INSTALL_STATE.getState())) {
            String message = Lang.get("sslcertificate.install.already.running");
            throw new SslCertificateServiceException(message);
        }
    }

    /**
     * Copies each non-null path to path plus ".bk" and ignores failures, e.g. when the file does
     * not exist yet, so no backup is left for it.
     */
    private void backupCertificates(String... filePaths) {
        for(String filePath : filePaths) {
            if (filePath != null) {
                try {
                    FileUtils.copyFile(new File(filePath), new File(filePath + BACKUP_FILE_EXTENSION));
                } catch (Throwable e) {
                    // ignore backup failures and go on anyway
                }
            }
        }
    }

    /**
     * Copies each backup back over its target; every copy failure is swallowed, so the caller
     * rethrows the original connector error.
     */
    private void restoreCertificates(String... filePaths) throws IOException {
        for(String filePath : filePaths) {
            if (filePath != null) {
                try {
                    FileUtils.copyFile(new File(filePath + BACKUP_FILE_EXTENSION), new File(filePath));
                } catch (Throwable e) {
                    // ignore restore failures and go on anyway
                }
            }
        }
    }

    /**
     * Errors are logged through alerter instead of being thrown, so the cleanup inside run's
     * finally cannot replace the install's own outcome.
     */
    private void cleanupBackupFiles(String fileExtension) {
        try{

            File folder = new File("tomcat/cert");
            File[] fList = folder.listFiles();
            for (File f : fList){
                if(f.getName().endsWith(fileExtension)){
                    f.delete();
                }
            }


        } catch (Throwable t) {
            alerter.error(t);
        }

    }

}
