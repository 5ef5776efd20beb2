package com.company.product.services.ict.call;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.ict.model.NotAvailableItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of one ICT run on a source object. run and retry start as NEUTRAL; the map, list and flag
 * set stay null until their first add, so their getters may return null.
 */
public class RunIctOnSourceObjectResponse {
  public enum FLAG {
    SOURCE_VOLATILE_SNAPSHOTS_PRESENT,

    /**
     * lu is no longer available (Backup source / target) so the job should be modified or it would fail at runtime
     */
    SOURCE_ITEM_DOES_NOT_EXIST,

    /**
     * lu is no longer compatible  (Backup source / target) so the job should be modified or it would fail at runtime
     */
    SOURCE_ITEM_INVALID,

    /**
     * VM tried to run, but is not available and exists in parent, information to create event
     */
    SOURCE_VOLATILE_PRESENT

  }

  public enum RUN {
    /**
     * Job can still run as scheduled, but there are warnings to inspect (e.g. backup job excluded one vm already after one run)
     */
    NEUTRAL,

    /**
     * Job should run, ignoring Quiescence or Snapshot failure
     */
    FORCE_INITIAL,

    /**
     * job should not run, since failure will occur
     */
    FAIL,

    /**
     * job must not run (duplicates in Backup Copy)
     */
    SKIP,

    /**
     * Job may run, with a warning; a retry is forced
     */
    WARN
  }

  public enum RETRY {
    NEUTRAL,

    /**
     * should not retry (false)
     */
    PROHIBITED,

    /**
     * should retry (true)
     */
    FORCED
  }

  private RUN run = RUN.NEUTRAL;
  private RETRY retry = RETRY.NEUTRAL;
  private Map<String, NotAvailableItemInfo> notAvailableLus;
  private List<BasicEvent> modificationEvents;

  private Set<FLAG> flags;

  /**
   * Returns this so calls chain; a null argument is stored as is, and shouldRetry then returns
   * false.
   */
  public RunIctOnSourceObjectResponse setRetry(RETRY retry) {
    this.retry = retry;
    return this;
  }

  /**
   * Only FORCED counts; NEUTRAL, PROHIBITED and null all give false.
   */
  public boolean shouldRetry() {
    return RETRY.FORCED.equals(retry);
  }

  public List<BasicEvent> getModificationEvents() {
    return modificationEvents;
  }

  public Map<String, NotAvailableItemInfo> getNotAvailableLus() {
    return notAvailableLus;
  }

  public RUN getRun() {
    return run;
  }

  public RunIctOnSourceObjectResponse setRun(RUN run) {
    this.run = run;
    return this;
  }

  /**
   * A repeated vid replaces the info stored for it earlier.
   */
  public void addToNotAvailableLus(String vid, NotAvailableItemInfo notAvailableItemInfo) {
    if (notAvailableLus == null) {
      notAvailableLus = new HashMap<>(2);
    }
    notAvailableLus.put(vid, notAvailableItemInfo);
  }

  /**
   * Adding the same flag twice keeps a single entry.
   */
  public void addToFlags(FLAG flag) {
    if (flags == null) {
      flags = new HashSet<>(3);
    }
    flags.add(flag);
  }

  public void addToModification(BasicEvent event) {
    if (modificationEvents == null) {
      modificationEvents = new ArrayList<>(3);
    }
    modificationEvents.add(event);
  }

  public Set<FLAG> getFlags() {
    return flags;
  }

  /**
   * Gives false when no flag has ever been added.
   */
  public boolean hasFlag(FLAG flag) {
    return flags != null && flags.contains(flag);
  }

  public RETRY getRetry() {
    return retry;
  }
}
