/*
 * Discovers, refreshes and drives Oracle databases through RMAN scripts, and keeps the stored
 * OracleRmanDatabase and its savepoints in step with what those scripts report. Each operation
 * builds a request object and hands it to OracleRmanExecuteScriptService.executeCommand. It then
 * either parses the output with OracleRmanUtils or returns the response. discover is the main
 * path: it checks availability, collects and validates database info, writes the database fields,
 * then calls discoverSavepoints, which reads the timezone just saved. Persistent changes run
 * inside write blocks on the GenericResolver, and script-layer exceptions are rewrapped as
 * OracleRmanDiscoveryServiceException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.hypervisors.oraclerman.discovery.core.call.DiscoverOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseAboveSupportedVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseArchivelogNotSupportedException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseBelowSupportedVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseNotSupportedException;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RefreshOracleRmanDatabaseOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.rman.OracleRmanExecuteScriptService;
import com.company.product.hypervisors.oraclerman.rman.OracleRmanExecuteScriptServiceException;
import com.company.product.hypervisors.oraclerman.rman.call.ApplyDatabaseRetentionPolicyRequest;
import com.company.product.hypervisors.oraclerman.rman.call.BackupDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.CheckDatabaseAvailabilityRequest;
import com.company.product.hypervisors.oraclerman.rman.call.DiscoverDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.DiscoverSavepointRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.call.GetDatabaseControlFileBackupRequest;
import com.company.product.hypervisors.oraclerman.rman.call.GetDatabaseControlFileInfoRequest;
import com.company.product.hypervisors.oraclerman.rman.call.GetDatabaseIncarnationRequest;
import com.company.product.hypervisors.oraclerman.rman.call.OpenDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.RecoverDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ResetDatabaseIncarnationRequest;
import com.company.product.hypervisors.oraclerman.rman.call.RestoreDatabaseControlFileRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ShutdownDatabaseRequest;
import com.company.product.hypervisors.oraclerman.rman.call.ValidateDatabaseBackupRequest;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanControlFileInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseInfo;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service whose fields are all injected collaborators, so it keeps no per-call state;
 * each method receives the database entity and reattaches it where it needs stored data.
 */
@Service
public class OracleRmanDatabaseService {

	@Autowired
	private GenericResolver gr;
	
	/**
	 * The discovery alerter bean, chosen by qualifier; its l7info and l7error calls take
	 * message-bundle keys, and in most calls the database name is the first argument.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	protected Alerter alerter;
	
	@Autowired
	private OracleRmanDiscoveryItemService oracleRmanDiscoveryItemService;
	
	/**
	 * Used only by refresh, which builds its request and wraps any failure.
	 */
	@Autowired
    private RefreshOracleRmanDatabaseOperation refreshOracleRmanDatabaseOperation;
	
	/**
	 * Runs every RMAN request built in this class; each method catches its checked exception and
	 * rethrows it as OracleRmanDiscoveryServiceException.
	 */
	@Autowired
    private OracleRmanExecuteScriptService oracleRmanExecuteScriptService;
	
	/**
	 * Looks up the single database linked to the given discovery item through the discoveryItem
	 * attribute, with no ordering restriction because one row is asked for.
	 */
	@Transactional(readOnly = true)
	public OracleRmanDatabase getByDi(OracleRmanDiscoveryItem di) {
		return
			gr.getSingleByAttribute(
			    OracleRmanDatabase.class, 
			    null, 
			    "discoveryItem", di
		    );
	}
	
	/**
	 * Returns all databases of the group, sorted by name in ascending order without regard to
	 * case, per Restriction.NAME_ASC_CI.
	 */
	@Transactional(readOnly = true)
	public List<OracleRmanDatabase> getByDatabaseGroup(OracleRmanDatabaseGroup oracleRmanDatabaseGroup) {
		return
			gr.getMultipleByAttribute(
			    OracleRmanDatabase.class, 
			    Restriction.NAME_ASC_CI,
			    "oracleRmanDatabaseGroup", oracleRmanDatabaseGroup
		    );
	}
	
	/**
	 * Runs a full discovery of one database; isNew enables the above-maximum version check, so
	 * only a new database is rejected for a version that is too new. Any Throwable, including the
	 * service's own exceptions thrown inside the try, is wrapped once more, so callers see a
	 * single exception type.
	 */
	public OracleRmanDatabase discover(DiscoverOracleRmanDatabaseRequest request, boolean isNew) throws OracleRmanDiscoveryServiceException {
	    try {
    	    // The request's database and its discovery item are reattached first; the writes below
    	    // and the final return work on these instances.
    	    OracleRmanDatabase database = gr.reattach(request.getOracleRmanDatabase());
            OracleRmanDiscoveryItem di = gr.reattach(database.getDiscoveryItem());
                        
            OracleRmanDatabaseInfo databaseInfo = collectDatabaseInfo(database);
                        
            // A database that is not open still has its reported state saved before discovery
            // fails, so the stored state matches the last availability check.
            if (!databaseInfo.isDatabaseOpened()) {
                gr.write(() -> {
                    database.setState(databaseInfo.getState());
                    gr.save(database);
                });
                
                throw new OracleRmanDiscoveryServiceException(
                    Lang.get(
                        "oracle.rman.services.discovery.database.failed",
                        database.getName()
                    )
                );
            }
            
            // Logged only after the open check passes; the collected info is written into the log
            // through its toString.
            alerter.l7info(
                "oracle.rman.services.discovery.database.success",
                database.getName(),
                databaseInfo.toString()
            );
            
            // Validation runs before any field is written, so a database rejected for log mode or
            // version keeps its earlier stored name, size, version and timezone.
            checkDatabaseInfo(di, databaseInfo, isNew);
            
            // Each successful discovery forces the state to OPENED and resets the condition to
            // NORMAL, whatever they were before.
            gr.write(() -> {
                database
                .setDatabaseName(databaseInfo.getName())
                .setState(OracleRmanDatabase.STATE.OPENED)
                .setSize(databaseInfo.getSize())
                .setVersion(databaseInfo.getVersion())
                .setTimezone(databaseInfo.getTimezone())
                .setCondition(Hierarchical.CONDITION.NORMAL);
                
                gr.save(database);
            });
            
            // Must follow the write above, because savepoint parsing passes
            // database.getTimezone(), which that write has just updated.
            discoverSavepoints(database);
            
            // The item's state is written only when it is not already OK, which avoids a redundant
            // update on repeated discoveries.
            if(di.getStateInfo().getState() != Stateful.STATE.OK) {
                oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            }            
	        // Returns the database reattached after the savepoint write, so the caller gets it
	        // after all the changes above.
	        return gr.reattach(database);	        
	    } catch (Throwable t) {
	        throw new  OracleRmanDiscoveryServiceException(t);
	    }
	}
	
	/**
	 * Delegates the whole refresh to RefreshOracleRmanDatabaseOperation, then returns the database
	 * reattached after the run; any Throwable from the operation is wrapped.
	 */
	public OracleRmanDatabase refresh(final OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
        RefreshOracleRmanDatabaseRequest request = new RefreshOracleRmanDatabaseRequest(database);
        request.setOracleRmanDatabase(database);
        
        try {
            refreshOracleRmanDatabaseOperation.run(request);
            
            return gr.reattach(
                database
            );
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
	}
	
	/**
	 * Gathers database info in up to two RMAN calls: an availability check, then the discover
	 * command, which runs only when the reported state is OPENED. The result always carries a
	 * state: the parsed one for a database that is not open, UNKNOWN when the discover command
	 * fails, and OPENED together with the parsed details otherwise. It throws only when the
	 * availability command fails or the script service throws.
	 */
	private OracleRmanDatabaseInfo collectDatabaseInfo(OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
        try {
            alerter.l7info(
                "oracle.rman.services.discovery.database.start",
                database.getName()
            );
            
            // check database state first
            CheckDatabaseAvailabilityRequest availabilityRequest = new CheckDatabaseAvailabilityRequest(
                database
            );
            
            ExecuteCommandResponse availabilityResponse = oracleRmanExecuteScriptService.executeCommand(
                availabilityRequest
            );
            
            // A failed availability command is a hard failure, unlike a failed discover command
            // below, which yields an UNKNOWN state instead.
            if (availabilityResponse.isFailed()) {
                throw new OracleRmanDiscoveryServiceException(
                    Lang.get(
                        "oracle.rman.services.discovery.database.failed",
                        database.getName()
                    )
                );
            }
            
            OracleRmanDatabase.STATE state = OracleRmanUtils.extractDatabaseState(
                availabilityResponse.getOutput()
            );
            
            // For any state other than OPENED, the info holds only that state; no size, version or
            // log mode is filled in.
            if (!OracleRmanDatabase.STATE.OPENED.equals(state)) {
                return new OracleRmanDatabaseInfo().setState(state);
            }
            
            // run discover command
            DiscoverDatabaseRequest request = new DiscoverDatabaseRequest(
                database
            );
                        
            ExecuteCommandResponse response = oracleRmanExecuteScriptService.executeCommand(
                request
            );
            
            if (response.isFailed()) {
                return new OracleRmanDatabaseInfo().setState(OracleRmanDatabase.STATE.UNKNOWN);
            }
            
            // OPENED is set after parsing, so the result's state agrees with the availability
            // check whatever the parsed output contains.
            OracleRmanDatabaseInfo oracleRmanDatabaseInfo = OracleRmanUtils.extractDatabaseInfo(response.getOutput());
            oracleRmanDatabaseInfo.setState(OracleRmanDatabase.STATE.OPENED);
            return oracleRmanDatabaseInfo;
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
	}
	
	/**
	 * Checks run in a fixed order. NOARCHIVELOG mode and a missing version are rejected for every
	 * item, confirmed or not, while the version range checks apply only to unconfirmed items. A
	 * version below the minimum is always rejected for an unconfirmed item, whereas one above the
	 * maximum is rejected only when isNew is true.
	 */
	private void checkDatabaseInfo(OracleRmanDiscoveryItem di, OracleRmanDatabaseInfo databaseInfo, boolean isNew) throws Exception {
        if (OracleRmanUtils.isNoArchiveLogMode(databaseInfo.getLogMode())) {
            throw new DatabaseArchivelogNotSupportedException();
        }
        
        // StringUtils.isEmpty treats both null and "" as empty, so either one counts as
        // unsupported; this check runs before the range checks, which need a version string.
        if(StringUtils.isEmpty(databaseInfo.getVersion())) {
            throw new DatabaseNotSupportedException();
        }
        
        // A confirmed item skips both range checks, and its confirm-to-proceed flag is reset to
        // false when it is set.
        if(di.getConfirmed()) {
            
            if (di.getConfirmToProceed()) {
                oracleRmanDiscoveryItemService.setConfirmToProceed(di, false, null);
            }
            
            return;
        }

        if (OracleRmanUtils.isDatabaseBelowMinimumSupportedVersion(databaseInfo.getVersion())) {
            throw new DatabaseBelowSupportedVersionException();
        }

        if (isNew && OracleRmanUtils.isAboveMaximumSupportedDatabaseVersion(databaseInfo.getVersion())) {
            throw new DatabaseAboveSupportedVersionException();
        }
    }
	
	/**
	 * Syncs the stored savepoints with the backups RMAN lists, matching entries by key. Matched
	 * entries are updated in place, unmatched listed ones are added, and stored ones absent from
	 * the listing are removed. The script runs outside the write block; only parsing and entity
	 * changes happen inside it. Every exception, including the failed-command one thrown here,
	 * ends up wrapped in OracleRmanDiscoveryServiceException.
	 */
	public void discoverSavepoints(final OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
		try {
			alerter.l7info(
				"oracle.rman.services.discovery.database.savepoint.start",
				database.getName()
			);
			
			DiscoverSavepointRequest request = new DiscoverSavepointRequest(database);
			
			ExecuteCommandResponse response = oracleRmanExecuteScriptService.executeCommand(
				request
			);
			
			// A failed listing throws before the write block starts, so the stored savepoints stay
			// unchanged.
			if (response.isFailed()) {
				throw new OracleRmanDiscoveryServiceException(
					Lang.get(
						"oracle.rman.services.discovery.database.savepoint.failed",
						database.getName()
					)
				);
			}
			
			gr.write(() -> {
				OracleRmanDatabase localDatabase = gr.reattach(
					database
				);
				
				List<OracleRmanDatabaseSavepoint> existingSavepoints = localDatabase.getSavepoints();
				// Keyed by savepoint key; if two stored savepoints share a key, the later one in
				// the list wins the map entry, and the earlier one is pruned below as unmatched.
				Map<String, OracleRmanDatabaseSavepoint> existingSavepointMap = new HashMap<>();
				
				for (OracleRmanDatabaseSavepoint savepoint : existingSavepoints) {
					existingSavepointMap.put(savepoint.getKey(), savepoint);
				}
				
				List<OracleRmanBackupInfo> savepointsInfo;
				
			    // A parse failure is logged and fails the discovery, so the stored savepoints
			    // are kept as they are.
			    try {
                    savepointsInfo = OracleRmanUtils.extractSavepointList(
                            response.getOutput(),
                            database.getTimezone()
                        );
                } catch (Exception ex) {
                    alerter.l7error("oracle.rman.services.discovery.database.savepoint.info.failed", new Object[] {});
                    alerter.error(ex);
                    throw ex;
                }
                
                // Holds the ids of stored savepoints that the listing matched; newly created
                // savepoints are never added to it.
                List<Long> updatedList = new ArrayList<Long>();
				
				// Example: stored keys A (id 1) and B (id 2) with a listing of A and C. A is
				// updated and id 1 is recorded, C is created and appended, and the pruning below
				// drops B because its id is not recorded. C survives because its id is still null,
				// so the success log reports 2.
				for (OracleRmanBackupInfo savepointInfo : savepointsInfo) {
					OracleRmanDatabaseSavepoint savepoint = existingSavepointMap.get(savepointInfo.getKey());
					
					if (savepoint != null) {
					    updatedList.add(savepoint.getId());
					} else {
						savepoint = new OracleRmanDatabaseSavepoint();
						savepoint.setDatabase(database);
						existingSavepoints.add(savepoint);
					}
					
					// Every field is overwritten from the listing, for matched and new savepoints
					// alike; added is set to the SCN time, not to the time of discovery.
					savepoint
						.setKey(savepointInfo.getKey())
						.setBackupType(savepointInfo.getBackupType())
						.setStatus(savepointInfo.getStatus())
						.setDeviceType(savepointInfo.getDeviceType())
						.setName(savepointInfo.getName())
						.setLevel(savepointInfo.getLevel())
						.setCompressed(savepointInfo.getCompressed())
						.setScn(savepointInfo.getScn())
						.setScnTime(savepointInfo.getScnTime())
						.setAdded(savepointInfo.getScnTime())
						.setSize(savepointInfo.getSize());
				}
				
				// remove savepoint that already deleted in the database
				existingSavepoints.removeIf(object -> object.getId() != null && !updatedList.contains(object.getId()));
				// Saved after pruning, inside the same write block as the list changes.
				gr.save(localDatabase);
				
				// The count is taken after pruning, so it includes the savepoints added in this
				// run.
				alerter.l7info(
					"oracle.rman.services.discovery.database.savepoint.success",
					database.getName(), 
					existingSavepoints.size()
				);
			});
		} catch (Exception e) {
			throw new OracleRmanDiscoveryServiceException(e);
		}
	}
	
	/**
	 * Scans the stored savepoints from the end of the list and returns the SCN time of the first
	 * full one it finds, which is the last full savepoint in list order; it returns null when the
	 * list is null or empty, or holds no full savepoint. Example: [full T1, incremental T2, full
	 * T3, incremental T4] gives T3.
	 */
	@Transactional(readOnly = true)
	public DateTime getLastFullBackupDate(final OracleRmanDatabase database) {
		OracleRmanDatabase localDatabase = gr.reattach(
		    database
		);
        
        if (CollectionUtils.isNullOrEmpty(localDatabase.getSavepoints())) {
            return null;
        }
        
        int totalSavepoint = localDatabase.getSavepoints().size();
        
        for (int i = totalSavepoint - 1; i >= 0; i--) {
            OracleRmanDatabaseSavepoint savepoint = localDatabase.getSavepoints().get(i);
            
            if (savepoint.isFullSavepoint()) {
                return savepoint.getScnTime();
            }
        }
        
        return null;
	}
	
	/**
	 * The command's response is not examined, so failure shows up only as a script-service
	 * exception; the stop listener travels inside the request.
	 */
	public void shutdownDatabase(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
	    try {
	        alerter.l7info(
	            "oracle.rman.services.discovery.database.shutdown.start",
	            database.getName()
            );
	        
	        ShutdownDatabaseRequest request = new ShutdownDatabaseRequest(
	            database,
	            stopListener
            );

	        oracleRmanExecuteScriptService.executeCommand(
                request
            );
	    } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
	    }
	}
	
	/**
	 * Handles errors the same way as shutdownDatabase: the response is ignored and only a
	 * script-service exception is surfaced.
	 */
	public void openDatabase(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
	    try {
	        alerter.l7info(
	            "oracle.rman.services.discovery.database.open.start",
	            database.getName()
            );

	        OpenDatabaseRequest request = new OpenDatabaseRequest(
	            database,
	            stopListener
            );

	        oracleRmanExecuteScriptService.executeCommand(
                request
            );
	    } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
	}
	
	public List<OracleRmanDatabaseIncarnation> getDatabaseIncarnations(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
	    try {
	        GetDatabaseIncarnationRequest request = new GetDatabaseIncarnationRequest(
	            database, 
	            stopListener
            );
	        
	        ExecuteCommandResponse response = oracleRmanExecuteScriptService.executeCommand(
                request
            );
	        
	        // Returns the incarnations parsed from the command output, passing the stored timezone
	        // to the parser.
	        return OracleRmanUtils.extractIncarnation(response.getOutput(), database.getTimezone());
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
	    
	}
	
	public List<OracleRmanBackupInfo> getControlFileDatabaseBackups(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            alerter.l7info("oracle.rman.services.discovery.database.list.control.file.backup.start", database.getName());

            GetDatabaseControlFileBackupRequest request = new GetDatabaseControlFileBackupRequest(database, stopListener);

            ExecuteCommandResponse response = oracleRmanExecuteScriptService.executeCommand(request);

            // A failed command yields an empty list rather than an exception.
            if (response.isSuccess()) {
                return OracleRmanUtils.extractBackupControlFile(
                        response.getOutput(),
                        database.getTimezone()
                    );
            } else {
                return Collections.emptyList();
            }

        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }
	
	public Long getLatestControlFileScn(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            // Starts at 0, which is also the result when the command fails or lists no entries;
            // otherwise the highest SCN wins. Example: listed SCNs 100, 250 and 180 give 250.
            Long latestControlFileScn = 0L;

            alerter.l7info("oracle.rman.services.discovery.database.list.control.file.info.start", database.getName());

            GetDatabaseControlFileInfoRequest request = new GetDatabaseControlFileInfoRequest(database, stopListener);

            ExecuteCommandResponse response = oracleRmanExecuteScriptService.executeCommand(request);

            if (response.isSuccess()) {
                List<OracleRmanControlFileInfo> listControlFileInfo = OracleRmanUtils.extractControlFileInfo(response.getOutput());
                
                for (OracleRmanControlFileInfo controlFileInfo : listControlFileInfo) {
                    if (controlFileInfo.getControlFileScn() > latestControlFileScn) {
                        latestControlFileScn = controlFileInfo.getControlFileScn();
                    }
                }
            }

            return latestControlFileScn;
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }
	
	/**
	 * Backup the target database
	 * 
	 * @param database
	 * @param isBackupArchiveLog
	 * @param isTruncateArchiveLog
	 * @param backupTag
	 * @param isFullBackup
	 * @param stopListener
	 * @throws OracleRmanDiscoveryServiceException
	 */
	public ExecuteCommandResponse backupDatabase(OracleRmanDatabase database, boolean isBackupArchiveLog, boolean isTruncateArchiveLog, String backupTag, boolean isFullBackup, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            alerter.l7info("oracle.rman.services.discovery.database.backup.start", database.getName());

            BackupDatabaseRequest backupDatabaseRequest = new BackupDatabaseRequest(database, isBackupArchiveLog, isTruncateArchiveLog, backupTag, isFullBackup, stopListener);

            ExecuteCommandResponse response = oracleRmanExecuteScriptService.executeCommand(backupDatabaseRequest);
            
            // The raw response and the backup tag are passed to analyzeBackupResponse, and its
            // result, not the raw response, is what the caller receives.
            return OracleRmanUtils.analyzeBackupResponse(response, backupTag);
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
	}
	
	/**
     * Apply retention policy to remove obsolete backup set
     * 
     * @param database
     * @param stopListener
     * @throws OracleRmanDiscoveryServiceException
     */
    public ExecuteCommandResponse applyDatabaseRetentionPolicy(OracleRmanDatabase database, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            alerter.l7info("oracle.rman.services.discovery.database.apply.retention.policy.start", database.getName());

            ApplyDatabaseRetentionPolicyRequest request = new ApplyDatabaseRetentionPolicyRequest(database, stopListener);

            // The response is returned as is; the caller decides what a failed retention run
            // means.
            return oracleRmanExecuteScriptService.executeCommand(request);
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }
    
    /**
     * Recover database
     * 
     * @param database
     * @param recoverScn
     * @param currentIncarnationKey
     * @param resetIncarnationKey
     * @param stopListener
     * @throws OracleRmanDiscoveryServiceException
     */
    public ExecuteCommandResponse recoverDatabase(OracleRmanDatabase database, Long recoverScn, Long currentIncarnationKey, Long resetIncarnationKey, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            alerter.l7info("oracle.rman.services.discovery.database.recover.start", database.getName());

            // The SCN and both incarnation keys go into the request unchanged, with no checks
            // here.
            RecoverDatabaseRequest request = new RecoverDatabaseRequest(database, recoverScn, currentIncarnationKey, resetIncarnationKey, stopListener);

            return oracleRmanExecuteScriptService.executeCommand(request);
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }
    
    /**
     * Reset database to specific incarnation 
     * 
     * @param database
     * @param incarnation
     * @param stopListener
     * @throws OracleRmanDiscoveryServiceException
     */
    public void resetIncarnationDatabase(OracleRmanDatabase database, Long incarnation, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            alerter.l7info(
                "oracle.rman.services.discovery.database.reset.incarnation.start",
                database.getName(), incarnation
            );

            ResetDatabaseIncarnationRequest request = new ResetDatabaseIncarnationRequest(database, incarnation, stopListener);

            // The response is discarded, so as in shutdownDatabase only a script-service exception
            // signals failure.
            oracleRmanExecuteScriptService.executeCommand(request);
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }
    
    /**
     * Validate the database backup for a restore up to the given SCN
     * 
     * @param database
     * @param recoverScn
     * @param currentIncarnation
     * @param resetIncarnation
     * @param stopListener
     * @throws OracleRmanDiscoveryServiceException
     */
    public ExecuteCommandResponse validateRestoreDatabase(OracleRmanDatabase database, Long recoverScn, Long currentIncarnation, Long resetIncarnation, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            alerter.l7info("oracle.rman.services.discovery.database.validate.start", database.getName());
            
            ValidateDatabaseBackupRequest validateDatabaseBackupRequest = new ValidateDatabaseBackupRequest(database, recoverScn, currentIncarnation, resetIncarnation, stopListener);
            
            // The response is returned without any check of success or failure.
            ExecuteCommandResponse response = oracleRmanExecuteScriptService.executeCommand(validateDatabaseBackupRequest);
            
            return response;
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }
    
    /**
     * Restore the database controlfile with given backup piece 
     * 
     * @param database
     * @param backupPiece
     * @param stopListener
     * @throws OracleRmanDiscoveryServiceException
     */
    public ExecuteCommandResponse restoreDatabaseControlFile(OracleRmanDatabase database, String backupPiece, StopListener stopListener) throws OracleRmanDiscoveryServiceException {
        try {
            // Unlike the other log calls, this one passes the backup piece before the database
            // name, under a key without the discovery segment.
            alerter.l7info("oracle.rman.services.database.restore.control.file.start", backupPiece, database.getName());
            
            RestoreDatabaseControlFileRequest request = new RestoreDatabaseControlFileRequest(database, backupPiece, stopListener);
            
            return oracleRmanExecuteScriptService.executeCommand(request);
        } catch (OracleRmanExecuteScriptServiceException e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }
}
