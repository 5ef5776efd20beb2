/*
 * Entry point for support bundle work: creating, generating and sending, removing one or all,
 * cancelling, dismissing and downloading. Each request-driven method either runs its operation on
 * the calling thread or, when the request is async, queues a task under a system account. In the
 * async case the outcome is reported through request.success() or request.failure(t) instead of
 * being thrown. Creation gets the bundle from manageSupportBundleOperation.create before anything
 * else, and generation is followed by sending whenever that bundle's target is not NONE.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleResponse;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveAllSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.support.core.operations.GenerateSupportBundleOperation;
import com.company.product.services.support.core.operations.ManageSupportBundleOperation;
import com.company.product.services.support.core.operations.SendSupportBundleOperation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.io.File;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupportService {

    @Autowired
    private SupportBundleService supportBundleService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private GenerateSupportBundleOperation generateSupportBundleOperation;

    @Autowired
    private ManageSupportBundleOperation manageSupportBundleOperation;

    @Autowired
    private SendSupportBundleOperation sendSupportBundleOperation;

    /**
     * In async mode the bundle is returned as soon as the task is queued, while generation and
     * sending run later. In sync mode both finish, or throw, before this returns. The task catches
     * Throwable, so every failure goes to request.failure instead of escaping into the executor.
     */
    public SupportBundle create(final CreateSupportBundleRequest request) throws SupportServiceException {
        final SupportBundle supportBundle = manageSupportBundleOperation.create(request);
        if (request.isAsync()) {
            taskExecutorService.queue(
                    Lang.get("services.support.task.create"),
                    BasicAccountInfo.createSystem(),
                    factory -> {
                        try {
                            generateAndSend(request, supportBundle);

                            request.success();
                        } catch (Throwable t) {
                            request.failure(t);
                        }
            });
        } else {
            generateAndSend(request, supportBundle);
        }

        return supportBundle;
    }

    /**
     * Sync calls let the operation's SupportServiceException reach the caller. Async calls return
     * once the task is queued and report the result on the request.
     */
    public void send(final SendSupportBundleRequest request) throws SupportServiceException {
        if (request.isAsync()) {
            enqueue(
                    "services.support.task.send",
                    factory -> {
                        try {
                            sendSupportBundleOperation.run(request);

                            request.success();
                        } catch (Throwable t) {
                            request.failure(t);
                        }
                    });
        } else {
            sendSupportBundleOperation.run(request);
        }
    }

    /**
     * Same sync and async split as send, but the work is done by
     * manageSupportBundleOperation.remove.
     */
    public void remove(final RemoveSupportBundleRequest request) throws SupportServiceException {
        if (request.isAsync()) {
            enqueue(
                    "services.support.task.remove",
                    factory -> {
                        try {
                            manageSupportBundleOperation.remove(request);

                            request.success();
                        } catch (Throwable t) {
                            request.failure(t);
                        }
                    });
        } else {
            manageSupportBundleOperation.remove(request);
        }
    }

    public void cancel(SupportBundle sb) throws SupportServiceException {
        manageSupportBundleOperation.cancel(sb);
    }

    public void dismiss(SupportBundle sb) throws SupportServiceException {
        manageSupportBundleOperation.dismiss(sb);
    }

    /**
     * The outer catch turns any failure into SupportServiceException. In sync mode that covers the
     * removal itself; in async mode it only covers queueing, because the task reports its own
     * failures on the request.
     */
    public void removeAll(final RemoveAllSupportBundleRequest request) throws SupportServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "services.support.task.remove.all",
                        factory -> {
                            try {
                                doRemoveAllSupportBundle(request);

                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        });
            } else {
                doRemoveAllSupportBundle(request);
            }
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    /**
     * Readiness and filename are read from the object returned by genericResolver.reattach, not
     * from the request's bundle. Any failure, including the two checks below, leaves this method
     * wrapped in a new SupportServiceException by the catch.
     */
    public DownloadSupportBundleResponse download(final DownloadSupportBundleRequest request) throws SupportServiceException {
        try {
            SupportBundle sb = genericResolver.reattach(request.getSupportBundle());

            if (!sb.isFileReadyForDownload()) {
                throw new SupportServiceException(Lang.get("services.support.bundle.not.ready", sb.getName()));
            }

            // The file is looked up by the bundle's filename inside the support-data storage
            // folder; for example, a filename of bundle.zip resolves to bundle.zip in that folder.
            File target = new File(storageFolderService.getFolder("support-data"), sb.getFilename());

            // Checked on disk as well, so a bundle flagged ready still fails here if its file is
            // missing or unreadable.
            if (!target.exists() || !target.canRead()) {
                throw new SupportBundleServiceException(Lang.get("services.support.bundle.not.exists", sb.getFilename()));
            }

            return new DownloadSupportBundleResponse(target);
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    /**
     * Removes every bundle for the request's target, one at a time. Each removal gets its own
     * RemoveSupportBundleRequest carrying the outer request's silent flag, error target, initiator
     * and skip-on-lock-fail setting. A thrown failure ends the loop, so later bundles are left in
     * place, and it is rethrown as SupportServiceException.
     */
    private void doRemoveAllSupportBundle(final RemoveAllSupportBundleRequest request) throws SupportServiceException {
        try {
            Collection<SupportBundle> bundles = supportBundleService.getAll(request.getTarget());
            for (SupportBundle sb : bundles) {
                RemoveSupportBundleRequest removeRequest = (RemoveSupportBundleRequest) new RemoveSupportBundleRequest(sb)
                        .setSilent(request.isSilent())
                        .setPreferredErrorTarget(request.getPreferredErrorTarget())
                        .setInitiator(request.getInitiator())
                        .setSkipOnLockFail(request.isSkipOnLockFail());

                manageSupportBundleOperation.remove(removeRequest);
            }
        } catch (Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    /**
     * Copies the create request's dates, timezone, UI flag, attachment and base-request flags into
     * a generation request for the given bundle, then runs generation. Description, emails and the
     * collection targets are not copied here.
     */
    public void generateAndSend(@N CreateSupportBundleRequest request, SupportBundle supportBundle) throws SupportServiceException {
        GenerateSupportBundleRequest generateRequest = (GenerateSupportBundleRequest) new GenerateSupportBundleRequest()
                .setSupportBundle(supportBundle)
                .setFromUI(request.isFromUI())
                .setStartDate(request.getStartDate())
                .setEndDate(request.getEndDate())
                .setTimezoneId(request.getTimezoneId())
                .setAttachment(request == null ? null : request.getAttachment())
                .setAttachmentName(request == null ? null : request.getAttachmentName())
                .setSilent(request == null || request.isSilent())
                .setInitiator(request == null ? AbstractRequest.INITIATOR.SYSTEM : request.getInitiator())
                .setPreferredErrorTarget(request == null ? AbstractRequest.ERROR_TARGET.ALARM : request.getPreferredErrorTarget())
                .setSkipOnLockFail(request == null || request.isSkipOnLockFail());

        generateSupportBundleOperation.run(generateRequest);

        // Sending follows generation only when the bundle's own target is not NONE; with NONE the
        // bundle is only generated.
        if (!SupportBundle.TARGET.NONE.equals(supportBundle.getTarget())) {
            // This send request ignores the caller's flags. It always runs as SYSTEM, reports
            // errors to ALARM and skips on lock failure.
            SendSupportBundleRequest sendRequest = new SendSupportBundleRequest(supportBundle, false);
            sendRequest
                    .setSkipOnLockFail(true)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);

            sendSupportBundleOperation.run(sendRequest);
        }
    }

    /**
     * Queues the closure under a system account, naming the task with the text looked up from the
     * given message key.
     */
    private void enqueue(final String taskNameKey, final TaskClosure closure) {
        taskExecutorService.queue(
                Lang.get(taskNameKey),
                BasicAccountInfo.createSystem(),
                closure
        );
    }
}
