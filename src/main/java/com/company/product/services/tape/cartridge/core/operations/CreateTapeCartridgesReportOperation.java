/*
 * Builds a PDF report about the tape cartridges whose ids a request carries. run passes the client
 * time zone and the ids to create. create fills a templating context through populateContext and
 * loadData, has the reporting service render the tape-cartridges template, deletes the HTML file
 * that comes back with the PDF, and returns the PDF file. loadData loads the cartridges ordered by
 * name and, for each one, gathers savepoint rows from its tape backups, a localized contents text
 * and its alarm events, with all dates shown in the client zone. Any failure inside create reaches
 * the caller as TapeCartridgeServiceException.
 */
package com.company.product.services.tape.cartridge.core.operations;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.GetTapeCartridgeAlarmsRequest;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.EventDto;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportRequest;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.operations.dto.ReportTapeCartridgesInfoDto;
import com.company.product.services.tape.cartridge.core.operations.dto.ReportTapeCartridgesInfoDto.ReportTapeCartridgeInfoDto;
import com.company.product.services.tape.cartridge.core.operations.dto.ReportTapeSavepointDto;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Holds only injected services and a constant, so each call builds its own context and data.
 */
@Component
public class CreateTapeCartridgesReportOperation {

  @Autowired
  private GenericResolver gr;
  @Autowired
  private TapeBackupService tapeBackupService;
  @Autowired
  private EventDataMiningService eventDataMiningService;
  @Autowired
  private BrandingResolver brandingResolver;
  @Autowired
  private ReportingService reportingService;

  /**
   * Template name sent to the reporting service with every report request.
   */
  private static final String TEMPLATE_TAPE_CARTRIDGES = "tape-cartridges";


  public CreateTapeCartridgesReportResponse run(CreateTapeCartridgesReportRequest request) throws TapeCartridgeServiceException {
    // The request's client zone drives every displayed date, and its ids choose both the
    // cartridges and the header count.
    return create(request.getClientZone(), request.getIds());
  }

  private CreateTapeCartridgesReportResponse create(DateTimeZone clientZone, Long[] cartridgeIdList) throws TapeCartridgeServiceException {
    try {
      // The context
      TemplatingContext context = new TemplatingContext();

      // One timestamp in the client zone feeds both the header text and the file name, so the two
      // describe the same moment.
      DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);

      String reportTimestamp = RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat9());

      populateContext(context, reportTimestamp, cartridgeIdList, clientZone);

      // The file name formats that timestamp with the English pattern variant, while the header
      // uses the locale pattern; the result then goes through renderFilename with "_".
      String fileName = Lang.get("service.tape.cartridge.report.file.pattern", RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat9En()));
      fileName = RenderingUtils.renderFilename(fileName, "_");

      // The report request
      CreateReportRequest request = new CreateReportRequest()
              .setFileName(fileName)
              .setOutputType(ReportingConstants.OUTPUT_TYPE.PDF)
              .setContext(context)
              .setTemplate(TEMPLATE_TAPE_CARTRIDGES);

      // The request asks for PDF, yet the generated report's target files also carry an HTML
      // entry, which is why the next step removes it.
      CreateReportResponse response = reportingService.createReport(request);
      GeneratedReport report = response.getReport();
      // Delete the HTML file produced alongside the PDF
      FileUtils.deleteQuietly(report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML));
      return new CreateTapeCartridgesReportResponse(report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.PDF));

    } catch (Throwable t) {
      throw new TapeCartridgeServiceException(t);
    }
  }

  private void populateContext(TemplatingContext context, String reportTimestamp, Long[] cartridgeIdList, DateTimeZone clientZone) throws MalformedURLException {
    // Line2 uses the single-tape message for exactly one id and otherwise the multi-tape message
    // with the id count: two ids give the multi-tape text with 2, and an empty array also takes
    // the multi-tape branch with 0.
    HeaderInfoDto headerInfo = new HeaderInfoDto()
                                    .setIconPos(41)
                                    .setTimestamp(reportTimestamp)
                                    .setLogo(brandingResolver.getLogoPath())
                                    .setLine2(cartridgeIdList.length == 1 ? Lang.get("service.tape.cartridge.report.single.tape") : Lang.get("service.tape.cartridge.report.multi.tape", cartridgeIdList.length));
    ReportTapeCartridgesInfoDto tapesInfo = new ReportTapeCartridgesInfoDto()
                                                    .setHeaderInfo(headerInfo)
                                                    .setTapes(loadData(cartridgeIdList, clientZone));

    // The DTO is exposed under the key "tapeCartridges" among the context variables the template
    // is rendered with.
    context.getVariables().put("tapeCartridges", tapesInfo);


  }

  private List<ReportTapeCartridgeInfoDto> loadData(Long[] cartridgeIdList, DateTimeZone clientZone) {

    // Cartridges are ordered by name before rendering; a null name makes the comparator throw
    // NullPointerException, which fails the whole report.
    List<TapeCartridge> tapeCartridges = gr.get(TapeCartridge.class, cartridgeIdList).stream()
            .sorted(Comparator.comparing(TapeCartridge::getName))
            .collect(Collectors.toList());

      List<ReportTapeCartridgeInfoDto> dtoList = new ArrayList<>(tapeCartridges.size());
      for (TapeCartridge tapeCartridge : tapeCartridges) {

        // Location and media pool are passed through gr.reattach before their names are read, and
        // a null result shows the common none text.
        TapeLocation location = gr.reattach(tapeCartridge.getLocation());
        TapeMediaPool media = gr.reattach(tapeCartridge.getMediaPool());

        // Savepoint rows and contents text are built outside the try below, so their failures go
        // straight to create rather than being caught per cartridge.
        List<ReportTapeSavepointDto> savepointDtos = collectReportTapeInfoForSavepoint(tapeCartridge, clientZone);

        String contentText = getContentCartridge(tapeCartridge);


        ReportTapeCartridgeInfoDto dto = new ReportTapeCartridgeInfoDto();
        // Only collectEvents throws EventServiceException here. If it does, the chain stops before
        // setEvents, so setEvents and setCapacity are skipped and the DTO is still added. A zero
        // capacity shows the not-available text, while a null capacity throws
        // NullPointerException, which this catch does not handle.
        try {
          dto.setUuid(tapeCartridge.getUuid())
                  .setName(CommonUtils.getNoneOnEmptyName(tapeCartridge))
                  .setLabel(CommonUtils.getNoneOnEmpty1(tapeCartridge.getLabel()))
                  .setBarCode(CommonUtils.getNoneOnEmpty1(tapeCartridge.getBarcode()))
                  .setLocation(location != null ? location.getName() : Lang.get("common.none"))
                  .setMediaPool(media != null ? media.getName() : Lang.get("common.none"))
                  .setOffline(TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE == tapeCartridge.getStatus())
                  .setWarning(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING == tapeCartridge.getStateInfo())
                  .setError(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR == tapeCartridge.getStateInfo())
                  .setLastWritten(tapeCartridge.getLastWritten() != null ?
                          RenderingUtils.prettyDate(tapeCartridge.getLastWritten().withZone(clientZone), LocaleUtils.getTimestampFormat1()) :
                          Lang.get("common.not.applicable"))
                  .setSavepoints(savepointDtos)
                  .setContents(contentText)
                  .setEvents(collectEvents(tapeCartridge, clientZone))
                  .setCapacity((tapeCartridge.getCapacity().longValue() != 0) ?
                          RenderingUtils.prettyMb(tapeCartridge.getCapacity()) : Lang.get("common.not.available"));


        } catch (EventServiceException e) {
          // The failure is only printed to standard error, and the report still lists this
          // cartridge.
          e.printStackTrace();
        }

        dtoList.add(dto);
      }

    return dtoList;
  }


  /**
   * Checks run in this order, so a cleaning cartridge gets the cleaning text whatever its contents
   * value, and null contents get the cannot-determine text before any enum comparison.
   */
  private String getContentCartridge(TapeCartridge cartridge) {
    String contentText;
    if (cartridge.isCleaningCartridge()) {
      contentText = Lang.get("service.tape.cartridge.tapeContent.cleaning");
    }else if (cartridge.getContents() == null) {
      contentText = Lang.get("service.tape.cartridge.tapeContent.no.determine");
    }else if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN == cartridge.getContents()) {
      contentText = Lang.get("service.tape.cartridge.tapeContent.is.alien");
    }else if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY == cartridge.getContents()) {
      contentText = Lang.get("service.tape.cartridge.tapeContent.is.empty");
    }else if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED == cartridge.getContents()) {
      // The backup count is fetched for every SUPPORTED cartridge even when the state decides the
      // text. Because the state checks come first, a MARKED_AS_FREE cartridge with three backups
      // still shows the marked-as-free text.
      int numberOfBackups = tapeBackupService.getListBoByTapeCartridge(cartridge).size();
      if (TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_EMPTY == cartridge.getState()) {
        contentText = Lang.get("service.tape.cartridge.tapeContent.incomplete.backup");
      }else if (TapeCartridge.TAPE_CARTRIDGE_STATE.MARKED_AS_FREE == cartridge.getState()) {
        contentText = Lang.get("service.tape.cartridge.tapeContent.marked.as.free");
      }else if (numberOfBackups == 1) {
        contentText = Lang.get("service.tape.cartridge.tapeContent.backup",numberOfBackups);
      }else if (numberOfBackups > 1) {
        contentText = Lang.get("service.tape.cartridge.tapeContent.contains.backups",numberOfBackups);
      }
      else {
        contentText = Lang.get("service.tape.cartridge.tapeContent.none");
      }
    }
    else if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN == cartridge.getContents()) {
      contentText = Lang.get("service.tape.cartridge.tapeContent.unknown");
    }
    else {
      // Any other contents value falls back to the same text as null contents.
      contentText = Lang.get("service.tape.cartridge.tapeContent.no.determine");
    }
    return contentText;
  }


  /**
   * Its EventServiceException is caught per cartridge in loadData; an empty alarm list gives an
   * empty events list.
   */
  private List<EventDto> collectEvents(TapeCartridge tapeCartridge, DateTimeZone clientZone) throws EventServiceException {

    List<EventDto> events = new ArrayList<>();

    GetTapeCartridgeAlarmsRequest request = new GetTapeCartridgeAlarmsRequest()
                                                    .setCartridge(tapeCartridge)
                                                    .setSkipDismissed(false);

    List<Event> listAlarms = eventDataMiningService.getTapeAlarms(request);

    for (Event event : listAlarms) {
      // Title and description are rendered with different boolean flags, and the added time is
      // shown in the client zone. The error flag is true only for ERROR severity, a null severity
      // throws NullPointerException, and the last argument is always null.
      events.add(new EventDto(
              EventRenderingUtils.renderEventText(event.getTitle(), event, false),
              EventRenderingUtils.renderEventText(event.getDescription(), event, true),
              RenderingUtils.prettyDate(event.getAdded().withZone(clientZone), LocaleUtils.getTimestampFormat5()),
                event.getSeverity().equals(PlatformEventConstants.SEVERITY.ERROR), null));
    }

    return events;
  }

  private List<ReportTapeSavepointDto> collectReportTapeInfoForSavepoint(TapeCartridge cartridge, DateTimeZone clientZone) {

    // Backups are first ordered by id, highest first; the later date sort is stable, so savepoints
    // with equal dates keep this order.
    List<TapeBackup> tapeBackups = tapeBackupService.getListTapeBackupByTapeCartridges(cartridge);
    tapeBackups = tapeBackups.stream().sorted(Comparator.comparing(TapeBackup::getId).reversed())
            .collect(Collectors.toList());
    // An empty result returns Collections.emptyList(), which is immutable.
    if (CollectionUtils.isNullOrEmpty(tapeBackups)) return Collections.emptyList();

    List<ReportTapeSavepointDto> tapeSavepoints = new ArrayList<>(tapeBackups.size());
    ReportTapeSavepointDto spDto;
    for (TapeBackup tapeBackup : tapeBackups) {
      // Every backup needs a savepoint with a creation date; a null savepoint or date throws
      // NullPointerException.
      Savepoint sp = tapeBackup.getSavepoint();
      spDto = new ReportTapeSavepointDto()
              .setName(sp.getName())
              .setDate(sp.getCreated())
              .setFormattedDate(RenderingUtils.prettyDate(sp.getCreated().withZone(clientZone), LocaleUtils.getTimestampFormat6()))
              .setBackupObjectId(sp.getBackupObjectSavepointId())
              .setType(getBackupTypeText(sp.getType(), tapeBackup.isPartial()))
              .setSize(RenderingUtils.prettyBytes(tapeBackup.getConsumedSize()));
      // The expiration date uses the long date format in the client zone, or the not-applicable
      // text when the savepoint has none.
      if (sp.getExpirationDate() != null)
        spDto.setExpirationDate(RenderingUtils.prettyDate(sp.getExpirationDate().withZone(clientZone), LocaleUtils.getLongDateFormat()));
      else
        spDto.setExpirationDate(Lang.get("common.not.applicable"));
      tapeSavepoints.add(spDto);
    }
    // Sorting newest first fixes the order in which backup objects first appear for the grouping.
    // For object A on day 5, B on day 4 and A on day 3, the sort gives A5, B4, A3, and the
    // LinkedHashMap grouping yields A5, A3, B4, with each group placed by its newest entry.
    // groupingBy throws NullPointerException for a null backup object id.
    tapeSavepoints.sort(Comparator.comparing(ReportTapeSavepointDto::getDate)
            .reversed());

    // Group by backup object, keeping each group's entries newest first
    tapeSavepoints = tapeSavepoints.stream()
            .collect(Collectors.collectingAndThen(
                    Collectors.groupingBy(ReportTapeSavepointDto::getBackupObjectId, LinkedHashMap::new, Collectors.toList()),
                    m -> m.values().stream().flatMap(l -> l.stream()
                            .sorted(Comparator.comparing(ReportTapeSavepointDto::getDate).reversed())).collect(Collectors.toList())
            ));

    return tapeSavepoints;
  }

  /**
   * Partial FULL or INCREMENTAL backups get a space and the partial label appended. UNKNOWN never
   * gets that suffix and is capitalized with Spring's StringUtils. Any other type throws
   * FeatureNotSupportedException, failing the whole report, and a null type throws
   * NullPointerException at the switch.
   */
  private String getBackupTypeText(Savepoint.TYPE type, boolean partial) {
    String pTitle = partial ? " " + Lang.get("common.backup.type.partial") : "";
    switch (type) {
      case FULL:
        return Lang.get("common.backup.type.full") + pTitle;
      case INCREMENTAL:
        return Lang.get("common.backup.type.incremental") + pTitle;
      case UNKNOWN:
        return StringUtils.capitalize(Lang.get("common.unknown"));
      default:
        throw new FeatureNotSupportedException("backup type unsupported: " + type);
    }
  }
}
