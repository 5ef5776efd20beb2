/*
 * Manages customer KMS keys: it mirrors a region's usable keys into stored KmsKey rows, creates
 * new keys with an alias, and encrypts or decrypts strings with them. Every AWS call builds a
 * short-lived KmsClient from the access and secret key of a discovery item and closes it in a
 * finally block. A key counts as usable only if it is enabled, symmetric-default and
 * encrypt-decrypt. Encryption and decryption both bind the fixed context mode=work, which
 * decryptByKms repeats. Failures go to the alerter and are rethrown as EncryptionServiceException,
 * with permission-denied root causes turned into a localized message.
 */
package com.company.product.hypervisors.aws.encryption.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.encryption.core.exception.EncryptionServiceException;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.encryption.core.util.EncryptionUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.AliasListEntry;
import software.amazon.awssdk.services.kms.model.CreateAliasRequest;
import software.amazon.awssdk.services.kms.model.CreateKeyRequest;
import software.amazon.awssdk.services.kms.model.CreateKeyResponse;
import software.amazon.awssdk.services.kms.model.DecryptRequest;
import software.amazon.awssdk.services.kms.model.DecryptResponse;
import software.amazon.awssdk.services.kms.model.DescribeKeyRequest;
import software.amazon.awssdk.services.kms.model.DescribeKeyResponse;
import software.amazon.awssdk.services.kms.model.EncryptRequest;
import software.amazon.awssdk.services.kms.model.EncryptResponse;
import software.amazon.awssdk.services.kms.model.KeyListEntry;
import software.amazon.awssdk.services.kms.model.KeyMetadata;
import software.amazon.awssdk.services.kms.model.KeySpec;
import software.amazon.awssdk.services.kms.model.KeyUsageType;
import software.amazon.awssdk.services.kms.model.ListAliasesRequest;
import software.amazon.awssdk.services.kms.model.ListAliasesResponse;
import software.amazon.awssdk.services.kms.model.ListKeysRequest;
import software.amazon.awssdk.services.kms.model.ListKeysResponse;
import software.amazon.awssdk.services.kms.model.OriginType;

@Service
public class KmsKeyService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	private AwsDiscoveryItemService awsDiscoveryItemService;

	/**
	 * Encryption context pair {"mode": "work"}. KMS refuses a decrypt whose context differs from
	 * the one used to encrypt, so changing these values makes earlier ciphertexts undecryptable.
	 */
	private static final String CONTEXT_MODE_PARAMETER = "mode";
	private static final String CONTEXT_WORK_MODE = "work";

	public KmsKeyService(GenericResolver gr, @Qualifier("AlerterMain") Alerter alerter, AwsDiscoveryItemService awsDiscoveryItemService) {
		this.gr = gr;
		this.alerter = alerter;
		this.awsDiscoveryItemService = awsDiscoveryItemService;
	}

	/**
	 * Returns the stored keys of the given region; any failure is alerted and wrapped.
	 */
	public List<KmsKey> get(Region region) throws EncryptionServiceException {
		try {
			return gr.getMultipleByAttribute(KmsKey.class, null, "region", region);
		} catch (Throwable t) {
			alerter.error(t);
			throw new EncryptionServiceException(t);
		}
	}

	public KmsKey get(Long id) throws EncryptionServiceException {
		try {
			return gr.get(KmsKey.class, id);
		} catch (Throwable t) {
			alerter.error(t);
			throw new EncryptionServiceException(t);
		}
	}

	/**
	 * Reconciles stored rows with the keys returned by one ListKeys request in the region. Each
	 * usable key gets a new row or an alias update, and each listed key that is not usable has its
	 * row removed. Fails with the permissions message when the region has no discovery item or the
	 * item has no account id.
	 */
	public void syncGlobalKmsKeys(Region region) throws EncryptionServiceException {
		KmsClient kms = null;
		try {
			region = gr.reattach(region);
			AwsDiscoveryItem di = awsDiscoveryItemService.getDiscoveryItemByRegion(region);
			if (di == null) {
				alerter.l7warn("aws.kms.event.failed.cannot.get.aws.di.by.region", region.getId());
				throw new EncryptionServiceException(Lang.get("kms.event.generate.failed.insufficient.permissions"));
			} else if (StringUtils.isEmpty(di.getAccountId())) {
				alerter.l7warn("aws.kms.event.failed.aws.di.missing.account.id", di.getName(), di.getAccessKey(), region.getName());
				throw new EncryptionServiceException(Lang.get("kms.event.generate.failed.insufficient.permissions"));
			}
			// The region's uuid is passed to Region.of, so it must be an AWS region code such as
			// us-east-1.
			kms = createAwsKmsClient(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());
			ListKeysRequest listKeysRequest = ListKeysRequest.builder().build();
			ListKeysResponse listKeysResult = kms.listKeys(listKeysRequest);
			List<KeyListEntry> keyListEntries = listKeysResult.keys();
			// Filters out disabled and non symmetric encrypt-decrypt keys, at the cost of one
			// DescribeKey call per listed key.
			Map<String, KeyListEntry> supportedEncryptDecryptKeys = getSupportedEncryptDecryptKeys(kms, keyListEntries);
			// Aliases are fetched only for usable keys, so the other keys cost no ListAliases
			// call.
			Map<String, String> aliasMap = getAliasMap(kms, supportedEncryptDecryptKeys.keySet());
			for (KeyListEntry key : keyListEntries) {
				// A listed but unusable key, for example one disabled since the last sync, loses
				// its stored row.
				if (!supportedEncryptDecryptKeys.containsKey(key.keyId())) {
					removeKmsKey(key.keyId());
					continue;
				}
				// A usable key with no alias maps to null, so alias stays null either way.
				String alias = null;
				if (aliasMap.containsKey(key.keyId())) {
					alias = aliasMap.get(key.keyId());
				}
				// Existing rows are matched on the kmsKey column, which holds the bare key id
				// rather than the ARN.
				KmsKey existingKey = gr.getSingleByAttribute(KmsKey.class, null, "kmsKey", key.keyId());
				if (existingKey != null) {
					updateAlias(existingKey, alias);
					continue;
				}
				// The ARN goes into the entity's keyId field and the bare key id into kmsKey.
				KmsKey kmsKey = createNewKmsKey(key.keyId(), key.keyArn(), alias, region);
				gr.save(kmsKey);
			}
		} catch (Throwable t) {
			alerter.error(t);
			Throwable rootCause = Utils.getRootCause(t);
			if (EncryptionUtils.isInsufficientPermissionException(rootCause)) {
				throw new EncryptionServiceException(Lang.get("kms.event.generate.failed.insufficient.permissions"));
			} else if (t instanceof EncryptionServiceException) {
				throw (EncryptionServiceException) t;
			} else {
				throw new EncryptionServiceException(t);
			}
		} finally {
			if (kms != null) kms.close();
		}
	}

	/**
	 * Maps each key id to its first alias with the alias/ prefix removed, or to null when the key
	 * has none. The ListAliases calls run in parallel on the shared client.
	 */
	private Map<String, String> getAliasMap(KmsClient kms, Set<String> keyIds) {
		// filled from a parallel stream, so access must be synchronized
		Map<String, String> aliasMap = Collections.synchronizedMap(new HashMap<>());
		keyIds.stream().parallel().forEach((key) -> {
			ListAliasesRequest aliasesRequest = ListAliasesRequest.builder().keyId(key).build();
			ListAliasesResponse aliasesResult = kms.listAliases(aliasesRequest);
			List<AliasListEntry> aliasListEntries = aliasesResult.aliases();
			String alias = null;
			if (aliasListEntries != null && !aliasListEntries.isEmpty()) {
				alias = getAlias(aliasListEntries.get(0).aliasName());
			}
			aliasMap.put(key, alias);
		});
		return aliasMap;

	}

	/**
	 * Keeps the listed keys that pass isMatchedKmsConfig, keyed by key id. The DescribeKey calls
	 * run in parallel, and an exception in any one of them propagates out to the sync's catch.
	 */
	private Map<String, KeyListEntry> getSupportedEncryptDecryptKeys(KmsClient kms, List<KeyListEntry> keyListEntries) {
		return keyListEntries.stream().parallel().filter((key) -> {
			return isMatchedKmsConfig(kms, key);
		}).collect(Collectors.toMap(
				KeyListEntry::keyId, k -> k
		));
	}

	/**
	 * Creates a key in the region, points alias/<alias> at it, and saves a matching row whose
	 * keyAlias is the bare alias. Returns the entity as given back by save.
	 */
	public KmsKey generateNewKmsKey(Region region, String alias, String description) throws EncryptionServiceException {
			KmsClient kms = null;
		KmsKey kmsKey;
		try {
			region = gr.reattach(region);
			AwsDiscoveryItem di = awsDiscoveryItemService.getDiscoveryItemByRegion(region);

			kms = createAwsKmsClient(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());

			// These three settings match what isMatchedKmsConfig checks, so a key made here is
			// kept by the next sync.
			CreateKeyRequest keyRequest = CreateKeyRequest.builder().origin(OriginType.AWS_KMS).keySpec(KeySpec.SYMMETRIC_DEFAULT).keyUsage(KeyUsageType.ENCRYPT_DECRYPT).description(description).build();
			CreateKeyResponse keyResult = kms.createKey(keyRequest);
			KeyMetadata keyMetadata = keyResult.keyMetadata();

			// set alias
			String keyId = keyMetadata.keyId();
			// KMS alias names carry the alias/ prefix; for example, backup becomes alias/backup.
			CreateAliasRequest aliasRequest = CreateAliasRequest.builder().aliasName(createAliasName(alias)).targetKeyId(keyId).build();
			kms.createAlias(aliasRequest);

			kmsKey = createNewKmsKey(keyId, keyMetadata.arn(), alias, region);
			kmsKey = gr.save(kmsKey);
		} catch (Throwable t) {
			alerter.error(t);
			alerter.error(t);
			Throwable rootCause = Utils.getRootCause(t);
			if (EncryptionUtils.isInsufficientPermissionException(rootCause)) {
				throw new EncryptionServiceException(Lang.get("kms.event.generate.failed.insufficient.permissions"));
			} else {
				throw new EncryptionServiceException(t);
			}
		} finally {
			if (kms != null) kms.close();
		}
		return kmsKey;
	}

	/**
	 * Encrypts the UTF-8 bytes of inputValue under the given key id in the region's account.
	 * Returns the Base64 ciphertext paired with that account id, which are the two values
	 * decryptByKms later needs.
	 */
	public Pair<String, String> encryptedByKms(Region region, String inputValue, String kmsKeyId) throws EncryptionServiceException {
		KmsClient kms = null;
		try {
			region = gr.reattach(region);
			AwsDiscoveryItem di = awsDiscoveryItemService.getDiscoveryItemByRegion(region);
			kms = createAwsKmsClient(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());
			alerter.l7info("aws.kms.event.start.encrypt.input", di.getAccountId(), region.getName(), kmsKeyId);
			ByteBuffer plaintext = ByteBuffer.wrap(inputValue.getBytes(StandardCharsets.UTF_8));
			// The key is addressed by a full ARN built from the discovery item's account id, the
			// region code and the key id.
			EncryptRequest encryptionRequest = EncryptRequest.builder()
					.keyId(createKmsKey(di.getAccountId(), region.getUuid(), kmsKeyId))
					.encryptionContext(CollectionUtils.map(CONTEXT_MODE_PARAMETER, CONTEXT_WORK_MODE))
					.plaintext(SdkBytes.fromByteBuffer(plaintext))
					.build();
			EncryptResponse encryptionResult = kms.encrypt(encryptionRequest);
			alerter.l7info("aws.kms.event.done.encrypt.input", di.getAccountId(), region.getName(), kmsKeyId);
			// Base64 keeps the binary ciphertext storable as text; decryptByKms decodes it again.
			return new ImmutablePair<>(Base64.encodeBase64String(encryptionResult.ciphertextBlob().asByteArray()), di.getAccountId());
		} catch (Throwable t) {
			alerter.error(t);
			Throwable rootCause = Utils.getRootCause(t);
			if (EncryptionUtils.isInsufficientPermissionException(rootCause)) {
				throw new EncryptionServiceException(Lang.get("kms.event.generate.failed.insufficient.permissions"));
			} else {
				throw new EncryptionServiceException(t);
			}
		} finally {
			if (kms != null) kms.close();
		}

	}

	/**
	 * Decrypts a Base64 ciphertext made with the same context, trying each discovery item of the
	 * account in turn until one succeeds. A failure on any item but the last is only logged. A
	 * failure on the last item is alerted and thrown, so the caller sees that item's error.
	 */
	public String decryptByKms(String cipherText, String accountId, String regionId, String kmsKeyId) throws EncryptionServiceException {
		KmsClient kms = null;
		try {
			alerter.l7info("aws.kms.event.start.decrypt.input", accountId, regionId, kmsKeyId);
			List<AwsDiscoveryItem> diList = awsDiscoveryItemService.getDiscoveryItemByAccountId(accountId);
			if (diList.isEmpty()) {
				alerter.l7error("aws.kms.event.failed.cannot.get.aws.di.by.account.id", accountId);
				throw new EncryptionServiceException(Lang.get("kms.event.generate.failed.insufficient.permissions"));
			}

			// Counts attempts so the catch below can tell the last item from earlier ones; with
			// three items, only the third failure is thrown.
			int runningCount = 0;
			for (AwsDiscoveryItem di : diList) {
				runningCount++;
				try {
					// Closes the previous item's client before building the next, so at most one
					// client is open and the finally block closes only the last one.
					if (kms != null) {
						kms.close();
						kms = null;
					}
					kms = createAwsKmsClient(di.getAccessKey(), di.getSecretAccessKey(), regionId);
					// Calls ListKeys with these credentials before decrypting; an exception here
					// is handled by the catch below like a decrypt failure.
					if (kms.listKeys() == null) {
						throw new EncryptionServiceException(Lang.get("kms.event.generate.failed.insufficient.permissions"));
					}
					// The context and the key ARN must match those used at encryption, or KMS
					// refuses the decrypt.
					DecryptRequest decryptionRequest = DecryptRequest.builder().ciphertextBlob(SdkBytes.fromByteBuffer(ByteBuffer.wrap(Base64.decodeBase64(cipherText)))).encryptionContext(CollectionUtils.map(CONTEXT_MODE_PARAMETER, CONTEXT_WORK_MODE)).keyId(createKmsKey(accountId, regionId, kmsKeyId)).build();
					DecryptResponse decryptionResult = kms.decrypt(decryptionRequest);
					alerter.l7info("aws.kms.event.done.decrypt.input", accountId, regionId, kmsKeyId);
					return new String(decryptionResult.plaintext().asByteArray(), StandardCharsets.UTF_8);
				} catch (Throwable t) {
					Throwable rootCause = Utils.getRootCause(t);
					if (runningCount == diList.size()) {
						alerter.error(t);
						if (EncryptionUtils.isInsufficientPermissionException(rootCause)) {
							throw new EncryptionServiceException(Lang.get("kms.event.generate.failed.insufficient.permissions"));
						} else {
							throw new EncryptionServiceException(t);
						}
					} else {
						alerter.l7error("aws.kms.event.update.backup.encryption.kms.info.error", di.getName(), rootCause);
					}
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
			throw new EncryptionServiceException(t);
		} finally {
			if (kms != null) kms.close();
		}
		return null;
	}

	/**
	 * Builds a client for the given region code with static credentials. It is protected, so
	 * subclasses can supply their own client, and every caller must close what it returns.
	 */
	protected KmsClient createAwsKmsClient(String accessKey, String secretKey, String region) {
		return KmsClient.builder().region(software.amazon.awssdk.regions.Region.of(region))
				.credentialsProvider(
						StaticCredentialsProvider.create(
								AwsBasicCredentials.create(accessKey, secretKey)
						))
				.build();
	}

	/**
	 * Builds an unsaved entity whose added and updated times are the same current instant. The key
	 * parameter holds the KMS key id, and keyId holds the ARN.
	 */
	private KmsKey createNewKmsKey(String key, String keyId, String alias, Region region) {
		DateTime currentTime = DatetimeUtils.getCurrentDatetime();
		return new KmsKey()
				.setKmsKey(key)
				.setKeyId(keyId)
				.setKeyAlias(alias)
				.setRegion(region)
				.setAdded(currentTime)
				.setUpdated(currentTime);
	}

	/**
	 * Saves only when the alias changed. Stored a with new b saves b, and stored a with new a does
	 * nothing. A stored null alias is always saved again, even when the new alias is also null.
	 */
	private void updateAlias(KmsKey kmsKey, String newAlias) {
		if (kmsKey.getKeyAlias() == null || !kmsKey.getKeyAlias().equals(newAlias)) {
			kmsKey.setKeyAlias(newAlias);
			gr.save(kmsKey);
		}
	}

	/**
	 * Removing a key id that has no stored row does nothing.
	 */
	private void removeKmsKey(String keyId) {
		KmsKey existingKey = gr.getSingleByAttribute(KmsKey.class, null, "kmsKey", keyId);
		if (existingKey != null) {
			gr.remove(existingKey);
		}
	}

	private String createAliasName(String alias) {
		return "alias/" + alias;
	}

	/**
	 * Builds a key ARN; region us-east-1, account 123456789012 and key abcd give
	 * arn:aws:kms:us-east-1:123456789012:key/abcd.
	 */
	private String createKmsKey(String accountId, String regionId, String kmsKeyValue) {
		return "arn:aws:kms:" + regionId + ":" + accountId + ":key/" + kmsKeyValue;
	}

	/**
	 * Strips every alias/ occurrence; for example, alias/backup becomes backup.
	 */
	private String getAlias(String originalAlias) {
		return originalAlias.replace("alias/", "");
	}

	/**
	 * True only for an enabled key whose usage is ENCRYPT_DECRYPT and whose spec is
	 * SYMMETRIC_DEFAULT. Each check costs one DescribeKey call.
	 */
	private boolean isMatchedKmsConfig(KmsClient kms, KeyListEntry key) {
		DescribeKeyRequest req = DescribeKeyRequest.builder().keyId(key.keyId()).build();
		DescribeKeyResponse result = kms.describeKey(req);
		KeyMetadata keyMetadata = result.keyMetadata();
		return (keyMetadata.enabled()) && (KeyUsageType.ENCRYPT_DECRYPT.toString().equals(keyMetadata.keyUsageAsString())) && (KeySpec.SYMMETRIC_DEFAULT.toString().equals(keyMetadata.keySpecAsString()));
	}
}
