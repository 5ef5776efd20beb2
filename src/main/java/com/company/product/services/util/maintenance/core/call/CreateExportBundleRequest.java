/*
 * Mutable request holder passed to MaintenanceService.createExportBundle. Each setter stores one
 * value and returns the same instance, so calls can be chained, as AbstractOperation does when it
 * builds its request. Nothing here validates or defaults a field: reference fields stay null and
 * booleans stay false until a setter runs.
 */
package com.company.product.services.util.maintenance.core.call;

import com.company.product.services.core.progress.ProgressListener;

public class CreateExportBundleRequest {

    /**
     * Where the finished bundle should go; the shown caller in AbstractOperation sets FILE.
     */
    public static enum TARGET {
        NONE,
        EMAIL,
        FILE,
        ;
    }

    private TARGET target;
    private String toEmail;
    /**
     * Boxed so it can be left unset; runExportSystemAndGetExportBundleFile passes null explicitly.
     */
    private Integer clientTimeOffsetToUtc;
    private boolean async;
    private boolean online;
    private ProgressListener progressListener;
    /**
     * Boxed id, null until set; nothing here checks that it refers to an existing password.
     */
    private Long protectionPasswordId;

    public TARGET getTarget() {
        return target;
    }

    public CreateExportBundleRequest setTarget(TARGET target) {
        this.target = target;
        return this;
    }

    public String getToEmail() {
        return toEmail;
    }

    public CreateExportBundleRequest setToEmail(String toEmail) {
        this.toEmail = toEmail;
        return this;
    }

    public Integer getClientTimeOffsetToUtc() {
        return clientTimeOffsetToUtc;
    }

    public CreateExportBundleRequest setClientTimeOffsetToUtc(Integer clientTimeOffsetToUtc) {
        this.clientTimeOffsetToUtc = clientTimeOffsetToUtc;
        return this;
    }

    public boolean isAsync() {
        return async;
    }

    public CreateExportBundleRequest setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public boolean isOnline() {
        return online;
    }

    public CreateExportBundleRequest setOnline(boolean online) {
        this.online = online;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public CreateExportBundleRequest setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public Long getProtectionPasswordId() {
        return protectionPasswordId;
    }

    public CreateExportBundleRequest setProtectionPasswordId(Long protectionPasswordId) {
        this.protectionPasswordId = protectionPasswordId;
        return this;
    }

}
