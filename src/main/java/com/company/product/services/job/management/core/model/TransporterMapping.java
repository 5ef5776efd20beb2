/*
 * Persists one transporter choice per item: a kind, the item's VID, an optional transporter host,
 * and an optional replacement mode and replacement host. Both hosts are eager many-to-one
 * references with no cascade, so they load with the mapping but are neither saved nor deleted with
 * it, and several mappings may point at the same host. The accessors are hand-written, and there
 * is no id setter, so the id comes only from the database.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A custom transporter choice of a job: the transporter that serves one source (or target) item,
 * and what replaces it when it is unavailable. Owned by the job options, which write the foreign
 * key. Setters return this for chaining.
 */
@Entity
@Table(name = "JobLuToTransporterMapping")
@Access(AccessType.FIELD)
public class TransporterMapping {

    /**
     * Stored by ordinal: add new constants only at the end.
     */
    public enum KIND {
        /**
         * SOURCE is stored as 0 and TARGET as 1.
         */
        SOURCE,
        TARGET
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Kind", nullable = false)
    private KIND kind;

    /**
     * Named sourceVid for both kinds; the column is not null, so it must be set before saving.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Null when no host is chosen; hasTransporter tests exactly this.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TransporterHostId", nullable = true)
    private TransporterHost transporterHost;

    @Basic
    @Column(name = "ReplacementTransporterMode", nullable = true)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;

    /**
     * Loaded eagerly like transporterHost; the mapping does not check it against
     * replacementTransporterMode.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ReplacementTransporterHostId", nullable = true)
    private TransporterHost replacementTransporterHost;

    /**
     * Null until the row is inserted.
     */
    public Long getId() {
        return id;
    }

    public KIND getKind() {
        return kind;
    }

    public TransporterMapping setKind(KIND kind) {
        this.kind = kind;
        return this;
    }

    /**
     * Compares with ==, so a null kind gives false here and in isTargetKind, with no exception.
     */
    public boolean isSourceKind() {
        return KIND.SOURCE == kind;
    }

    public boolean isTargetKind() {
        return KIND.TARGET == kind;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public TransporterMapping setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public TransporterMapping setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    /**
     * False when the mapping names no transporter, e.g. after its transporter was removed.
     */
    public boolean hasTransporter() {
        return transporterHost != null;
    }

    public CommonConstants.REPLACEMENT_TRANSPORTER_MODE getReplacementTransporterMode() {
        return replacementTransporterMode;
    }

    public TransporterMapping setReplacementTransporterMode(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode) {
        this.replacementTransporterMode = replacementTransporterMode;
        return this;
    }

    public TransporterHost getReplacementTransporterHost() {
        return replacementTransporterHost;
    }

    public TransporterMapping setReplacementTransporterHost(TransporterHost replacementTransporterHost) {
        this.replacementTransporterHost = replacementTransporterHost;
        return this;
    }

    @Override
    public String toString() {
        // Prints each host by id only, or null for a missing host, so the output never includes a
        // host's own toString.
        return "TransporterMapping{id=" + id + ", kind=" + kind + ", sourceVid=" + sourceVid + ", transporterHost="
            + (transporterHost == null ? null : transporterHost.getId()) + ", replacementTransporterMode=" + replacementTransporterMode
            + ", replacementTransporterHost=" + (replacementTransporterHost == null ? null : replacementTransporterHost.getId()) + '}';
    }
}
