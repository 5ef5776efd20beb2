/*
 * Holds the services and helpers shared by item recovery operations: looking up a stored session
 * context and its session, checking that a context is active, caching list results per session,
 * converting download options and building archive comments. Subclasses call these with a context
 * type T bound to its session type S, and some helpers that touch shared context state run under
 * the context's LOCK.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * Log and event sink used by the helpers here and by subclasses.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected ItemRecoveryResolverService itemRecoveryResolverService;

    /**
     * Resolves stored entities by class and id; callers here treat a null result as not found.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    public Alerter getAlerter() {
        return alerter;
    }

    /**
     * Records the savepoint id and uuid on the context; a missing savepoint leaves the uuid empty
     * and skips encryption info. Errors while reading the encryption info are logged and leave the
     * context without it.
     */
    protected void setupSavepointInfo(final long spId, final @N Long spEncryptionPasswordId, final AbstractSessionContext sessionContext) {
        final Savepoint sp = gr.get(Savepoint.class, spId);
        sessionContext.setSavepointInfo(spId, sp == null ? "" : sp.getUuid());

        if (sp != null) {
            try {
                final BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService
                        .getSavepointEncryptionInfo(sp, spEncryptionPasswordId);

                sessionContext.setBackupEncryptionInfo(backupEncryptionInfo);
            } catch (final Exception e) {
                alerter.error(e);
            }
        }
    }

    protected T retrieveContext(final String uuid) throws ItemRecoveryServiceException {
        // Contexts are stored by uuid under the "ITEM_RECOVERY_SERVICE" key space; a uuid with no
        // entry leads to the exception below.
        final T sessionContext = (T) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", uuid);

        if (Objects.isNull(sessionContext))
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.state"));
        else
            return sessionContext;
    }

    protected S retrieveSession(final T sessionContext) throws ItemRecoveryServiceException {
        final S session = sessionContext.getSession();

        if (Objects.isNull(session))
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session"));
        else
            return session;
    }

    protected void assertHasResult(final Result result) throws ItemRecoveryServiceException {
        if (result == null) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.operation.no.result"));
        }
    }

    /**
     * Any state other than ACTIVE, including null, fails the check; the forward flow calls it
     * while holding the context's LOCK.
     */
    protected void assertActive(final T sessionContext) throws ItemRecoveryServiceException {
        if (!AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE.equals(sessionContext.getState())) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.session.state.is.not.active"));
        }
    }

    protected void addResultToCache(final T sessionContext, final String cacheKey, final Result result) {
        // A non-null result is rejected when it is not a list result or holds more objects than
        // the limit; otherwise it is stored only if the key is absent, so the first value cached
        // for a key is kept.
        if (result != null &&
                (!(result instanceof FlrSessionListResult) || !willBeCached(((FlrSessionListResult) result).getObjectCount()))) {
            alerter.l7info("services.flr.caching.reject", sessionContext.getUuid(), cacheKey);
        } else if (!sessionContext.getListResultCache().containsKey(cacheKey)) {
            alerter.l7info("services.flr.caching.ok", sessionContext.getUuid(), cacheKey);
            sessionContext.getListResultCache().put(cacheKey, (FlrSessionListResult) result);
        }
    }

    protected void removeResultFromCache(final T sessionContext, final String pathStartWith) {
        // Matches by plain string prefix: a prefix "/a" removes "/a/b" and also "/ab".
        synchronized (sessionContext.getLOCK()) {
            sessionContext.getListResultCache().entrySet().removeIf(entry -> entry.getKey().startsWith(pathStartWith));
        }
    }

    /**
     * The limit is inclusive: a count equal to CACHE_MAX_RESULT_ITEM_COUNT is still cached.
     */
    protected boolean willBeCached(final int totalCount) {
        return totalCount <= FlrConstants.CACHE_MAX_RESULT_ITEM_COUNT;
    }

    public List<? extends OlrDownloadRequest.DownloadOption> convertOptions(final FlrConstants.APP_TYPE type, final Map<String, String> options) {
        final List<? extends OlrDownloadRequest.DownloadOption> downloadOptions;

        // Null or empty options give an immutable empty list without calling the resolver.
        if (options == null || options.size() == 0) {
            downloadOptions = Collections.emptyList();
        } else {
            downloadOptions = itemRecoveryResolverService.convertOptions(type, options);
        }

        return downloadOptions;
    }

    protected String createZipComment(
            final DateTimeZone clientZone,
            final ResourceConstants.TYPE targetType,
            final long targetId,
            final long spId
    ) {
        final String comment;

        // Only backup object targets get a descriptive comment naming the product, the object and
        // the recovery point date; other target types get the localized "common.na" text, and a
        // missing object or savepoint shows that text in its place.
        if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(targetType)) {
            final BackupObject bo = gr.get(BackupObject.class, targetId);
            final Savepoint sp = gr.get(Savepoint.class, spId);
            final String na = Lang.get("common.na");

            final String spName = sp == null ?
                    na :
                    RenderingUtils.prettyDate(sp.getCreated().withZone(clientZone), LocaleUtils.getTimestampFormat3());

            comment = Lang.get(
                    "services.flr.archive.comment",
                    brandingResolver.getFullProductName(false),
                    bo == null ? na : bo.getName(),
                    spName
            );
        } else {
            comment = Lang.get("common.na");
        }

        return comment;
    }

    protected void reportOperationFailure(final ItemRecoveryOperation operation, final T sessionContext, final String text) {
        // The failed state and its reason are set within one lock hold, so other code holding the
        // lock sees both changes together.
        synchronized (sessionContext.getLOCK()) {
            operation.setFailed()
                    .setReason(text);
        }
    }
}
