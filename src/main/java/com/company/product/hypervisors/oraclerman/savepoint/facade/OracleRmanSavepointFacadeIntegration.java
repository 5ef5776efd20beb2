/*
 * Serves savepoint listings for one Oracle RMAN database, found by its vid, and turns each
 * savepoint entity into a DTO. Every DTO carries the database's accessibility and an age relative
 * to a single "now" read once per call. getSavepoints walks the database's own savepoint
 * collection up to a limit. listSavepoints instead queries through the resolver with the caller's
 * DataFilter, first narrowing it to this database and optionally moving the page start to the page
 * that holds the latest available savepoint or a chosen one. create is not supported and throws.
 */
package com.company.product.hypervisors.oraclerman.savepoint.facade;

import com.company.product.api.services.job.management.dto.GetSavepointListRequest;
import com.company.product.api.services.job.management.dto.GetSavepointListResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.hypervisors.oraclerman.discovery.core.dao.OracleRmanSavepointDao;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepointFilter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegrationException;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OracleRmanSavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private OracleRmanSavepointDao oracleRmanSavepointDao;

    @Override
    public SavepointMetadataDto create(SavepointMetadata metadata) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public List<SavepointDto> getSavepoints(String vid, Integer limit) {
        // Read once so every DTO in this response measures its relative age against the same
        // instant.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        OracleRmanDatabase database = InventoryUtils.getExisting(gr, vid);

        List<OracleRmanDatabaseSavepoint> savepoints = database.getSavepoints();

        boolean isAccessible = database.isAccessible();
        List<SavepointDto> dtos = new ArrayList<>(savepoints.size());

        // A limit of zero or less never equals the running count, so the whole collection is
        // returned in that case.
        int count = 0;
        for (OracleRmanDatabaseSavepoint sp : savepoints) {
            SavepointDto savepointDto = toDto(sp, isAccessible, now);
            dtos.add(savepointDto);

            count++;
            if (count == limit) {
                break;
            }
        }
        return dtos;
    }

    @Override
    public GetSavepointListResponse listSavepoints(GetSavepointListRequest request) throws SavepointFacadeIntegrationException {
        try {
            final String vid = request.getVid();
            DataFilter dataFilter = request.getFilter();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            OracleRmanDatabase database = InventoryUtils.getExisting(gr, vid);

            // Fetched before the filter is changed because it serves both the page jump and the
            // last-savepoint entry of the response.
            OracleRmanDatabaseSavepoint latestSavepoint = oracleRmanSavepointDao.getLatestAvailableSavepoint(database.getId(), OracleRmanDatabaseSavepoint.STATUS.AVAILABLE);
            // The caller's filter object is changed in place: this database-id criterion is
            // appended to its criteria, so every later query sees only this database's savepoints.
            DataFilterCriterion criterion = DataFilterCriterion.create(OracleRmanDatabaseSavepointFilter.DATABASE_ID.toString(), DataFilterCriterion.TYPE.EQ).setValue(String.valueOf(database.getId()));
            // The criteria list may be absent, so an empty one is created before the criterion is
            // added.
            if(dataFilter.getCriteria() == null){
                dataFilter.setCriteria(new ArrayList<>());
            }
            dataFilter.getCriteria().add(criterion);
            Integer lastSpPageIndex = null;
            Integer selectedSpPageIndex = null;
            if (request.isGotoLastSavepoint() || request.getSelectedPointId() != null) {
                //We need to calculate the start to jump to the page where last savepoint is. (Page value of last savepoint)
                if (request.isGotoLastSavepoint() && latestSavepoint != null) {
                    lastSpPageIndex = oracleRmanSavepointDao.getSavePointPageIndex(latestSavepoint.getId(), FilterUtils.convertCriteria(OracleRmanDatabaseSavepointFilter.class, dataFilter));
                    if (lastSpPageIndex != null) {
                        // The start is page size times page index; for example a count of 20 and
                        // an index of 3 give a start of 60. A null index leaves the caller's start
                        // unchanged.
                        dataFilter.setStart(dataFilter.getCount() * lastSpPageIndex);
                    }
                } else if (request.getSelectedPointId() != null) {
                    selectedSpPageIndex = oracleRmanSavepointDao.getSavePointPageIndex(request.getSelectedPointId(), FilterUtils.convertCriteria(OracleRmanDatabaseSavepointFilter.class, dataFilter));
                    if (selectedSpPageIndex != null) {
                        dataFilter.setStart(dataFilter.getCount() * selectedSpPageIndex);
                    }
                }
            }
            // This query uses the database criterion and any start shifted above.
            ListResult<OracleRmanDatabaseSavepoint> spList = gr.getList(OracleRmanDatabaseSavepoint.class, FilterUtils.convertCriteria(OracleRmanDatabaseSavepointFilter.class, dataFilter));
            List<OracleRmanDatabaseSavepoint> savepointList = spList.getList();
            // Total matches, not the page size, so the caller can page through the rest.
            int totalCount = spList.getTotalCount();

            boolean isAccessible = database.isAccessible();
            List<SavepointDto> dtos = new ArrayList<>(savepointList.size());

            for (OracleRmanDatabaseSavepoint sp : savepointList) {
                SavepointDto savepointDto = toDto(sp, isAccessible, now);
                dtos.add(savepointDto);
            }
            // The latest savepoint is optional; a null here is passed through to the response.
            SavepointDto lastSavePointDto = latestSavepoint == null ? null : toDto(latestSavepoint, isAccessible, now);
            // Page indexes stay null when no jump was asked for or none could be computed.
            return new GetSavepointListResponse(dtos, totalCount, lastSavePointDto, lastSpPageIndex, selectedSpPageIndex);

        } catch (Throwable t) {
            // Any failure, including runtime errors, reaches the caller as this checked exception.
            throw new SavepointFacadeIntegrationException(t);
        }
    }

    /**
     * Maps the savepoint key to the DTO uuid, and renders the SCN time both as text and relative
     * to now.
     */
    private SavepointDto toDto(OracleRmanDatabaseSavepoint sp, boolean accessible, DateTime now) {
        return new SavepointDto()
                .setId(sp.getId())
                .setUuid(sp.getKey())
                .setAdded(sp.getScnTime().toString())
                .setAddedRelative(RenderingUtils.msRelative(sp.getScnTime(), now))
                .setAccessible(accessible);
    }

}
