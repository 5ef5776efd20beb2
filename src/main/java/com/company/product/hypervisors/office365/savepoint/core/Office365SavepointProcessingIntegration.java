/*
 * Adapts Office 365 plugin savepoints to the generic Savepoint model and edits the JSON metadata
 * stored with them. Both public wrap methods funnel into one private converter, which copies
 * plugin fields, decodes the UTF-8 metadata bytes, reads expiry and protection settings from that
 * JSON, and renders the statistics JSON into a localized summary through getStatisticsFromJson.
 * The three edit methods share one pattern: pick the request's original metadata or the
 * savepoint's own, parse it with the shared Gson instance or start blank, change selected fields,
 * and return the re-serialized JSON as UTF-8 bytes. Removal handles only backup-object targets.
 */
package com.company.product.hypervisors.office365.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.api.plugin.plugins.office365.model.Office365SavepointStatistic;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.AbstractSavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegrationException;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class Office365SavepointProcessingIntegration extends AbstractSavepointProcessingIntegration {

    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        return false;
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint psp) {

    }

    /**
     * The backup object and tape cartridge are not used, so both entry points produce the same
     * Savepoint from the plugin savepoint alone.
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject bo, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp);
    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge cartridge, AbstractPluginSavepoint psp) {
        return wrapSavepoint(psp);
    }

    private Savepoint wrapSavepoint(AbstractPluginSavepoint psp) {
        // The original id and the statistics come from the Office365PluginSavepoint subtype, so
        // any other plugin savepoint is rejected with FeatureNotSupportedException.
        if (!(psp instanceof Office365PluginSavepoint)) {
            throw new FeatureNotSupportedException();
        }
        Office365PluginSavepoint office365Psp = (Office365PluginSavepoint) psp;
        // Check and removal states start NEUTRAL, and the disk and NIC lists start empty rather
        // than null. Metadata is decoded from UTF-8 bytes, and a null byte array leaves the
        // metadata null, which skips the parsing below.
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setName(psp.getName())
                .setConsumed(psp.getConsumedSize())
                .setOriginalId(office365Psp.getOriginalId())
                .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setCreated(psp.getCreated())
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setImmutableExpired(psp.getRetainUntilDate())
                .setStatistics(getStatisticsFromJson(office365Psp))
                .setVirtualDisks(new ArrayList<>(5))
                .setVirtualNics(new ArrayList<>(5))
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier());
        // This reads back the metadata string set just above, so it must run after the builder
        // chain. Gson yields null for an empty string, hence the nonNull check on the parsed
        // result.
        if (sp.getMetadata() != null) {
            Office365Metadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), Office365Metadata.class);
            if (Objects.nonNull(metadata)) {
                // An explicit expiry wins: it sets the expiration date and PROTECT_UNTIL. Only
                // when no expiry is stored is a KEEP_FOREVER policy carried over; any other stored
                // policy is not copied here.
                if (metadata.getExpired() != null) {
                    sp.setExpirationDate(metadata.getExpired());
                    sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
                } else if (PluginConstants.SAVEPOINT_PROTECTED_POLICY.KEEP_FOREVER.equals(metadata.getProtectedPolicy())) {
                    sp.setProtectedPolicy(DtoHelperService.convertTo(Savepoint.PROTECTED_POLICY.class, metadata.getProtectedPolicy()));
                }
                // The retention flag, copy date and schedule name are copied as stored, even when
                // they are null.
                sp.setUseJobRetention(metadata.getUseJobRetention());
                sp.setCopyDate(metadata.getCopied());
                sp.setScheduleName(metadata.getJobScheduleName());
            }
        }
        return sp;
    }

    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) {
        return new Office365SavepointMetadata(savepoint);
    }

    @Override
    public Collection<String> removeSavepoints(Identifiable targetObject, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        try {
            // Null or empty candidate lists return an empty result before any work is done.
            if (candidates == null || candidates.size() == 0)
                return Collections.emptyList();

            // remove savepoints of  BACKUP OBJECT
            if (targetObject instanceof BackupObject) {
                // Only BackupObject targets are processed, by delegating to
                // removeBackupObjectSavepoints; any other target falls through to an empty list.
                return removeBackupObjectSavepoints((BackupObject) targetObject, candidates, removeAction);
            }
            return Collections.emptyList();
        } catch (Throwable t) {
            // Any Throwable, errors included, is wrapped, so callers only have to handle this one
            // checked exception type.
            throw new SavepointProcessingIntegrationException(t);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadataString, BackupObject.SOURCE_TYPE sourceType) {
        Office365Metadata md = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Office365Metadata.class);
        // Only the job name and uuid are taken from the metadata; the other response fields are
        // fixed to false and null.
        return new GetMetadataInfoResponse(md.getJobName(),md.getJobUuid(), false, null);
    }

    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        String metadataString;
        // Metadata carried on the request takes priority whenever it is non-empty; otherwise the
        // savepoint's current metadata is edited.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        Office365Metadata office365Metadata;
        // A null string gives a fresh Office365Metadata with no fields set, so the edits below
        // still produce valid JSON.
        if (metadataString == null) {
            office365Metadata = new Office365Metadata();
        } else {
            office365Metadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Office365Metadata.class);
        }

        // The job uuid, name, schedule, copy date, retention flag and encryption info change only
        // when the request supplies them, so null request fields keep their stored values.
        if (request.getJobUuid() != null) {
            office365Metadata.setJobUuid(request.getJobUuid());
        }
        if (request.getJobName() != null) {
            office365Metadata.setJobName(request.getJobName());
        }
        if (request.getJobScheduleName() != null) {
            office365Metadata.setJobScheduleName(request.getJobScheduleName());
        }
        if (request.getCopied() != null) {
            office365Metadata.setCopied(request.getCopied());
        }
        if (request.getUseJobRetention() != null) {
            office365Metadata.setUseJobRetention(request.getUseJobRetention());
        }

        // Unlike the fields around it, expiry and protected policy are always rewritten from the
        // request, so a request with no expiry clears a stored one.
        office365Metadata.setExpired(request.getExpired());
        office365Metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class, request.getProtectedPolicy()));
        if (request.getBackupEncryptionInfo() != null) {
            office365Metadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        // The whole object is re-serialized, so fields the request did not touch are written back
        // as they were parsed.
        String metadata = SerializationUtils.getSharedGsonInstance().toJson(office365Metadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uses the same source selection and parsing as editSavepointInfoMetadata; the job type is not
     * consulted.
     */
    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        Office365Metadata office365Metadata;
        if (metadataString == null) {
            office365Metadata = new Office365Metadata();
        } else {
            office365Metadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Office365Metadata.class);
        }

        // Only an existing expiry is extended. With no stored expiry or no extension amount, the
        // metadata is just re-serialized unchanged. Otherwise the extension is added to the stored
        // value, so an expiry at date D extended by period P becomes D plus P.
        if (office365Metadata.getExpired() != null && request.getExtendedExpiredDate() != null) {
            office365Metadata.setExpired(office365Metadata.getExpired().plus(request.getExtendedExpiredDate()));
        }

        String metadata = SerializationUtils.getSharedGsonInstance().toJson(office365Metadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Changes only the encryption info, and only when the request carries it; otherwise the parsed
     * metadata is written back as it was.
     */
    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString;
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }

        Office365Metadata office365Metadata;
        if (metadataString == null) {
            office365Metadata = new Office365Metadata();
        } else {
            office365Metadata = SerializationUtils.getSharedGsonInstance().fromJson(metadataString, Office365Metadata.class);
        }

        if (request.getBackupEncryptionInfo() != null) {
            office365Metadata.setBackupEncryptionInfo(request.getBackupEncryptionInfo());
        }

        String metadata = SerializationUtils.getSharedGsonInstance().toJson(office365Metadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return null;
    }

    @Override
    public String getSavepointColumnName(String vid) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        // The result stays null when the JSON is null, empty or unparsable, or when it has no
        // recognised names.
        String statistics = null;

        // Any exception in this block, such as malformed JSON or an item with a null name, is
        // swallowed by the catch below, and the method returns null.
        try {
            String statisticsJson = savepoint.getStatistics();

            // The TypeToken keeps the generic element type, so Gson builds
            // Office365SavepointStatistic items instead of untyped maps.
            Type statisticsType = new TypeToken<List<Office365SavepointStatistic>>() {}.getType();
            List<Office365SavepointStatistic> statisticItems = SerializationUtils.getSharedGsonInstance().fromJson(statisticsJson, statisticsType);

            if (statisticItems != null && !statisticItems.isEmpty()) {
                List<String> content = new ArrayList<>();

                for (Office365SavepointStatistic item : statisticItems) {
                    String name = item.getName();

                    // Each recognised name adds one localized entry filled with its value, and
                    // unknown names are skipped; entries keep the list order. Mail and drive
                    // folder counts share the same folders text, so a savepoint with both shows it
                    // twice.
                    if (name.equals(Office365SavepointStatistic.StatisticKey.MAIL_FOLDER_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.folders", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.MAIL_MESSAGE_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.emails", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.MAIL_MESSAGE_ATTACHMENT_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.attachments", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.DRIVE_FOLDER_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.folders", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.DRIVE_FILE_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.files", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.LIST_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.lists", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.LIST_ITEM_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.list.items", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.LIST_ITEM_ATTACHMENT_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.list.attachments", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.DRIVE_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.doc.libs", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.TEAM_CHANNEL_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.channels", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.CHANNEL_TAB_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.channel.tabs", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.CHANNEL_MESSAGE_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.channel.messages", item.getValue()));
                    } else if (name.equals(Office365SavepointStatistic.StatisticKey.ITEM_COUNT.toString())) {
                        content.add(Lang.get("office365.services.savepoint.statistics.items", item.getValue()));
                    }
                }

                // Example: a mail folder count of 3 followed by a message count of 120 gives the
                // folders entry and then the emails entry, joined by a comma and a space. If no
                // names match, the result is null, not an empty string.
                statistics = content.isEmpty() ? null : String.join(", ", content);
            }
        } catch (Exception ignore) {
            // unreadable statistics leave the result empty
        }

        return statistics;
    }

}
