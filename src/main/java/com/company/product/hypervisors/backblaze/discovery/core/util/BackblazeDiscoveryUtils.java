/*
 * Discovers the buckets of one Backblaze B2 account and computes what changed between two
 * discovery snapshots. discover first authorizes against the native B2 API to learn the S3
 * endpoint and any single-bucket restriction. It then checks the endpoint's TLS public key against
 * the key pinned on the discovery item, lists buckets through an S3 client and records each
 * bucket's object lock flag, reporting progress along the way. compare later matches buckets by
 * uuid, or by the uuid part after the access key, to split them into insert, delete and update
 * lists. The remaining public helpers fetch a server certificate and reduce it to a pinned key or
 * a colon-separated SHA-256 fingerprint.
 */
package com.company.product.hypervisors.backblaze.discovery.core.util;

import com.company.product.hypervisors.backblaze.discovery.core.call.CollectBackblazeBucketResponse;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeExpiredCertificateException;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeInsufficientPermissionsException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;

public class BackblazeDiscoveryUtils {

    /**
     * Separates access key, region and bucket name in a bucket uuid; equalsIgnoreAccessKey also
     * splits on it, at its first occurrence.
     */
    private static final String      UUID_SEPARATOR            = "_";
    /**
     * Maps a 0 to 15 nibble value to its uppercase hex digit for fingerprintToHexString.
     */
    private static final char[]      hexArray                  = "0123456789ABCDEF".toCharArray();
    private static final String      SHA256                    = "SHA-256";
    /**
     * Goes between hex byte pairs in a fingerprint, as in "0A:FF".
     */
    private static final  char       FINGER_PRINT_SEP          = ':';

    /**
     * Steps run in a fixed order: authorize, check the certificate pin, collect buckets, set
     * progress to 100, and only then fail if the bucket collection failed. The progress therefore
     * reaches 100 even when the call ends in an exception.
     */
    public static BackblazeDiscoveryContext discover(BackblazeDiscoveryItem di, HypervisorDiscoveryService hypervisorDiscoveryService, DateTime timestamp, Alerter alerter) throws HypervisorDiscoveryServiceException, BackblazeExpiredCertificateException, BackblazeInsufficientPermissionsException {
        String accessKey = di.getAccessKey();
        String secretAccessKey = di.getSecretAccessKey();
        BackblazeDiscoveryContext backblazeDiscoveryContext = new BackblazeDiscoveryContext().setBuckets(new ArrayList<>());
        // The access key and secret go in as HTTP Basic credentials; any connection or HTTP
        // failure arrives here as a HypervisorDiscoveryServiceException.
        String jsonResult = getBackblazeAccountInfo("https://api.backblazeb2.com/b2api/v2/b2_authorize_account", accessKey, secretAccessKey);
        JsonElement element = JsonParser.parseString(jsonResult).getAsJsonObject();
        JsonObject jsonObj = element.getAsJsonObject();
        String limitBucketName = null;
        // A non-null "allowed.bucketName" means the key is restricted to that one bucket, and
        // collectS3Buckets will keep only the bucket with that name.
        if (!jsonObj.get("allowed").isJsonNull()) {
            JsonObject allowedObj = jsonObj.get("allowed").getAsJsonObject();
            if (!allowedObj.get("bucketName").isJsonNull()) {
                limitBucketName = allowedObj.get("bucketName").getAsString();
            }
        }
        // Stays empty when the response has a null s3ApiUrl; in that case the pin check is skipped
        // and the empty string is passed on as the S3 endpoint.
        String endPoint = "";
        if (!jsonObj.get("s3ApiUrl").isJsonNull()) {
            endPoint = jsonObj.get("s3ApiUrl").getAsString();
            X509Certificate cert = getCertificate(endPoint);
            String newPinnedKey = getPinnedKey(cert);
            // The pin is the hex SHA-256 of the endpoint certificate's public key. A match changes
            // nothing. A mismatch either replaces the stored pin, stamps the item with this run's
            // timestamp and applies the edit, or, with auto-accept off, aborts discovery.
            boolean isSameCert = di.getPinnedKey().equals(newPinnedKey);
            if (!isSameCert && di.getIsAutoAcceptNewCert()) {
                di.setPinnedKey(newPinnedKey);
                di.setUpdated(timestamp);
                di.applyEditChanges();
            } else if (!isSameCert && !di.getIsAutoAcceptNewCert()) {
                throw new BackblazeExpiredCertificateException(di);
            }
        }
        CollectBackblazeBucketResponse response = collectS3Buckets(di, endPoint, limitBucketName, alerter, hypervisorDiscoveryService);
        List<BackblazeBucket> backblazeBuckets = response.getBuckets();
        // On a failed collection the response carries no bucket list, so the context holds null
        // until the exception below is thrown.
        backblazeDiscoveryContext.setBuckets(backblazeBuckets);
        hypervisorDiscoveryService.setProgress(di, 100);

        if (!response.isAccessible()) {
            Throwable exception = response.getAccessibilityCheckException();
            throw new HypervisorDiscoveryServiceException(exception);
        }
        return backblazeDiscoveryContext;
    }

    /**
     * Returns true only when the bucket's lock configuration reports ENABLED. Any failure yields
     * false. The failure is sent to the alerter unless it is the 404 that means the bucket simply
     * has no lock configuration.
     */
    private static boolean isObjectLockSupported(S3Client s3Client, Bucket s3Bucket, Alerter alerter) {
        try {
            return BackblazeUtils.isObjectLockSupported(s3Client.getObjectLockConfiguration(GetObjectLockConfigurationRequest.builder().bucket(s3Bucket.name()).build()));
        } catch (Throwable t) {
            if (!BackblazeUtils.isObjectLockConfigurationNotFoundException(t))
                alerter.error(t);
            return false;
        }
    }

    /**
     * Builds three fresh contexts from the lists that compareBuckets fills. Updated entries are
     * the old bucket instances, modified in place, not copies.
     */
    public static BackblazeComparedContext compare(BackblazeDiscoveryContext newContext, BackblazeDiscoveryContext initialContext) {
        List<BackblazeBucket> insertBuckets = new ArrayList<>();
        List<BackblazeBucket> deleteBuckets = new ArrayList<>();
        List<BackblazeBucket> updateBuckets = new ArrayList<>();
        compareBuckets(newContext, initialContext, insertBuckets, deleteBuckets, updateBuckets);

        BackblazeDiscoveryContext insertModel = new BackblazeDiscoveryContext().setBuckets(insertBuckets);
        BackblazeDiscoveryContext deleteModel = new BackblazeDiscoveryContext().setBuckets(deleteBuckets);
        BackblazeDiscoveryContext updateModel = new BackblazeDiscoveryContext().setBuckets(updateBuckets);
        BackblazeComparedContext comparedContext = new BackblazeComparedContext();
        comparedContext.setInsertContext(insertModel);
        comparedContext.setDeleteContext(deleteModel);
        comparedContext.setUpdateContext(updateModel);
        return comparedContext;
    }

    /**
     * A bucket counts as present on either side when its uuid matches exactly or matches after the
     * access key prefix is dropped. So "A_r_b" and "B_r_b" neither insert nor delete each other.
     */
    private static void compareBuckets(BackblazeDiscoveryContext newContext, BackblazeDiscoveryContext oldContext, List<BackblazeBucket> insertBuckets, List<BackblazeBucket> deleteBuckets, List<BackblazeBucket> updateBuckets) {
        List<BackblazeBucket> newBuckets = newContext.getBuckets();
        List<BackblazeBucket> oldBuckets = oldContext.getBuckets();

        // Each new bucket with no counterpart among the old ones is an insert.
        for (BackblazeBucket newBucket : newBuckets) {
            if (!contains(oldBuckets, newBucket)) {
                insertBuckets.add(newBucket);
            }
        }

        // Each old bucket with no counterpart among the new ones is a delete.
        for (BackblazeBucket oldBucket : oldBuckets) {
            if (!contains(newBuckets, oldBucket)) {
                deleteBuckets.add(oldBucket);
            }
        }

        // Only old buckets whose exact uuid is in the new list with a different object lock flag
        // or condition are updated. A bucket matched only by region and name is neither inserted,
        // deleted nor updated.
        for (BackblazeBucket oldBucket : oldBuckets) {
            // Skipping inserted or deleted buckets here keeps one bucket from landing in two
            // lists. isChangedProperties then demands an exact uuid match, so getExistingItem
            // below always finds the counterpart.
            if (!contains(insertBuckets, oldBucket)
                    && !contains(deleteBuckets, oldBucket)
                    && isChangedProperties(newBuckets, oldBucket)) {
                BackblazeBucket newBucket = getExistingItem(newBuckets, oldBucket.getUuid());
                // The old instance takes the new uuid, timestamp, lock flag and condition, so the
                // caller's initial context changes too.
                oldBucket.setUuid(newBucket.getUuid());
                oldBucket.setUpdated(newBucket.getUpdated());
                oldBucket.setSupportObjectLock(newBucket.getSupportObjectLock());
                oldBucket.setCondition(newBucket.getCondition());
                updateBuckets.add(oldBucket);
            }
        }

    }

    /**
     * Delegates to the uuid overload using the item's own uuid.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, IdentifiableUuid itemToCheck) {
        return contains(container, itemToCheck.getUuid());
    }

    /**
     * Returns on the first item whose uuid equals the given one, or equals it after the access key
     * prefix is removed from both. An empty container gives false.
     */
    private static boolean contains(List<? extends IdentifiableUuid> container, String uuid) {
        for (IdentifiableUuid item : container) {
            if (item.getUuid().equals(uuid)
                    || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike contains, this needs an exact uuid match. It then reports a change when the object
     * lock flag or the condition differs from the bucket being checked.
     */
    private static boolean isChangedProperties(List<BackblazeBucket> newBucketList, BackblazeBucket bucketToCheck) {
        for (BackblazeBucket item : newBucketList) {
            if (item.getUuid().equals(bucketToCheck.getUuid())
                    && (item.getSupportObjectLock() != bucketToCheck.getSupportObjectLock()
                        || item.getCondition() != bucketToCheck.getCondition())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts each uuid at its first separator, keeping the separator. For example
     * "AK1_us-west-004_photos" and "AK2_us-west-004_photos" both become "_us-west-004_photos" and
     * compare equal. A uuid without a separator never matches this way.
     */
    private static boolean equalsIgnoreAccessKey(String uuid1, String uuid2) {
        if (uuid1.contains(UUID_SEPARATOR) && uuid2.contains(UUID_SEPARATOR)) {
            String uuidNoAccessKey1 = uuid1.substring(uuid1.indexOf(UUID_SEPARATOR));
            String uuidNoAccessKey2 = uuid2.substring(uuid2.indexOf(UUID_SEPARATOR));
            return uuidNoAccessKey1.equals(uuidNoAccessKey2);
        } else {
            return false;
        }
    }

    /**
     * Uses the same matching rule as contains and returns the first hit, or null when nothing
     * matches.
     */
    private static <T extends IdentifiableUuid> T getItem(List<T> container, String uuid) {
        for (T item : container) {
            if (item.getUuid().equals(uuid)
                    || equalsIgnoreAccessKey(item.getUuid(), uuid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Turns a missing item into a FeatureNotSupportedException with a localized message that names
     * the uuid.
     */
    private static <T extends IdentifiableUuid> T getExistingItem(List<T> container, String uuid) {
        T item = getItem(container, uuid);
        if (item == null) {
            throw new FeatureNotSupportedException(
                    Lang.get("backblaze.services.discovery.item.state.load", uuid)
            );
        } else {
            return item;
        }
    }

    /**
     * Both added and updated are set to the given timestamp. Every newly built bucket starts in
     * the NORMAL condition.
     */
    private static BackblazeBucket toBackblazeBucket(Bucket s3Bucket, BackblazeDiscoveryItem discoveryItem, String regionId, DateTime timestamp, Boolean supportObjectLock) {
        BackblazeBucket backblazeBucket = new BackblazeBucket()
                                                    .setUuid(createUuid(discoveryItem, regionId, s3Bucket.name()))
                                                    .setName(s3Bucket.name())
                                                    .setAdded(timestamp)
                                                    .setUpdated(timestamp)
                                                    .setDiscoveryItem(discoveryItem)
                                                    .setSupportObjectLock(supportObjectLock);
        backblazeBucket.setCondition(Hierarchical.CONDITION.NORMAL);
        return backblazeBucket;
    }

    /**
     * For example, access key "AK", region "us-west-004" and bucket "photos" give
     * "AK_us-west-004_photos".
     */
    public static String createUuid(BackblazeDiscoveryItem di, String regionId, String id) {
        return di.getAccessKey() + UUID_SEPARATOR + regionId + UUID_SEPARATOR + id;
    }

    /**
     * The try-with-resources closes the S3 client on every path. Any exception, including one from
     * listing, becomes a response marked not accessible that carries the cause and no bucket list.
     */
    private static CollectBackblazeBucketResponse collectS3Buckets(BackblazeDiscoveryItem di, String endPoint, String limitBucketName, Alerter alerter, HypervisorDiscoveryService hypervisorDiscoveryService) {
        try (S3Client s3Client = BackblazeUtils.createS3Client(di.getAccessKey(), di.getSecretAccessKey(), endPoint, di.getRegion())) {
            List<Bucket> buckets = s3Client.listBuckets().buckets();
            // With a bucket name limit, at most one bucket is kept, so the list is sized to one.
            List<BackblazeBucket> backblazeBuckets = new ArrayList<>(limitBucketName != null? 1 : buckets.size());
            int progress = 0;
            // The loop shares 80 percent of progress, using integer division. For example, 3
            // buckets give 26 each and end at 78, and 0 buckets give 80 with no iteration.
            // discover later sets 100.
            int progressPerBucket = (buckets.size() > 0) ? 80 / buckets.size() : 80;
            for(Bucket s3Bucket : buckets) {
                if (limitBucketName != null) {
                    // On the matching bucket the method returns at once with that single bucket.
                    // Buckets passed before it still advance progress. If no bucket matches, the
                    // loop ends and an empty, accessible list is returned.
                    if (s3Bucket.name().equals(limitBucketName)) {
                        Boolean supportObjectLock = isObjectLockSupported(s3Client, s3Bucket, alerter);
                        backblazeBuckets.add(toBackblazeBucket(s3Bucket, di, di.getRegion(), di.getUpdated(), supportObjectLock));
                        return new CollectBackblazeBucketResponse(true, null, backblazeBuckets);
                    }
                } else {
                    Boolean supportObjectLock = isObjectLockSupported(s3Client, s3Bucket, alerter);
                    backblazeBuckets.add(toBackblazeBucket(s3Bucket, di, di.getRegion(), di.getUpdated(), supportObjectLock));
                }
                progress += progressPerBucket;
                hypervisorDiscoveryService.setProgress(di, progress);
            }
            return new CollectBackblazeBucketResponse(true, null, backblazeBuckets);
        } catch (Throwable t) {
            // A 403 from the S3 service only produces a permission warning. Any other failure is
            // also logged as an error with its message.
            if (BackblazeUtils.isInsufficientPermissionsS3Exception(t)) {
                alerter.l7warn("backblaze.services.discovery.bucket.no.permission", di.getAccessKey());
            } else {
                alerter.error(t);
                alerter.l7warn("backblaze.services.discovery.bucket.failed", di.getAccessKey(), t.getMessage());
            }
            return new CollectBackblazeBucketResponse(false, t, null);
        }
    }

    /**
     * The Authorization header is Basic with base64 of "accessKey:secretKey", encoded from the
     * platform default charset. The response body is returned as raw text. getInputStream throws
     * for error status codes, and that is wrapped like any other failure.
     */
    public static String getBackblazeAccountInfo(String endPoint, String accessKey, String secretKey) throws HypervisorDiscoveryServiceException {
        HttpURLConnection connection=null;
        String authHeaderAccount = "Basic " + Base64.getEncoder().encodeToString(
                (accessKey + ":" + secretKey).getBytes()
        );
        try {
            URL url = new URL(endPoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", authHeaderAccount);
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            return inputStreamReader(inputStream);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Opens an HTTPS connection to the endpoint and returns the first X509 certificate in the
     * server chain. It returns null if the chain holds none, and wraps any failure, including a
     * non-HTTPS URL failing the cast.
     */
    public static X509Certificate getCertificate(String endPoint) throws HypervisorDiscoveryServiceException {
        try {
            URL destinationURL = new URL(endPoint);
            HttpsURLConnection conn = (HttpsURLConnection) destinationURL.openConnection();
            conn.connect();

            Certificate[] certs = conn.getServerCertificates();
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    return (X509Certificate) cert;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Produces 64 lowercase hex characters from the SHA-256 of the encoded public key, not of the
     * whole certificate. A null certificate fails inside the try and surfaces as a
     * HypervisorDiscoveryServiceException.
     */
    public static String getPinnedKey(X509Certificate cert) throws HypervisorDiscoveryServiceException {
        try {
            byte[] publicKey = cert.getPublicKey().getEncoded();
            MessageDigest md = MessageDigest.getInstance(SHA256);
            md.update(publicKey, 0, publicKey.length);
            return Hex.encodeHexString(md.digest());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike getPinnedKey, this hashes the whole encoded certificate and formats the result as
     * uppercase hex pairs joined by colons, 95 characters for SHA-256.
     */
    public static String getFingerprintSha256(X509Certificate cert) throws CertificateException {
        byte[] fingerPrint = generateFingerprint(cert, SHA256);
        return fingerprintToHexString(fingerPrint);
    }

    /**
     * Reads one char at a time with the platform default charset until end of stream. Closing the
     * reader also closes the stream that was passed in.
     */
    private static String inputStreamReader(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream);
        StringBuilder sb = new StringBuilder();
        for (int c = reader.read(); c != -1; c = reader.read()) {
            sb.append((char) c);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * An unknown digest algorithm name is rethrown as a CertificateException, the same type
     * getEncoded can throw.
     */
    private static byte[] generateFingerprint(X509Certificate cert, String type) throws CertificateException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(type);
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        byte[] fingerprint = md.digest(cert.getEncoded());
        return fingerprint;
    }

    private static String fingerprintToHexString(byte[] fingerprint) {
        // Each byte takes three slots, two hex digits and a separator. The final separator is cut
        // off when the string is built, so {0x0A, 0xFF} becomes "0A:FF".
        char[] hexChars = new char[fingerprint.length * 3];
        for (int i = 0; i < fingerprint.length; i++) {
            // The mask makes the byte unsigned, so 0xFF maps to 255 and not to -1, keeping both
            // nibble indexes within 0 to 15.
            int v = fingerprint[i] & 0xFF;
            hexChars[i * 3] = hexArray[v >>> 4];
            hexChars[i * 3 + 1] = hexArray[v & 0x0F];
            hexChars[i * 3 + 2] = FINGER_PRINT_SEP;
        }
        return new String(hexChars, 0, hexChars.length - 1);
    }

}
