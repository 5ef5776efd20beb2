/*
 * Turns signed license bytes into a ProductLicense, checks it against the running product, and
 * records installs as License rows holding the license as Gson JSON. Reading goes through open or
 * deserialize, which load the public key through openPublicKey and readPublicKey on every call,
 * verify the signature with SigningUtils and then parse the signed JSON. install does not call
 * validate itself, so checking and installing are separate steps. install and
 * updateChildTenantLicense both end in activate, which switches off the previously active rows and
 * stores or refreshes the row keyed by the license UUID. The query methods rebuild ProductLicense
 * objects from that stored JSON.
 */
package com.company.product.services.licensing.license;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.LicensingApiServiceException;
import com.company.product.api.licensing.SigningUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.license.call.UpdateChildTenantLicenseRequest;
import com.company.product.services.licensing.license.exceptions.AlreadyActiveException;
import com.company.product.services.licensing.license.exceptions.InvalidMedException;
import com.company.product.services.licensing.license.exceptions.LicenseServiceException;
import com.company.product.services.licensing.license.exceptions.MtLicenseProhibitedException;
import com.company.product.services.licensing.license.exceptions.TrialAlreadyExistsException;
import com.company.product.services.licensing.license.exceptions.WrongLicenseVersionException;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.Gson;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads, checks and installs the licenses of the tenant.
 *
 * <p>A license file is signed with the vendor's license key: it is read only when its signature
 * is valid for the vendor's public key, which the product keeps in {@link #PUBLIC_KEY_FILE}.
 * Without that key no license can be read or installed, so the product stays unlicensed.
 * An installed license is kept in the database as the content that was read and checked.
 */
@Service
public class LicenseService {

    /**
     * The vendor's public license key (X.509, PEM or DER), relative to the working folder.
     */
    public static final String PUBLIC_KEY_FILE = "ssl/license/License-Public.pem";

    /**
     * Keys are parsed by an RSA KeyFactory, so the key file must hold an RSA key; a key for any
     * other algorithm fails in readPublicKey.
     */
    private static final String KEY_ALGORITHM = "RSA";
    /**
     * This value is handed to VersionComparator.compare in validate as the count of version parts
     * to compare.
     */
    private static final int VERSION_PARTS = 1;

    /**
     * The same Gson instance writes License content in activate and reads it back in fromContent,
     * so stored content and parsed licenses use one JSON mapping. A Gson instance may be shared
     * across threads.
     */
    private final Gson gson = new Gson();

    @Autowired
    private GenericResolver gr;

    // ---------------------------------------------------------------------------------------
    // reading
    // ---------------------------------------------------------------------------------------

    public ProductLicense open(File licenseFile) throws LicenseServiceException {
        // Any failure leaves as a LicenseServiceException wrapping the cause, whether the file is
        // missing or unreadable, the signature is bad or the JSON is malformed. Callers therefore
        // catch a single type.
        try {
            return deserialize(Files.readAllBytes(licenseFile.toPath()));
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    /**
     * The license of signed license bytes, as a license file holds them. Bytes whose signature
     * does not verify with the vendor's key are refused.
     */
    public ProductLicense deserialize(byte[] signedBytes) throws LicensingApiServiceException {
        try {
            PublicKey publicKey;
            // The key file is opened and read again on each call, so a replaced key file takes
            // effect at the next license read. try-with-resources closes the stream that
            // openPublicKey hands over.
            try (InputStream in = openPublicKey()) {
                publicKey = readPublicKey(readAll(in));
            }
            // The pair's first element reports whether the signature verified and the second holds
            // the signed content. A null pair, or a flag that is false or null, is treated as an
            // invalid signature.
            Pair<Boolean, byte[]> content = SigningUtils.extractBytes(signedBytes, publicKey);
            if (content == null || !Boolean.TRUE.equals(content.getOne())) {
                throw new LicensingApiServiceException(Lang.get("services.licensing.signature.invalid"));
            }
            // The signed content is UTF-8 JSON of a ProductLicense. A license without a UUID is
            // refused because install and activate key the License row on that UUID.
            ProductLicense license = fromContent(new String(content.getTwo(), StandardCharsets.UTF_8));
            if (license == null || license.getUuid() == null) {
                throw new LicensingApiServiceException(Lang.get("services.licensing.license.invalid"));
            }
            return license;
        } catch (LicensingApiServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicensingApiServiceException(t);
        }
    }

    /**
     * The vendor's public key file; a missing key fails.
     */
    public InputStream openPublicKey() throws LicenseServiceException {
        File keyFile = new File(PUBLIC_KEY_FILE);
        // A missing file, or a directory with that name, fails with the absolute path in the
        // message, which shows where the key was looked for.
        if (!keyFile.isFile()) {
            throw new LicenseServiceException(Lang.get("services.licensing.public.key.missing", keyFile.getAbsolutePath()));
        }
        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(keyFile);
        } catch (IOException e) {
            throw new LicenseServiceException(e);
        }
    }

    /**
     * The public key of X.509 key bytes, in PEM ("-----BEGIN PUBLIC KEY-----") or DER form.
     */
    public PublicKey readPublicKey(byte[] key) throws LicenseServiceException {
        try {
            // US-ASCII decoding is used only to look for PEM armor; DER input keeps its original
            // bytes in der.
            String text = new String(key, StandardCharsets.US_ASCII);
            byte[] der = key;
            if (text.contains("-----BEGIN")) {
                // Both armor lines and all whitespace are removed. For example, a BEGIN PUBLIC KEY
                // line, then the Base64 body lines, then an END PUBLIC KEY line leave only the
                // Base64 body joined into one string.
                String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                der = Base64.getDecoder().decode(base64);
            }
            // The bytes must be an X.509 SubjectPublicKeyInfo structure. Base64, algorithm and
            // key-spec errors are all wrapped in LicenseServiceException.
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(der));
        } catch (Throwable t) {
            throw new LicenseServiceException(t);
        }
    }

    // ---------------------------------------------------------------------------------------
    // checking and installing
    // ---------------------------------------------------------------------------------------

    /**
     * Refuses a license that this product can't use: one issued for a later major version, one
     * that multitenancy mode doesn't allow while that mode is on, and one whose maintenance ended
     * before this version was released.
     */
    public void validate(ProductLicense license) throws LicenseServiceException {
        // The null checks come first so the later steps can rely on a UUID.
        if (license == null || license.getUuid() == null) {
            throw new LicenseServiceException(Lang.get("services.licensing.license.invalid"));
        }
        // Missing properties count as an empty map. That makes the multitenancy check refuse the
        // license and skips the maintenance check.
        Map<String, String> properties = license.getProperties() == null ? new HashMap<>() : license.getProperties();
        ProductVersion productVersion = VersionService.getProductVersion();
        String licenseVersion = license.getProductVersion();
        // The version check runs only when both the license version and the product's short
        // version are known. A compare result above zero means the license names the later
        // version.
        if (licenseVersion != null && productVersion != null && productVersion.getShortVersion() != null
                && VersionComparator.compare(licenseVersion, productVersion.getShortVersion(), VERSION_PARTS) > 0) {
            throw new WrongLicenseVersionException(Lang.get("services.licensing.wrong.version", licenseVersion,
                    productVersion.getShortVersion()), licenseVersion);
        }
        // parseBoolean is true only for "true" in any letter case, so an absent or other value
        // refuses the license while multitenancy mode is on. Outside that mode the property is not
        // read.
        if (MultitenancyInfoService.isMultitenancyModeEnabled()
                && !Boolean.parseBoolean(properties.get(LicensingConstants.PROPERTY.SYS_CAN_USE_MT.toString()))) {
            throw new MtLicenseProhibitedException(Lang.get("services.licensing.mt.prohibited"));
        }
        // The maintenance end date is parsed as a long after trimming, so " 42 " becomes 42. An
        // absent or empty value, or an unknown product version, skips the check.
        String med = properties.get(LicensingConstants.PROPERTY.MAINTENANCE_END_DATE.toString());
        if (med != null && !med.isEmpty() && productVersion != null
                && LicensingUtils.isInvalidMed(Long.valueOf(med.trim()), productVersion.getReleaseDate())) {
            throw new InvalidMedException(Lang.get("services.licensing.invalid.med"));
        }
    }

    /**
     * Makes the license the active one. A trial license is refused when a trial was installed
     * before, unless reinstalling is allowed; the active license is refused again.
     */
    @Transactional(rollbackFor = Throwable.class)
    public License install(ProductLicense productLicense, boolean allowTrialLicenseReinstall) throws LicenseServiceException {
        // The already-active check runs before the trial check, so reinstalling the active trial
        // reports AlreadyActiveException.
        License active = getActiveLicense();
        if (active != null && productLicense.getUuid().equals(active.getUuid())) {
            throw new AlreadyActiveException(Lang.get("services.licensing.already.active"));
        }
        LicensingConstants.TYPE type = LicensingUtils.resolveType(productLicense);
        // Any stored trial row counts, active or not. A second trial is therefore refused even
        // after the first has ended, unless the caller allows reinstalling.
        if (type == LicensingConstants.TYPE.TRIAL && !allowTrialLicenseReinstall
                && gr.exists(License.class, "type", LicensingConstants.TYPE.TRIAL)) {
            throw new TrialAlreadyExistsException(Lang.get("services.licensing.trial.exists"));
        }
        // Because rollbackFor covers every Throwable, a failure inside activate also undoes the
        // deactivation of the earlier active rows.
        return activate(productLicense, type, false);
    }

    /**
     * Installs the tenant's license derived from the master's: the master's license with the
     * units that the master allocated to the tenant.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateChildTenantLicense(UpdateChildTenantLicenseRequest request) throws LicenseServiceException {
        // Only the master's license is required. Unit fields may be null and then keep the
        // master's values.
        ProductLicense master = request.getMasterLicense();
        if (master == null) {
            throw new LicenseServiceException(Lang.get("services.licensing.installing.tenant.no.master"));
        }
        // This is a copy, so putting the tenant's units never changes the map of the master
        // license.
        Map<String, String> properties = new HashMap<>(master.getProperties() == null ? new HashMap<>() : master.getProperties());
        putUnits(properties, master, request);
        // The UUID is name-based (version 3) from "masterUuid:ownerName". The same master and
        // owner always give the same UUID, so a repeated update finds and refreshes the existing
        // row and keeps its time worked; another owner gets another UUID.
        ProductLicense child = new ProductLicense()
                .setUuid(UUID.nameUUIDFromBytes((master.getUuid() + ":" + request.getOwnerName()).getBytes(StandardCharsets.UTF_8)).toString())
                .setOwnerName(request.getOwnerName())
                .setRawType(master.getRawType())
                .setPurpose(master.getPurpose())
                .setVendor(master.getVendor())
                .setProductVersion(master.getProductVersion())
                .setProperties(properties);
        // Neither validate nor install's already-active and trial checks run for a tenant license.
        // The row is flagged as a child tenant license.
        activate(child, LicensingUtils.resolveType(child), true);
    }

    private static void putUnits(Map<String, String> properties, ProductLicense master, UpdateChildTenantLicenseRequest request) {
        // Only the exact value VM picks the VM counters; any other value, or no value, picks the
        // socket counters. For example, mode VM with unitsShared 5 sets VM_COUNT to "5", while an
        // absent mode sets SOCKET_COUNT to "5". Either happens only when the master's map has that
        // key.
        boolean vmMode = LicensingConstants.LIMIT_MODE.VM.name().equals(
                properties.get(LicensingConstants.PROPERTY.TARGET_LIMIT_MODE.toString()));
        putUnit(properties, vmMode ? LicensingConstants.PROPERTY.VM_COUNT : LicensingConstants.PROPERTY.SOCKET_COUNT, request.getUnitsShared());
        putUnit(properties, vmMode ? LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR : LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR,
                request.getUnitsSharedForRtr());
        putUnit(properties, vmMode ? LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING : LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_MONITORING,
                request.getUnitsSharedForMonitoring());
        // These limits apply whatever the limit mode is.
        putUnit(properties, LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT, request.getUnitsEc2Instance());
        putUnit(properties, LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT, request.getUnitsPhysicalServer());
        putUnit(properties, LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT, request.getUnitsPhysicalWorkstation());
        putUnit(properties, LicensingConstants.PROPERTY.OFFICE365_USER_COUNT, request.getUnitsOffice365User());
        putUnit(properties, LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT, request.getUnitsOracleDatabase());
        putUnit(properties, LicensingConstants.PROPERTY.TOTAL_NAS_SIZE, request.getUnitsNasSize());
    }

    /**
     * Sets a unit limit only where the master's license limits that unit too.
     */
    private static void putUnit(Map<String, String> properties, LicensingConstants.PROPERTY property, Number units) {
        // A null unit keeps the master's value, so a null unitsEc2Instance leaves the master's EC2
        // count in the tenant license. A non-null value replaces it as text, so 250 becomes "250".
        if (units != null && properties.containsKey(property.toString())) {
            properties.put(property.toString(), String.valueOf(units));
        }
    }

    private License activate(ProductLicense productLicense, LicensingConstants.TYPE type, boolean childTenantLicense) {
        // Every row that the active lookup returns is switched off first. A row being reinstalled
        // under the same UUID is switched back on below.
        for (License license : gr.getMultipleByAttribute(License.class, null, "active", true)) {
            license.setActive(false);
            gr.save(license);
        }
        // An existing row with the same UUID is reused, so its time worked carries over; a new row
        // starts at zero.
        License license = gr.getSingleByAttribute(License.class, null, "uuid", productLicense.getUuid());
        if (license == null) {
            license = new License().setTimeWorked(0L);
        }
        // Every activation rewrites the owner, type, install time and stored content, so the row
        // reflects the latest license with that UUID.
        license.setUuid(productLicense.getUuid())
                .setOwnerName(productLicense.getOwnerName())
                .setType(type)
                .setActive(true)
                .setChildTenantLicense(childTenantLicense)
                .setInstalled(DatetimeUtils.getCurrentDatetime())
                .setContent(gson.toJson(productLicense));
        // Flushing sends the changes to the database before the method returns, still inside the
        // transaction.
        return gr.saveAndFlush(license);
    }

    // ---------------------------------------------------------------------------------------
    // installed licenses
    // ---------------------------------------------------------------------------------------

    @Transactional(readOnly = true)
    public License getActiveLicense() {
        // Newest install first and limited to one row, so if several rows carry the active flag
        // the latest installed one is returned.
        return gr.getSingleByAttribute(License.class, Restriction.desc("installed").max(1), "active", true);
    }

    @Transactional(readOnly = true)
    public ProductLicense getActiveProductLicense() {
        License license = getActiveLicense();
        // Each call parses the stored JSON again; with no active row the result is null.
        return license == null ? null : fromContent(license.getContent());
    }

    @Transactional(readOnly = true)
    public boolean hasActiveProductLicense() {
        return getActiveLicense() != null;
    }

    @Transactional(readOnly = true)
    public Integer getCount() {
        // The count comes from loading every License row, active or not, child tenant licenses
        // included.
        return gr.getAll(License.class).size();
    }

    /**
     * A trial license that was installed before and is no longer active.
     */
    @Transactional(readOnly = true)
    public Optional<ProductLicense> getInactiveTrialProductLicenseFromDatabase() {
        // Newest install first, so the first row is the latest inactive trial. A row with null
        // content gives an empty Optional.
        List<License> trials = gr.getMultipleByAttribute(License.class, Restriction.desc("installed"),
                "type", LicensingConstants.TYPE.TRIAL, "active", false);
        return trials.isEmpty() ? Optional.empty() : Optional.ofNullable(fromContent(trials.get(0).getContent()));
    }

    /**
     * The most recently installed inactive license that is neither a trial nor a promo license,
     * to fall back to when one of those ends; null when there is none.
     */
    @Transactional(readOnly = true)
    public ProductLicense findPreviousLicense() {
        for (License license : gr.getMultipleByAttribute(License.class, Restriction.desc("installed"), "active", false)) {
            // A row with no type is neither a trial nor a promo, so it qualifies too.
            if (license.getType() != LicensingConstants.TYPE.TRIAL && license.getType() != LicensingConstants.TYPE.PROMO) {
                return fromContent(license.getContent());
            }
        }
        return null;
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateTimeWorkedForActiveLicense(long timeWorked) {
        License license = getActiveLicense();
        // Without an active license the value is dropped. The value replaces the stored time
        // worked rather than adding to it.
        if (license != null) {
            license.setTimeWorked(timeWorked);
            gr.save(license);
        }
    }

    private ProductLicense fromContent(String content) {
        // Null content gives null without calling Gson.
        return content == null ? null : gson.fromJson(content, ProductLicense.class);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads in 4096-byte chunks until the stream reports no more bytes, gathering the whole
        // key file in memory.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
