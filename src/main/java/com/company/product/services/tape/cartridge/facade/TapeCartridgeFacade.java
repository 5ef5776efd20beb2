/*
 * Exposes tape cartridge operations as remote API methods, each guarded by a view or manage
 * permission, and most manage methods also by a licensing property. Every method either builds a
 * request for the cartridge, library or backup services or loads cartridges through the generic
 * resolver and filters them by state before delegating. Failures from the delegated work are
 * wrapped into TapeCartridgeManagementException so callers see one exception type. Library moves
 * (load, unload, change slot, clean) resolve entities inside a resolver read scope first and
 * submit the asynchronous, user-initiated request only after that scope ends. Scan and erase pick
 * the device-specific integration for each cartridge through getDeviceIntegration.
 */
package com.company.product.services.tape.cartridge.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.cartridge.TapeCartridgeManagement;
import com.company.product.api.services.tape.cartridge.TapeCartridgeManagementException;
import com.company.product.api.services.tape.cartridge.call.ListTapeCartridgeRequest;
import com.company.product.api.services.tape.cartridge.call.ListTapeCartridgeResponse;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeUpdateDto;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.core.EventService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportRequest;
import com.company.product.services.tape.cartridge.core.call.CreateTapeCartridgesReportResponse;
import com.company.product.services.tape.cartridge.core.call.UpdateTapeCartridgesRequest;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeUnknownBackupsEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.model.TapeCartridgeFilter;
import com.company.product.services.tape.cartridge.mining.TapeCartridgeDataMiningService;
import com.company.product.services.tape.cartridge.mining.dto.TapeCartridgeResultTransformer;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.CleanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service @RemotingApiAction(TapeCartridgeManagement.class)
public class TapeCartridgeFacade implements TapeCartridgeManagement {
   /**
    * Receives errors raised inside the scan read scopes, which are logged here instead of reaching
    * the remote caller.
    */
   @Autowired
   @Qualifier("AlerterTape")
   private Alerter alerter;
   /**
    * Generic resolver used both for entity lookups by id and for opening the read scopes that the
    * lambdas below run in.
    */
   @Autowired
   private GenericResolver gr;
   @Autowired
   private EventService eventService;
   @Autowired
   private TapeService tapeService;
   @Autowired
   private TapeCartridgeService tapeCartridgeService;
   @Autowired
   private IntegrationLocatorService integrationLocatorService;
   @Autowired
   private DtoHelperService dtoHelperService;
   @Autowired
   private TapeCartridgeDataMiningService tapeCartridgeDataMiningService;
   @Autowired
   protected OperationService operationService;
   @Autowired
   private TapeBackupService tapeBackupService;
   /**
    * Turns a loaded TapeCartridge entity into the DTO returned by getCartridge and by toDtos.
    */
   @Autowired
   private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;
   @Autowired
   private TapeLibraryService tapeLibraryService;
   
   @RemotingApiMethod @Transactional(readOnly = true)
   @Secured("PERMISSION_VIEW_TAPE_CARTRIDGE")
   public ListTapeCartridgeResponse getCartridges(final ListTapeCartridgeRequest listRequest) throws TapeCartridgeManagementException {
      try {
         // The client filter is converted into TapeCartridgeFilter criteria; the mining service
         // returns rows that carry ids, which toDtos turns into full DTOs.
         final ListResult result = tapeCartridgeDataMiningService.getTapeCartridgesByCriteria(FilterUtils.convertCriteria(TapeCartridgeFilter.class, listRequest.getFilter()));
         final List<TapeCartridgeDto> filteredTapeCartridges;
         // An empty or null result list yields an immutable empty list, so toDtos never runs on
         // it.
         if (CollectionUtils.isNotEmpty(result.getList())) {
            filteredTapeCartridges = toDtos(result.getList());
         } else {
            filteredTapeCartridges = Collections.<TapeCartridgeDto> emptyList();
         }
         // The total number of tape devices travels with the page, independent of the filter.
         final int countTapeDevices = tapeService.countDevices();
         // The total count comes from the mining result, not from the size of the converted list.
         return new ListTapeCartridgeResponse(filteredTapeCartridges, result.getTotalCount(), countTapeDevices);
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }

   @RemotingApiMethod @Transactional(readOnly = true, rollbackFor = { Throwable.class })
   @Secured("PERMISSION_VIEW_TAPE_CARTRIDGE")
   public TapeCartridgeDto getCartridge(final long tapeCartridgeId) throws TapeCartridgeManagementException {
      try {
         // getExistingCartridge is used for a single id; any failure it raises is wrapped like
         // every other error here.
         final TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(tapeCartridgeId);
         return tapeCartridgeDtoConverter.toDto(cartridge);
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }

   @RemotingApiMethod @Secured("PERMISSION_VIEW_TAPE_CARTRIDGE")
   public void updateLastViewed(Long id) throws TapeCartridgeManagementException {
      try {
         // The id is passed on without validation; only Exception, not other Throwables, is
         // wrapped.
         tapeCartridgeService.updateLastViewed(id);
      } catch (Exception e) {
         throw new TapeCartridgeManagementException(e);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void updateInfo(final TapeCartridgeUpdateDto updateDto) throws TapeCartridgeManagementException {
      // Loads every cartridge named in the DTO in one attribute query before anything is changed.
      final List<TapeCartridge> cartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "id", updateDto.getIds());
      // This validation runs outside the try block, so an error it raises reaches the caller as
      // thrown, not wrapped.
      for (final TapeCartridge cartridge : cartridges) {
         if(!cartridge.isIdentified())
            ValidationUtils.assertNotEmpty("", "common.error.empty.value", "uuid and barcode");
      }
      try {
         final UpdateTapeCartridgesRequest request = new UpdateTapeCartridgesRequest();
         // All ids share one request, so label, location and media pool are applied to every
         // selected cartridge alike.
         request.setIds(updateDto.getIds()).setLabel(updateDto.getLabel()).setLocationId(updateDto.getLocationId()).setMediaPoolId(updateDto.getMediaPoolId());
         tapeCartridgeService.updateInfo(request);
      } catch(final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void scan(Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         // Errors thrown inside the scope go to the alerter and are swallowed, so the caller only
         // sees failures from opening the scope itself.
         gr.read(() -> {
            try {
               // Entities are fetched inside the read scope so that scanAll and the device
               // integrations work on cartridges loaded within it.
               scanAll(gr.get(TapeCartridge.class, ids));
            } catch (final Throwable t) {
               alerter.error(t);
            }
         });
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void scanAllCartridgesUnknownBackupsIn() throws TapeCartridgeManagementException {
      try {
         // Existing unknown-backup alarms are dismissed before the scan starts, so they are
         // cleared even if the scan later fails.
         eventService.dismissAlarmsWithName(TapeCartridgeUnknownBackupsEvent.class);
         gr.read(() -> {
            try {
               // Only the ids the cartridge service reports as unscanned are loaded and scanned.
               final List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, tapeCartridgeService.listUnscannedCartridgeIds());
               scanAll(cartridges);
            } catch (final Throwable t) {
               alerter.error(t);
            }
         });
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void load(final Long id, final Integer driveIndex) throws TapeCartridgeManagementException {
      // driveIndex must be non-null; its range is not checked here and is left to the library
      // service.
      ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
      ValidationUtils.assertNotNull(driveIndex, "common.error.empty.value", "driveIndex");
      try {
         final LoadTapeCartridgeRequest request = new LoadTapeCartridgeRequest();
         // The cartridge is resolved inside the read scope and stored on the request; the request
         // object is captured by the lambda because a local cannot be reassigned from it.
         gr.read(() -> {
            final TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
            request.setTapeCartridge(tapeCartridge);
            request.setToDriveIndex(driveIndex);
            // Marked asynchronous and user-initiated, so load returns once the library service
            // accepts the request.
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
         });
         // Called after the read scope has closed, so the library operation runs outside it with
         // the already resolved cartridge.
         tapeLibraryService.load(request);
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void unload(final Long id, final int toSlotIndex, final ApiConstants.TAPE_SLOT_TYPE toSlotType) throws TapeCartridgeManagementException {
      ValidationUtils.assertNotNull(id, "common.error.valid.id", "id");
      try {
         final UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest();
         gr.read(() -> {
            final TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
            // The target slot is looked up in the library the cartridge is assigned to, which
            // means the cartridge must belong to a library.
            final TapeLibrary library = tapeLibraryService.getByAssignedCartridge(tapeCartridge);
            // The API slot type enum is converted to TapeLibrarySlot.TYPE before the index lookup.
            final TapeLibrarySlot toSlot = tapeLibraryService.getSlotByIndex(library, toSlotIndex, DtoHelperService.convertTo(TapeLibrarySlot.TYPE.class, toSlotType));
            request.setTapeCartridge(tapeCartridge);
            request.setToSlot(toSlot);
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
         });
         
         // Submitted after the read scope, using the slot resolved within it.
         tapeLibraryService.unload(request);
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void changeSlot(final Long id, final int toSlotIndex, final ApiConstants.TAPE_SLOT_TYPE toSlotType) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
      try {
         final ChangeSlotTapeCartridgeRequest request = new ChangeSlotTapeCartridgeRequest();
         // Same resolution steps as unload: cartridge, its library, then the target slot by index
         // and type.
         gr.read(() -> {
            final TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
            final TapeLibrary library = tapeLibraryService.getByAssignedCartridge(tapeCartridge);
            final TapeLibrarySlot toSlot = tapeLibraryService.getSlotByIndex(library, toSlotIndex, DtoHelperService.convertTo(TapeLibrarySlot.TYPE.class, toSlotType));
            request.setTapeCartridge(tapeCartridge);
            request.setToSlot(toSlot);
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
         });
         
         // Delegates the move to the library service outside the read scope.
         tapeLibraryService.changeSlot(request);
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void protect(boolean isProtect, Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         // gr.get returns entries per id; the non-null assertion below aborts the whole call,
         // wrapped, at the first missing cartridge.
         List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
         for (TapeCartridge cartridge : cartridges) {
            ValidationUtils.assertNotNull(cartridge, "common.no.item");
            // Only cartridges whose state would change are updated, so repeating a call is
            // harmless: protecting skips read-only and ALIEN cartridges, unprotecting touches only
            // read-only ones.
            if(isProtect) {
               if(!cartridge.isReadOnlyCartridge() && cartridge.getContents() != TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN) {
                  tapeCartridgeService.updateProtect(cartridge.getId(), true);
               }
            } else {
               if(cartridge.isReadOnlyCartridge()) {
                  tapeCartridgeService.updateProtect(cartridge.getId(), false);
               }
            }
         }
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void retire(Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         // Cartridges before a missing id may already be retired when the non-null check fails,
         // since each update is issued inside the loop.
         List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
         for (TapeCartridge cartridge : cartridges) {
            ValidationUtils.assertNotNull(cartridge, "common.no.item");
            // A cartridge that already has a retired date is never updated again.
            if(cartridge.getRetiredDate() == null
               && ((cartridge.getContents() != TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY || cartridge.getContents() != TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN))) {
               tapeCartridgeService.updateRetire(cartridge.getId());
            }
         }
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void markAsFree(Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
         for (TapeCartridge cartridge : cartridges) {
            ValidationUtils.assertNotNull(cartridge, "common.no.item");
            // Three gates apply in order: not already free, contents not EMPTY, and the backup
            // service confirms erasure is allowed; any cartridge failing one is skipped silently.
            if(!cartridge.isMarkedAsFree()) {
               if (cartridge.getContents() != TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY) {
                  // The second argument is passed as null; the response decides whether marking as
                  // free may proceed.
                  final CheckEraseCartridgeResponse response = tapeBackupService.canEraseCartridge(cartridge, null);
                  if(response.isCanErase()) {
                     tapeCartridgeService.markAsFree(cartridge.getId());
                  }
               }
            }
         }
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void markAsCleaningTape(boolean isCleaningTape, Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
         for (TapeCartridge cartridge : cartridges) {
            ValidationUtils.assertNotNull(cartridge, "common.no.item");
            // The cleaning date acts as the flag: null means not a cleaning tape, so each branch
            // only calls the service when the state would actually change.
            if(isCleaningTape) {
               if(cartridge.getMarkedAsCleaningDate() == null) {
                  tapeCartridgeService.markAsCleaningTape(cartridge.getId(), true);
               }
            } else {
               if(cartridge.getMarkedAsCleaningDate() != null) {
                  tapeCartridgeService.markAsCleaningTape(cartridge.getId(), false);
               }
            }
         }
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void erase(final ApiConstants.TAPE_ERASE_TYPE type, Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         gr.read(() -> {
            // Cartridges are reordered by the cartridge service across their devices before any
            // erase is issued.
            final List<TapeCartridge> sortedCartridges = tapeCartridgeService.sortByMultipleDevices(gr.get(TapeCartridge.class, ids));
            for (TapeCartridge cartridge : sortedCartridges) {
               ValidationUtils.assertNotNull(cartridge, "common.no.item");
               final CheckEraseCartridgeResponse response = tapeBackupService.canEraseCartridge(cartridge, null);
               // An erase is issued only when erasure is allowed, the cartridge is ONLINE and its
               // contents are not EMPTY; others are skipped without error.
               if (response.isCanErase() && cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE && TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY != cartridge.getContents()) {
                  // The cartridge is looked up again by id to select the integration for its
                  // device type.
                  getDeviceIntegration(cartridge.getId()).eraseCartridge(cartridge.getId(), type);
               }
            }
         });
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public OperationCheckResponseDto canRemove(Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         List<Identifiable> blockingItems = new ArrayList<Identifiable>();
         // Each id is loaded with getExistingCartridge, so one unknown id fails the whole check.
         for (Long id : ids) {
            TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(id);
            final OperationCheckResponse response = tapeCartridgeService.canRemove(cartridge);
            // Blocking items are appended as they come, so an item blocking two cartridges appears
            // twice.
            blockingItems.addAll(response.getBlockingItems());
         }
         return dtoHelperService.create(blockingItems, null);
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public OperationCheckResponseDto canErase(Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         List<Identifiable> blockingItems = new ArrayList<Identifiable>();
         // Unlike canRemove, blocking items are de-duplicated by id: if cartridges 1 and 2 are
         // both blocked by an item with id 7, the response lists item 7 once.
         Set<Long> itemIds = new HashSet<Long>();
         for (Long id : ids) {
            TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(id);
            final OperationCheckResponse response = tapeCartridgeService.canErase(cartridge);
            for (Identifiable item : response.getBlockingItems()) {
               // Set.add returns false for an id already seen, which keeps only the first
               // occurrence in list order.
               if (itemIds.add(item.getId())) {
                  blockingItems.add(item);
               }
            }
         }
         return dtoHelperService.create(blockingItems, null);
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void remove(Long... ids) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(ids, "common.error.valid.id", "ids");
      try {
         List<TapeCartridge> cartridges = gr.get(TapeCartridge.class, ids);
         for (TapeCartridge cartridge : cartridges) {
            ValidationUtils.assertNotNull(cartridge, "common.no.item");
            // Only OFFLINE cartridges are removed; others are skipped without error.
            if(cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
               // The cartridge is fetched again by its id and that instance is handed to the
               // service.
               tapeCartridgeService.remove(gr.get(TapeCartridge.class, cartridge.getId()));
            }
         }
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void rename(Long id, String newName) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
      ValidationUtils.assertNotEmpty(newName, "common.error.empty.value", "newName");
      // The lookup and the checks below run outside the try block, so their errors reach the
      // caller unwrapped; only TapeCartridgeServiceException is wrapped.
      final TapeCartridge cartridge = tapeCartridgeService.getExistingCartridge(id);
      // For a cartridge that is not identified, the rename requires a non-empty UUID.
      if(!cartridge.isIdentified())
         ValidationUtils.assertNotEmpty(cartridge.getUuid(), "common.error.empty.value", "uuid and barcode");
      try {
         tapeCartridgeService.rename(id, newName);
      } catch (TapeCartridgeServiceException e) {
         throw new TapeCartridgeManagementException(e);
      }
   }
   
   @RemotingApiMethod @Secured("PERMISSION_MANAGE_TAPE_CARTRIDGE") @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
   public void cleanDrive(Long id, Integer toDriveIndex) throws TapeCartridgeManagementException {
      ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
      ValidationUtils.assertNotNull(toDriveIndex, "common.error.empty.value", "toDriveIndex");
      try {
         final CleanTapeCartridgeRequest request = new CleanTapeCartridgeRequest();
         // Same pattern as load: resolve the cartridge in a read scope, then submit the
         // asynchronous clean request to the drive index afterwards.
         gr.read(() -> {
            final TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
            request.setTapeCartridge(tapeCartridge);
            request.setToDriveIndex(toDriveIndex);
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
         });
         
         tapeLibraryService.clean(request);
      } catch (final Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   @RemotingApiMethod(killFile = true) @Secured("PERMISSION_VIEW_TAPE_CARTRIDGE")
   public File createTapeReport(Integer clientTimeOffsetToUtc, Long... ids) throws TapeCartridgeManagementException {
      // Only the array itself must be non-null; the ids are not validated here.
      ValidationUtils.assertNotNull(ids, "common.error.empty.value", "ids");
      try {
         // without a client offset the server's current zone offset is used
         clientTimeOffsetToUtc = clientTimeOffsetToUtc == null ? DatetimeUtils.getCurrentDatetime().getZone().getOffset(null) : clientTimeOffsetToUtc;
         // The offset is in milliseconds, for example 3600000 gives a fixed zone of +01:00 in
         // which report dates are rendered.
         final DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
         final CreateTapeCartridgesReportRequest request = new CreateTapeCartridgesReportRequest(clientZone, ids);
         final CreateTapeCartridgesReportResponse response = tapeCartridgeService.createTapeCartridgesReport(request);
         // The report is returned as a File produced by the cartridge service.
         return response.getReport();
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   private TapeDeviceFacadeIntegration getDeviceIntegration(final Long id) throws TapeCartridgeManagementException {
      try {
         // Runs inside its own read scope, so it can be called from within the erase and scan
         // scopes with only an id.
         return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings({ "unchecked" })
            public <T> T execute() {
               final TapeCartridge tapeCartridge = tapeCartridgeService.getExistingCartridge(id);
               // The cartridge's device type is converted to TapeConstants.DEVICE_TYPE and used as
               // the key to pick the matching integration; the unchecked cast adapts it to the
               // closure's generic return type.
               return (T) integrationLocatorService.getIntegrations(TapeDeviceFacadeIntegration.class).get(DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, tapeCartridge.getDevice().getType()));
            }
         });
      } catch (Throwable t) {
         throw new TapeCartridgeManagementException(t);
      }
   }
   
   /**
    * Each mining row triggers one entity lookup by id and one conversion, so a page of n rows
    * costs n lookups.
    */
   private List<TapeCartridgeDto> toDtos(List<TapeCartridgeResultTransformer> results) throws TapeCartridgeServiceException {
      try {
         List<TapeCartridgeDto> toList = new ArrayList<TapeCartridgeDto>(results.size());
         for (final TapeCartridgeResultTransformer result : results) {
            final TapeCartridge cartridge = gr.get(TapeCartridge.class, result.getId());
            final TapeCartridgeDto dto = tapeCartridgeDtoConverter.toDto(cartridge);
            toList.add(dto);
         }
         return toList;
      } catch (final Exception e) {
         throw new TapeCartridgeServiceException(e);
      }
   }
   
   private void scanAll(List<TapeCartridge> cartridges) throws TapeCartridgeManagementException, TapeDeviceManagementException {
      // Sorting by device happens before the loop, so scans are issued in the order the cartridge
      // service decides.
      List<TapeCartridge> sortedCartridges = tapeCartridgeService.sortByMultipleDevices(cartridges);
      
      for (final TapeCartridge cartridge : sortedCartridges) {
         // A null entry aborts the remaining scans; callers in scope lambdas send that error to
         // the alerter.
         ValidationUtils.assertNotNull(cartridge, "common.no.item");
         // Only ONLINE cartridges are scanned; all others are skipped silently.
         if (cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE) {
            getDeviceIntegration(cartridge.getId()).scanCartridge(cartridge.getId());
         }
      }
   }
}
