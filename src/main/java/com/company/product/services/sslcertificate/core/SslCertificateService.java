/*
 * Reads the server, intermediate and active direct connect certificates and summarizes them for
 * callers, and starts synchronous or queued installs of uploaded and queued certificates. Where
 * each certificate is read from depends on WebUtils.isUsingApr(). With APR, certificates come from
 * separate certificate files or a dedicated keystore. Without APR, they come from the chain under
 * alias "tomcat" in the main JKS keystore. The active direct connect keystore is built from the
 * server certificate files when it is missing. Install state and dismissal are delegated to the
 * two lazily injected install operations.
 */
package com.company.product.services.sslcertificate.core;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.operation.InstallQueueSslCertificateOperation;
import com.company.product.services.sslcertificate.core.operation.InstallSslCertificateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * SSL certificate methods, run as master tenant.
 */
@Service
public class SslCertificateService
{

    /**
     * Alerter qualified as "AlerterMain", used to log keystore generation steps and errors.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService    taskExecutorService;
    @Autowired
    @Lazy
    private InstallSslCertificateOperation installSslCertificateOperation;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Lazy
    private InstallQueueSslCertificateOperation installQueueSslCertificateOperation;

    /**
     * @return the X.509 ssl certificate of MSP
     * @throws SslCertificateServiceException
     */
    @RunAsMasterTenant
    public X509Certificate getMspSslCertificate()
        throws SslCertificateServiceException
    {
        try {
            boolean isUsingApr = WebUtils.isUsingApr();
            // With APR the dedicated MSP keystore file is read; otherwise the first configured
            // keystore path is used.
            final String keyStorePath = isUsingApr ? "tomcat/cert/.msp_keystore" : PlatformConstants.CERT_KEYSTORE[ 0 ];
            try ( FileInputStream file = new FileInputStream( keyStorePath ) ) {
                KeyStore keyStore = KeyStore.getInstance( "JKS" );
                // Loading with a null password skips the keystore integrity check but still reads
                // the certificates.
                keyStore.load( file, null );

                // Index 0 of the chain is the leaf certificate. If the alias is missing,
                // getCertificateChain returns null, and the resulting exception is wrapped below.
                Certificate[] certificates = keyStore.getCertificateChain( "tomcat" );
                return (X509Certificate) certificates[ 0 ];
            }
        } catch ( Throwable t ) {
            // Every failure, including runtime errors, reaches the caller as
            // SslCertificateServiceException.
            throw new SslCertificateServiceException( t );
        }
    }

    /**
     * @return the X.509 active direct connect ssl certificate
     * @throws SslCertificateServiceException
     */
    @RunAsMasterTenant
    public X509Certificate getActiveDirectConnectSslCertificate()
        throws SslCertificateServiceException
    {
        try {
            boolean isUsingApr = WebUtils.isUsingApr();

            // the keystore may not have been generated in this instance yet
            if ( isUsingApr && !( new File( "tomcat/cert/.msp_active_proxy_keystore" ).exists() ) ) {
                generateActiveDirectConnectKeyStore( true );
            }
            final String keyStorePath = isUsingApr ? "tomcat/cert/.msp_active_proxy_keystore" : PlatformConstants.CERT_KEYSTORE[ 0 ];
            try ( FileInputStream file = new FileInputStream( keyStorePath ) ) {
                KeyStore keyStore = KeyStore.getInstance( "JKS" );
                keyStore.load( file, null );

                Certificate[] certificates = keyStore.getCertificateChain( "tomcat" );
                return (X509Certificate) certificates[ 0 ];
            }
        } catch ( Throwable t ) {
            throw new SslCertificateServiceException( t );
        }
    }

    /**
     * This method generates the active direct connect key stores.
     *
     * @throws InterruptedException
     *
     */
    public void generateActiveDirectConnectKeyStore(
            boolean deleteOld )
        throws InterruptedException
    {
        // With deleteOld set, the old keystore is only marked for deletion at JVM exit, followed
        // by a 3 second pause. A failure in that step is logged, and generation goes ahead anyway.
        alerter.l7info( "service.active.dc.cert.ks.gen", deleteOld );
        try {
            // remove the old keystore
            if ( deleteOld ) {
                File file = new File( "tomcat/cert/.msp_active_proxy_keystore" );
                // set the file to delete on exit
                file.deleteOnExit();
                alerter.l7info( "service.active.dc.cert.ks.deleted" );
                // wait for it
                Thread.sleep( 3 * 1000 );
            }
        } catch ( Throwable t ) {
            // log error
            alerter.error( t );
        }

        // The CA certificate is passed only when its configured path is non-null and the file
        // exists; otherwise null is passed.
        String caCertPath = PlatformConstants.CERT_SERVER_CA[0]!=null && new File(PlatformConstants.CERT_SERVER_CA[0]).exists()?PlatformConstants.CERT_SERVER_CA[0]:null;
        // generate from server certs. 
        CertificateUtils.createKeyStoreWith("tomcat","KEYSTORE_PASSWORD_PLACEHOLDER", "tomcat/cert/.msp_active_proxy_keystore", PlatformConstants.CERT_SERVER[0], 
   			PlatformConstants.CERT_SERVER_PRIVATE[0],null, caCertPath);
        // wait for it
        File keyStoreFile = new File( "tomcat/cert/.msp_active_proxy_keystore" );
        // Polls every 3 seconds until the keystore file exists, with no upper bound. If the file
        // was already there, as in the deleteOld case, the loop ends at once.
        while ( !keyStoreFile.exists()) {
            Thread.sleep( 3 * 1000 );
            keyStoreFile = new File( "tomcat/cert/.msp_active_proxy_keystore" ); 
        }
    }

    /**
     * Returns the data about the current ssl certificate used by the application
     *
     * @return the data about the current ssl certificate
     * @throws SslCertificateServiceException
     */
    @RunAsMasterTenant
    public GetSslCertificateResponse getCurrentSslCertificate()
        throws SslCertificateServiceException
    {
        try {
            final boolean isUsingApr = WebUtils.isUsingApr();
            X509Certificate cert = null;
            // Under APR the certificate is parsed straight from the server certificate file;
            // otherwise it is taken from the keystore chain.
            if ( isUsingApr ) {
                try ( FileInputStream file = new FileInputStream( PlatformConstants.CERT_SERVER[0] ) ) {
                    CertificateFactory f = CertificateFactory.getInstance("X.509");
                    cert = ( X509Certificate ) f.generateCertificate(file);
                }
            } else {
                try ( FileInputStream file = new FileInputStream( PlatformConstants.CERT_KEYSTORE[0] ) ) {
                    KeyStore keyStore = KeyStore.getInstance( "JKS" );
                    keyStore.load( file, null );

                    Certificate[] certificates = keyStore.getCertificateChain( "tomcat" );
                    cert =  (X509Certificate) certificates[ 0 ];
                }

            }

            // The first CN of the subject becomes issuedTo, and the first CN of the issuer becomes
            // issuedBy; either one is an empty string when the name has no CN.
            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            RDN[] rdns = x500name.getRDNs(BCStyle.CN);
            RDN cn = rdns.length > 0 ? rdns[0] : null;
            String issuedTo = cn != null ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";


            x500name = new JcaX509CertificateHolder(cert).getIssuer();
            rdns = x500name.getRDNs(BCStyle.CN);
            cn = rdns.length > 0 ? rdns[0] : null;
            String issuedBy = cn != null ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            DateTime notBefore = new DateTime( cert.getNotBefore() );
            DateTime notAfter = new DateTime( cert.getNotAfter() );

            // The fingerprint is taken from the active direct connect certificate, not from the
            // certificate parsed above. Under APR this call can trigger keystore generation.
            final String fingerprint = CertificateUtils.getFingerPrint( getActiveDirectConnectSslCertificate() );

            // A null setting value falls back to SELF_SIGNED; an unknown name makes valueOf throw,
            // and that is wrapped below.
            String certificateType = settingsService.getStringValue("system.product.queue.ssl.certificate.type",CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.SELF_SIGNED.name());
            CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE queueCertificateType = certificateType!=null?CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.valueOf(certificateType):CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.SELF_SIGNED;

            GetSslCertificateResponse response = new GetSslCertificateResponse( issuedTo, issuedBy, String.valueOf( cert.getSerialNumber() ), notBefore, notAfter, cert, fingerprint );
            response.setQueueCertificateType(queueCertificateType);
            return response;
        } catch ( Throwable t ) {
            throw new SslCertificateServiceException( t );
        }
    }

    /**
     * Returns the data about the current ssl intermediate certificate.
     *
     * @return the data about the current ssl intermediate certificate
     * @throws SslCertificateServiceException
     */
    @RunAsMasterTenant
    public GetSslCertificateResponse getCurrentSslIntermediateCertificate()
        throws SslCertificateServiceException
    {
        try {
            final boolean isUsingApr = WebUtils.isUsingApr();
            X509Certificate cert = null;
            if ( isUsingApr ) {
                // in case of APR, check if the intermediate file exists
                File file = new File( PlatformConstants.CERT_SERVER_CA[0] );
                // Under APR, no intermediate file means no intermediate certificate, and null is
                // returned.
                if ( !file.exists() ) {
                    return null;
                }
                try ( FileInputStream file2 = new FileInputStream( PlatformConstants.CERT_SERVER_CA[0] ) ) {
                    CertificateFactory f = CertificateFactory.getInstance("X.509");
                    cert = ( X509Certificate ) f.generateCertificate(file2);
                }
            } else {
                try ( FileInputStream file = new FileInputStream( PlatformConstants.CERT_KEYSTORE[0] ) ) {
                    KeyStore keyStore = KeyStore.getInstance( "JKS" );
                    keyStore.load( file, null );

                    Certificate[] certificates = keyStore.getCertificateChain( "tomcat" );
                    // no intermediate in the cert chain
                    if ( certificates.length < 2 ) {
                        return null;
                    }
                    cert =  (X509Certificate) certificates[ 1 ];
                }

            }

            X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
            RDN[] rdns = x500name.getRDNs(BCStyle.CN);
            RDN cn = rdns.length > 0 ? rdns[0] : null;
            String issuedTo = cn != null ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";


            x500name = new JcaX509CertificateHolder(cert).getIssuer();
            rdns = x500name.getRDNs(BCStyle.CN);
            cn = rdns.length > 0 ? rdns[0] : null;
            String issuedBy = cn != null ? IETFUtils.valueToString(cn.getFirst().getValue()) : "";

            DateTime notBefore = new DateTime( cert.getNotBefore() );
            DateTime notAfter = new DateTime( cert.getNotAfter() );

            // Unlike the server certificate summary, the fingerprint here belongs to the
            // intermediate itself, and the queue certificate type is not set.
            final String fingerprint = CertificateUtils.getFingerPrint( cert );

            return new GetSslCertificateResponse( issuedTo, issuedBy, String.valueOf( cert.getSerialNumber() ), notBefore, notAfter, cert, fingerprint );
        } catch ( Throwable t ) {
            throw new SslCertificateServiceException( t );
        }
    }

    /**
     * Install the uploaded ssl certificate
     * @param request install request data
     */
    @RunAsMasterTenant
    public void installSslCertificate(
            final InstallSslCertificateRequest request )
        throws SslCertificateServiceException
    {
        try {
            // In async mode the install runs as a queued task, and its outcome reaches the caller
            // only through request.success or request.failure, never as an exception. In sync
            // mode, failures are wrapped and thrown.
            if ( request.isAsync() ) {
                enqueue( "sslcertificate.task.install.certificate", ( factory ) -> {
                    try {
                        installSslCertificateOperation.run( request );
                        request.success();
                    } catch ( Throwable t1 ) {
                        request.failure( t1 );
                    }

                });
            } else {
                installSslCertificateOperation.run( request );
            }
        } catch ( Throwable t ) {
            throw new SslCertificateServiceException( t );
        }
    }

    /**
     * Dismiss the install operation state
     */
    @RunAsMasterTenant
    public void dismissState()
    {
        // Both state methods delegate to the regular install operation.
        installSslCertificateOperation.dismissState();
    }

    /**
     * @return the install operation state
     */
    @RunAsMasterTenant
    public InstallState getInstallState()
    {
        return installSslCertificateOperation.getState();
    }

    /**
     * @return the queue install operation state
     */
    @RunAsMasterTenant
    public InstallState getInstallQueueState()
    {
        return installQueueSslCertificateOperation.getState();
    }

    /**
     * Clears the state held by the queue install operation.
     */
    @RunAsMasterTenant
    public void dismissQueueState()
    {
        installQueueSslCertificateOperation.dismissState();
    }

    //-----------------------------------------------------------------------
    private void enqueue(
            String taskNameKey,
            TaskClosure taskClosure )
    {
        // The key is localized into the task name, and the task runs as the system account.
        taskExecutorService.queue( Lang.get(taskNameKey), BasicAccountInfo.createSystem(), taskClosure );
    }

    /**
     * Same async and sync handling as installSslCertificate, but the queue install operation is
     * run.
     */
    @RunAsMasterTenant
    public void installQueueSslCertificate(
            final InstallSslCertificateRequest request )
            throws SslCertificateServiceException
    {
        try {
            if ( request.isAsync() ) {
                enqueue( "sslcertificate.task.queue.certificate", ( factory ) -> {
                    try {
                        installQueueSslCertificateOperation.run( request );
                        request.success();
                    } catch ( Throwable t1 ) {
                        request.failure( t1 );
                    }

                });
            } else {
                installQueueSslCertificateOperation.run( request );
            }
        } catch ( Throwable t ) {
            throw new SslCertificateServiceException( t );
        }
    }
}
