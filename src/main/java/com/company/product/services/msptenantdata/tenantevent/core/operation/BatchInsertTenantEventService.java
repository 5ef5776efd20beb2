/*
 * Stores a collect run's tenant events by rewriting empty rows already in TenantEvents rather than
 * inserting new ones. insert first reserves one empty row id per event from TenantEventService,
 * then, inside a GenericResolver write callback, takes the Hibernate session's JDBC connection and
 * queues one UPDATE per event that is not already stored for the tenant. The batch runs and
 * commits whenever the 1-based list position is a multiple of BATCH_SIZE, and a final block
 * flushes what is left; a failed batch is rolled back and rethrown as SQLException. BATCH_SIZE
 * lives on the shared service instance and is reloaded from settings at the start of each call.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BatchInsertTenantEventService {

    /**
     * Defaults to 1000 but is overwritten from settings on every insert call, so concurrent calls
     * share the last value written.
     */
    private int BATCH_SIZE = 1000;

    /**
     * Parameter indexes 1 to 15 follow the SET column order, and index 16 is the row Id in the
     * WHERE clause.
     */
    private static final String UPDATE =
            "UPDATE TenantEvents SET EventId = ?, EventName = ?, Title = ?, Description = ?, Type = ?, Severity = ?, Source = ?, Dismissed = ?, Dismissible = ?, InitiatedById = ?, Added = ?, Updated = ?, TenantId = ?, LParam = ?, RParam = ? WHERE Id = ?";

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private TenantEventService tenantEventService;

    public void insert(TenantDataCollectInfo tenantDataCollectDto, List<TenantEventDto> tenantEvents, boolean isDebugMode) throws Exception {
        // A null or empty list returns before settings or the database are read.
        if (CollectionUtils.isNullOrEmpty(tenantEvents)) {
            return;
        }

        BATCH_SIZE = settingsService.getIntegerValue("services.mt.data.insert.tenant.event.batch.size.config", 1000);
        // Asks for as many empty row ids as there are events; if fewer come back, the events past
        // the last id are not stored.
        final List<Long> emptyTenantEventIds = tenantEventService.getEmptyTenantEventIdList(tenantEvents.size());

        // Outside debug mode an empty id list is not caught here; the loop then stops at the first
        // event that is not a duplicate, so nothing is updated.
        if (emptyTenantEventIds.isEmpty() && isDebugMode) {
            alerter.warn(" No available empty tenant events.");
            return;
        }

        gr.write(() -> {
            Session session = sessionFactory.getCurrentSession();
            session.doWork(connection -> {
                try (PreparedStatement preparedStatement = connection.prepareStatement(UPDATE);) {
                    // Auto-commit is switched off so each batch is committed explicitly and can be
                    // rolled back as a unit.
                    connection.setAutoCommit(false);

                    DateTime start = DateTime.now();
                    int batchItemCount = 0;
                    int idCursor = 0;

                    // i counts positions in the input list, skipped duplicates included, so
                    // flushes happen by position, not by queued count; with BATCH_SIZE 1000 and
                    // 2500 new events, commits happen at i=1000 and i=2000, and the final block
                    // writes the last 500.
                    for (int i = 1; i <= tenantEvents.size(); i++) {
                        final TenantEventDto dto = tenantEvents.get(i - 1);
                        // Runs one COUNT query per event; an event already stored for this tenant
                        // with the same eventId is skipped and uses no empty row.
                        if (count(session, tenantDataCollectDto.getId(), dto.getEventId()) > 0) {
                            continue;
                        }

                        // Empty row ids are used in order and only for events that will be
                        // written.
                        Long tenantEventId = idCursor < emptyTenantEventIds.size() ? emptyTenantEventIds.get(idCursor++) : null;

                        if (tenantEventId == null) {
                            // Stops at the first event without a free row; updates already queued
                            // are still flushed by the final block.
                            break;
                        }

                        preparedStatement.setLong(1, dto.getEventId());
                        preparedStatement.setString(2, dto.getEventName());
                        preparedStatement.setString(3, dto.getTitle());
                        preparedStatement.setString(4, dto.getDescription());
                        // Type and severity are converted to the platform enums and written as
                        // ordinals, matching how the entity reads them back.
                        preparedStatement.setInt(5, DtoHelperService.convertTo(PlatformEventConstants.TYPE.class, dto.getEventType()).ordinal());
                        preparedStatement.setInt(6, DtoHelperService.convertTo(PlatformEventConstants.SEVERITY.class, dto.getSeverity()).ordinal());
                        preparedStatement.setInt(7, dto.getSource().ordinal());
                        preparedStatement.setBoolean(8, dto.isDismissed());
                        preparedStatement.setBoolean(9, dto.isDismissible());

                        // setLong takes a primitive, so a null Long is written with setNull as
                        // BIGINT; the same pattern is used for LParam and RParam.
                        if (dto.getInitiatedById() != null) {
                            preparedStatement.setLong(10, dto.getInitiatedById());
                        } else {
                            preparedStatement.setNull(10, java.sql.Types.BIGINT);
                        }

                        // Dates are written as epoch milliseconds to match the entity's custom
                        // type, so getAdded and getUpdated must be non-null.
                        preparedStatement.setLong(11, dto.getAdded().getMillis());
                        preparedStatement.setLong(12, dto.getUpdated().getMillis());
                        // The collect request's id goes into TenantId, the same value the
                        // duplicate check uses as tenantId.
                        preparedStatement.setLong(13, tenantDataCollectDto.getId());

                        if (dto.getLParam() != null) {
                            preparedStatement.setLong(14, dto.getLParam());
                        } else {
                            preparedStatement.setNull(14, java.sql.Types.BIGINT);
                        }

                        if (dto.getRParam() != null) {
                            preparedStatement.setLong(15, dto.getRParam());
                        } else {
                            preparedStatement.setNull(15, java.sql.Types.BIGINT);
                        }

                        preparedStatement.setLong(16, tenantEventId);

                        preparedStatement.addBatch();
                        batchItemCount++;

                        if (i % BATCH_SIZE == 0) {
                            try {
                                int[] rowsAffected = preparedStatement.executeBatch();
                                // Clearing after execution keeps the next batch from resending
                                // these rows.
                                preparedStatement.clearBatch();
                                connection.commit();
                                if (isDebugMode) {
                                    alerter.info(
                                            Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                                            MessageFormat.format("Batch insert: {0} items inserted. Spent time: {1}",
                                                    rowsAffected.length, RenderingUtils.prettySeconds(start, DateTime.now())));
                                }
                                // Restarts the timer so the next debug message reports only that
                                // batch's time.
                                start = DateTime.now();
                                batchItemCount = 0;
                            } catch (SQLException bue) {
                                connection.rollback();
                                throw new SQLException("Batch insert failed, transaction rolled back", bue);
                            }
                        }
                    }

                    // Writes events queued since the last position-based flush, including any left
                    // after an early break.
                    if (batchItemCount > 0) {
                        try {
                            int[] rowsAffected = preparedStatement.executeBatch();
                            preparedStatement.executeBatch();
                            preparedStatement.clearBatch();
                            connection.commit();
                            if (isDebugMode) {
                                alerter.info(
                                        Options.prefixedBy(tenantDataCollectDto, tenantDataCollectDto.getName()),
                                        MessageFormat.format("Batch insert: {0} items inserted. Spent time: {1}",
                                                rowsAffected.length, RenderingUtils.prettySeconds(start, DateTime.now())));
                            }
                        } catch (SQLException bue) {
                            connection.rollback();
                            throw new SQLException("Final batch insert failed, transaction rolled back", bue);
                        }
                    }
                } catch (SQLException e) {
                    // Also catches SQLExceptions from preparing the statement and setting
                    // parameters, and batch failures rethrown above, rolling back only while the
                    // connection is still open.
                    if (!connection.isClosed()) {
                        connection.rollback();
                    }
                    throw e;
                }
            });
        });
    }

    /**
     * Counts rows for one tenant and eventId with a native query; the result goes through
     * String.valueOf so any numeric type the driver returns can be parsed, and an empty or null
     * result counts as 0.
     */
    private long count(final Session session, long tenantId, long eventId) {
        String sQuery = "SELECT COUNT(id) FROM TenantEvents WHERE tenantId = :tenantId AND eventId = :eventId";

        NativeQuery nativeQuery = session.createSQLQuery(sQuery)
                .setParameter("tenantId", tenantId)
                .setParameter("eventId", eventId);

        final List result = nativeQuery.list();

        if (result.size() > 0 && result.get(0) != null) {
            return Long.parseLong(String.valueOf(result.get(0)));
        }
        return 0;
    }
}
