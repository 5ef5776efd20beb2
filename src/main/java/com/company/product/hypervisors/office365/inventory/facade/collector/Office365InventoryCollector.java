/*
 * Builds the inventory trees, search results and discovery-item DTOs for Office 365 by reading
 * discovered mailboxes, folders, OneDrives, SharePoint sites, teams and type groups through their
 * services and turning each entity into an InventoryNode. collect and search resolve an optional
 * root from a vid, then send each supported view type to one collectOffice365…View method. Each of
 * those builds a root node, picks a list of entities (scoped to a discovery item, filtered by
 * partial name, or all sorted by name) and feeds it into an InventoryCollectContext, whose
 * children under the root are returned. getVirtualMachines and listChildren instead attach nodes
 * straight to a root through appendTo, while toDto and convertSpecificDetail move discovery-item
 * data between entity and DTO forms.
 */
package com.company.product.hypervisors.office365.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeFolderService;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/***
 * Class for Office 365 inventory collector
 *
 */
@Component
public class Office365InventoryCollector extends AbstractInventoryCollector {
  /**
   * Each service returns the entities of one kind by discovery item, type group or parent; both
   * the tree builders and the counts in toDto rely on them.
   */
  @Autowired private ExchangeMailboxService exchangeMailboxService;
  @Autowired private ExchangeFolderService exchangeFolderService;
  @Autowired private OneDriveService oneDriveService;
  @Autowired private SharePointService sharePointService;
  @Autowired private Office365TypeGroupService office365TypeGroupService;
  @Autowired private TeamService teamService;
  /**
   * Used only by toDto, to fill the DTO's locked flag for a discovery item.
   */
  @Autowired private LockService lockService;

  /**
   * Lists the seven views this collector serves; collect and search each have a case for exactly
   * these seven, and any other view type ends in FeatureNotSupportedException.
   */
  @Override
  public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
    return CollectionUtils.arl(
        ApiConstants.INVENTORY_VIEW_TYPE.OFFICE365_ENVIRONMENT_ACCOUNTS,
        ApiConstants.INVENTORY_VIEW_TYPE.OFFICE365_ENVIRONMENT_ACCOUNT_LU,
        ApiConstants.INVENTORY_VIEW_TYPE.OFFICE365_ENVIRONMENT_SHAREPOINT,
        ApiConstants.INVENTORY_VIEW_TYPE.OFFICE365_ENVIRONMENT_EXCHANGE_MAILBOX,
        ApiConstants.INVENTORY_VIEW_TYPE.OFFICE365_ENVIRONMENT_EXCHANGE_GROUP_MAILBOX,
        ApiConstants.INVENTORY_VIEW_TYPE.OFFICE365_ENVIRONMENT_ONE_DRIVE,
        ApiConstants.INVENTORY_VIEW_TYPE.OFFICE365_ENVIRONMENT_TEAM);
  }

  /**
   * Nine node types are reported here; listChildren's no-id branch accepts eight of them, and
   * OFFICE365_GROUP there ends in FeatureNotSupportedException.
   */
  @Override
  public Collection<? extends HasTypeId> getListableTypes() {
    return CollectionUtils.arl(
        Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM,
        Office365Constants.TYPE.OFFICE365_TYPE_GROUP,
        Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX,
        Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER,
        Office365Constants.TYPE.OFFICE365_ONE_DRIVE,
        Office365Constants.TYPE.OFFICE365_SHARE_POINT,
        Office365Constants.TYPE.OFFICE365_GROUP,
        Office365Constants.TYPE.OFFICE365_TEAM,
        Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL);
  }

  /**
   * Runs in a read-only transaction that is not rolled back for any throwable, and every failure
   * inside, including an unsupported view, reaches the caller wrapped in
   * InventoryCollectorException.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
  public List<InventoryNode> collect(CollectInventoryRequest request)
      throws InventoryCollectorException {
    try {
      // Stays null when the request has no root vid; the view methods then work from the top level
      // or reject the call.
      Identifiable root = null;
      String rootVid = request.getRootNodeVid();
      if (rootVid != null) {
        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
        // The vid is split by InventoryTypeService.fromVid into a type name and a numeric id, and
        // InventoryUtils.get resolves that pair to the entity used as the tree root.
        root = (Identifiable) InventoryUtils.get(this.gr, rootNodeInfo);
      }
      List<InventoryNode> nodeList;
      // collect never passes a filter, and it calls the per-service views with isSearch false, so
      // each of those needs the root to be an Office365DiscoveryItem. For example, a SharePoint
      // view request without a root vid gets a null root, the instanceof check fails, and the
      // caller receives InventoryCollectorException.
      switch (request.getViewType()) {
        case OFFICE365_ENVIRONMENT_ACCOUNTS:
          nodeList = this.collectOffice365EnvironmentView(root, null);
          break;
        case OFFICE365_ENVIRONMENT_ACCOUNT_LU:
          nodeList = this.collectOffice365LuEnvironmentView(root, null);
          break;
        case OFFICE365_ENVIRONMENT_SHAREPOINT:
          nodeList = this.collectOffice365SharePointEnvironmentView(root, null, false);
          break;
        case OFFICE365_ENVIRONMENT_EXCHANGE_MAILBOX:
          nodeList = this.collectOffice365MailboxesEnvironmentView(root, null, false);
          break;
        case OFFICE365_ENVIRONMENT_EXCHANGE_GROUP_MAILBOX:
          nodeList = this.collectOffice365GroupsEnvironmentView(root, null, false);
          break;
        case OFFICE365_ENVIRONMENT_ONE_DRIVE:
          nodeList = this.collectOffice365OneDriveEnvironmentView(root, null, false);
          break;
        case OFFICE365_ENVIRONMENT_TEAM:
          nodeList = this.collectOffice365TeamEnvironmentView(root, null, false);
          break;
        default:
          throw new FeatureNotSupportedException("unsupported view type: " + request.getViewType());
      }
      return nodeList;
    } catch (Throwable t) {
      // Wraps the cause, so callers handle a single checked exception type whatever failed
      // underneath.
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Mirrors collect, but passes the request's filter and isSearch true, which lets the per-service
   * views run with or without a root.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
  public List<InventoryNode> search(SearchInventoryRequest request)
      throws InventoryCollectorException {
    try {
      Identifiable root = null;
      String rootVid = request.getRootNodeVid();
      if (rootVid != null) {
        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
        root = (Identifiable) InventoryUtils.get(this.gr, rootNodeInfo);
      }
      List<InventoryNode> nodeList = null;
      switch (request.getViewType()) {
        // The two account views are called with a null root here, so the search covers all
        // discovery items or type groups even when the request carries a root vid.
        case OFFICE365_ENVIRONMENT_ACCOUNTS:
          nodeList = this.collectOffice365EnvironmentView(null, request.getFilter());
          break;
        case OFFICE365_ENVIRONMENT_ACCOUNT_LU:
          nodeList = this.collectOffice365LuEnvironmentView(null, request.getFilter());
          break;
        // With isSearch true a root together with a filter is allowed; the filter is then applied
        // only within that discovery item.
        case OFFICE365_ENVIRONMENT_SHAREPOINT:
          nodeList =
              this.collectOffice365SharePointEnvironmentView(root, request.getFilter(), true);
          break;
        case OFFICE365_ENVIRONMENT_EXCHANGE_MAILBOX:
          nodeList = this.collectOffice365MailboxesEnvironmentView(root, request.getFilter(), true);
          break;
        case OFFICE365_ENVIRONMENT_EXCHANGE_GROUP_MAILBOX:
          nodeList = this.collectOffice365GroupsEnvironmentView(root, request.getFilter(), true);
          break;
        case OFFICE365_ENVIRONMENT_ONE_DRIVE:
          nodeList = this.collectOffice365OneDriveEnvironmentView(root, request.getFilter(), true);
          break;
        case OFFICE365_ENVIRONMENT_TEAM:
          nodeList = this.collectOffice365TeamEnvironmentView(root, request.getFilter(), true);
          break;
        default:
          throw new FeatureNotSupportedException("unsupported view type: " + request.getViewType());
      }
      return nodeList;
    } catch (Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Returns the items directly under the node given by id and type, built fresh from the services.
   * For a mailbox, OneDrive or team, the result is that one item as the only child of an unsaved
   * placeholder node.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
  public List<InventoryNode> getVirtualMachines(Long id, String type)
      throws Office365DiscoveryServiceException {
    // valueOf sits outside the try, so an unknown type name raises IllegalArgumentException
    // instead of Office365DiscoveryServiceException.
    Office365Constants.TYPE sourceNodeType = Office365Constants.TYPE.valueOf(type);
    List<SourceItem> listItems = new ArrayList<>();
    InventoryNode rootNode;
    try {
      switch (sourceNodeType) {
        case OFFICE365_EXCHANGE_MAILBOX:
          ExchangeMailbox mailbox = this.gr.get(ExchangeMailbox.class, id);
          rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
          this.appendTo(rootNode, CollectionUtils.arl(mailbox));
          break;
        case OFFICE365_ONE_DRIVE:
          OneDrive oneDrive = this.gr.get(OneDrive.class, id);
          rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
          this.appendTo(rootNode, CollectionUtils.arl(oneDrive));
          break;
        case OFFICE365_TEAM:
          Team team = this.gr.get(Team.class, id);
          rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
          this.appendTo(rootNode, CollectionUtils.arl(team));
          break;
        // A site node gets its subsites from getByTopLevelSite as children, not the site itself.
        case OFFICE365_SHARE_POINT:
          SharePoint sharePoint = this.gr.get(SharePoint.class, id);
          rootNode = this.inventoryNodeService.createWithChildren(sharePoint, new ArrayList<>());
          listItems.addAll(this.sharePointService.getByTopLevelSite(sharePoint));
          this.appendTo(rootNode, listItems);
          break;
        // Children are appended in a fixed order: mailboxes, then OneDrives, then teams, then
        // top-level SharePoint sites.
        case OFFICE365_DISCOVERY_ITEM:
          Office365DiscoveryItem discoveryItem =
              this.gr.get(Office365DiscoveryItem.class, id);
          rootNode = this.inventoryNodeService.createWithChildren(discoveryItem, new ArrayList<>(5));
          listItems.addAll(this.exchangeMailboxService.getByDiscoveryItem(discoveryItem));
          listItems.addAll(this.oneDriveService.getByDiscoveryItem(discoveryItem));
          listItems.addAll(this.teamService.getByDiscoveryItem(discoveryItem));
          listItems.addAll(this.sharePointService.getTopLevelByDiscoveryItem(discoveryItem));
          this.appendTo(rootNode, listItems);
          break;
        // The type group's own kind decides which service supplies the children.
        case OFFICE365_TYPE_GROUP:
          Office365TypeGroup typeGroup = this.gr.get(Office365TypeGroup.class, id);
          rootNode = this.inventoryNodeService.createWithChildren(typeGroup, new ArrayList<>(5));
          switch (typeGroup.getType()) {
            // These two kinds add nothing, so the result is an empty list; in listChildren the
            // same kinds list their child type groups instead.
            case MAILBOX:
            case ONE_DRIVE:
              break;
            case USER_MAILBOX:
            case GROUP_MAILBOX:
              listItems.addAll(this.exchangeMailboxService.getByTypeGroup(typeGroup));
              break;
            case USER_DRIVE:
            case GROUP_DRIVE:
              listItems.addAll(this.oneDriveService.getByTypeGroup(typeGroup));
              break;
            case TEAM:
              listItems.addAll(this.teamService.getByTypeGroup(typeGroup));
              break;
            case SHARE_POINT_GROUP:
            case SHARE_POINT_PERSONAL:
            case SHARE_POINT_NON_PERSONAL:
              listItems.addAll(this.sharePointService.getTopLevelByTypeGroup(typeGroup));
              break;
            // OTHER_MAILBOX and SHARE_POINT_SITE are not handled in this switch, so they fall
            // through to here.
            default:
              throw new FeatureNotSupportedException(
                  "Unsupported type group: " + typeGroup.getType());
          }
          this.appendTo(rootNode, listItems);
          break;
        default:
          throw new FeatureNotSupportedException(
              "Unsupported source node type: " + sourceNodeType);
      }
    } catch (Throwable t) {
      // Every failure in the switch, including unsupported types, is rethrown as this exception.
      throw new Office365DiscoveryServiceException();
    }
    // Never returns null; a root without a children list yields an empty list.
    return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
  }

  /**
   * Tells the base class which entity class holds discovery items for this collector.
   */
  @Override
  protected Class getDiscoveryItemClass() {
    return Office365DiscoveryItem.class;
  }

  /**
   * The return type is chosen by the caller through T, so the cast is unchecked; a caller
   * expecting anything other than Office365DiscoveryItemDto gets a ClassCastException at its
   * assignment. A discovery item that is not an Office365DiscoveryItem fails inside and is
   * wrapped.
   */
  @Override
  public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem)
      throws InventoryCollectorException {
    try {
      return (T) this.toDto((Office365DiscoveryItem) discoveryItem);
    } catch (Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Maps an external uuid of the given node type to the vid of the discovery item that owns it, or
   * null when no owner is found or the type is not handled.
   */
  @Override
  @Transactional(readOnly = true, noRollbackFor = {Throwable.class})
  public String detectSourceAccount(String nodeType, String uuid)
      throws InventoryCollectorException {
    // As in getVirtualMachines, an unknown type name fails in valueOf before the try and is not
    // wrapped.
    Office365Constants.TYPE sourceNodeType = Office365Constants.TYPE.valueOf(nodeType);
    try {
      Long inventoryId;
      switch (sourceNodeType) {
        case OFFICE365_EXCHANGE_MAILBOX:
        // Group mailboxes are stored as ExchangeMailbox entities, so both types are resolved by
        // the mailbox service.
        case OFFICE365_GROUP:
          inventoryId = this.exchangeMailboxService.detectSourceAccount(uuid);
          break;
        case OFFICE365_ONE_DRIVE:
          inventoryId = this.oneDriveService.detectSourceAccount(uuid);
          break;
        case OFFICE365_TEAM:
          inventoryId = this.teamService.detectSourceAccount(uuid);
          break;
        case OFFICE365_SHARE_POINT:
          inventoryId = this.sharePointService.detectSourceAccount(uuid);
          break;
        // Folders, type groups, channels and discovery items themselves have no lookup and give
        // null.
        default:
          inventoryId = null;
      }
      // The id that comes back is treated as a discovery item id; for example, if the team service
      // returns 42, the result is the vid built from OFFICE365_DISCOVERY_ITEM and 42.
      return inventoryId != null
          ? InventoryTypeService.toVid(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, inventoryId)
          : null;
    } catch (Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Copies the Office 365 specific fields, credentials included, from the API DTO onto the
   * inventory DTO. The cast fails with ClassCastException for any other DTO type.
   */
  @Override
  protected void convertSpecificDetail(
      DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
    Office365DiscoveryItemDto office365DIDto = (Office365DiscoveryItemDto) discoveryItem;
    dto.setTenantId(office365DIDto.getTenantId())
        .setClientId(office365DIDto.getClientId())
        .setClientSecret(office365DIDto.getClientSecret())
        .setAuthType(office365DIDto.getAuthType())
        .setClientCertificateVid(office365DIDto.getClientCertificateVid())
        .setUsername(office365DIDto.getUsername())
        .setPassword(office365DIDto.getPassword())
        .setDiscoveryServices(office365DIDto.getDiscoveryServices())
        .setMailboxCount(office365DIDto.getMailboxCount())
        .setOneDriveCount(office365DIDto.getOneDriveCount())
        .setSiteCount(office365DIDto.getSiteCount())
        .setTeamCount(office365DIDto.getTeamCount())
        .setSizeByte(office365DIDto.getSizeByte())
        .setEnabledMfa(office365DIDto.isEnabledMfa())
        .setEnabledTeamsExportApi(office365DIDto.isEnabledTeamsExportApi());
    // Runs after the specific fields, so the shared fields set by convertCommonData are the ones
    // the DTO ends up with.
    this.convertCommonData(office365DIDto, dto);
  }

  /**
   * Builds the API view of a discovery item: identity, state, lock flag and status come from the
   * entity and its StateInfo, and the counts and total size are queried from the services.
   */
  private Office365DiscoveryItemDto toDto(Office365DiscoveryItem di)
      throws Office365DiscoveryServiceException {
    // The lock check is made when the DTO is built, so the flag shows the lock state at that
    // moment only.
    boolean locked = this.lockService.isLocked(di);
    StateInfo si = di.getStateInfo();
    Office365DiscoveryItemDto dto =
        (Office365DiscoveryItemDto)
            new Office365DiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(
                    DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(
                    DtoHelperService.convertTo(
                        ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setConfirmToProceed(false)
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());
    // Each count is a separate service query on this discovery item, so building one DTO runs six
    // queries.
    int mailboxCount = this.exchangeMailboxService.getMailboxCount(di);
    int oneDriveCount = this.oneDriveService.getOneDriveCount(di);
    int teamCount = this.teamService.getTeamCount(di);
    int siteCount = this.sharePointService.getTopLevelSharePointCount(di);
    // Only mailbox and OneDrive sizes are summed into sizeByte; teams and sites add nothing. For
    // example, mailboxes of 1,000 bytes and OneDrives of 500 bytes give a sizeByte of 1,500.
    long mailboxesSize = this.exchangeMailboxService.getMailboxesSize(di);
    long oneDriveSize = this.oneDriveService.getOneDrivesSize(di);
    // The client secret and password are never copied. A non-empty stored value is replaced by a
    // fixed placeholder string and an empty or null one by null, so the DTO only shows whether a
    // value is set.
    dto.setMailboxCount(mailboxCount)
        .setOneDriveCount(oneDriveCount)
        .setTeamCount(teamCount)
        .setSiteCount(siteCount)
        .setSizeByte(mailboxesSize + oneDriveSize)
        .setTenantId(di.getTenantId())
        .setClientId(di.getClientId())
        .setClientSecret(
            !StringUtils.isEmpty(di.getClientSecret()) ? "$FAKE_PASSWORD$" : null)
        .setAuthType(
            DtoHelperService.convertTo(
                ApiConstants.OFFICE365_AUTH_TYPE.class, di.getAuthType()))
        .setClientCertificateVid(di.getClientCertificateVid())
        .setUsername(di.getUsername())
        .setEnabledMfa(di.isEnabledMfa())
        .setEnabledTeamsExportApi(di.isEnabledTeamsExportApi())
        .setPassword(
            !StringUtils.isEmpty(di.getPassword()) ? "$FAKE_PASSWORD$" : null)
        .setDiscoveryServices(
            DtoHelperService.convertTo(
                ApiConstants.OFFICE365_DISCOVERY_SERVICE.class, di.getDiscoveryServices()))
        .setTargetVid(InventoryTypeService.toVid(di));
    // Alert fields are filled only when the state info carries an alert; otherwise they keep their
    // defaults.
    Alert alert = si.getAlert();
    if (alert != null) {
      dto.setAlertErrorCode(alert.getErrorCode())
          .setAlertTitle(alert.getTitle())
          .setAlertDescription(alert.getDescription());
    }
    return dto;
  }

  /**
   * Returns a root node with children for the base class's listing calls. Without a valid id it
   * lists every entity of each requested type; with an id it lists the direct children of that
   * entity, limited by canInclude where it is checked.
   */
  @Override
  protected InventoryNode listChildren(
      Long id,
      String type,
      @N Set<String> includeTypes,
      @N Set<String> excludeTypes,
      @N List<String> selectedItems,
      @N List<DataFilterCriterion> additionalFilters)
      throws Exception {
    InventoryNode rootNode;
    // An invalid id means a top-level listing: the root is an unsaved placeholder node and only
    // includeTypes drives what is added.
    if (!ValidationUtils.isValidId(id)) {
      rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
      // A null includeTypes is treated as empty, giving a root with no children. excludeTypes,
      // selectedItems and additionalFilters play no part in this branch.
      for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
        Office365Constants.TYPE targetType = Office365Constants.TYPE.valueOf(requestedType);
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);

        // Each requested type adds all its entities sorted by name, in the order the type names
        // come out of the set. A name that is not an Office365Constants.TYPE fails in valueOf
        // above.
        switch (targetType) {
          case OFFICE365_EXCHANGE_MAILBOX:
          case OFFICE365_ONE_DRIVE:
          case OFFICE365_TEAM:
          case OFFICE365_SHARE_POINT:
          case OFFICE365_DISCOVERY_ITEM:
          case OFFICE365_TYPE_GROUP:
          case OFFICE365_EXCHANGE_FOLDER:
          case OFFICE365_TEAM_CHANNEL:
            List<? extends Identifiable> list = this.gr.getAllSortedByName(typeInfo.getClazz());
            this.appendTo(rootNode, list);
            break;
          default:
            // OFFICE365_GROUP and any other type not listed above reach this and abort the whole
            // listing.
            throw new FeatureNotSupportedException();
        }
      }
    } else {
      // From here the id names a real entity; its node becomes the root and its children are
      // appended only when canInclude allows their type.
      Office365Constants.TYPE sourceNodeType = Office365Constants.TYPE.valueOf(type);
      switch (sourceNodeType) {
        case OFFICE365_EXCHANGE_MAILBOX:
          ExchangeMailbox mailbox = this.gr.get(ExchangeMailbox.class, id);
          rootNode = this.inventoryNodeService.createWithChildren(mailbox, new ArrayList<>());
          // Only top-level folders are asked for here; the false argument is passed straight to
          // getByMailbox, and deeper folders come from the OFFICE365_EXCHANGE_FOLDER case.
          if (this.canInclude(Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER, includeTypes, excludeTypes)) {
            List<ExchangeFolder> folders = this.exchangeFolderService.getByMailbox(mailbox, false);
            this.appendTo(rootNode, folders);
          }
          break;
        case OFFICE365_SHARE_POINT:
          SharePoint sharePoint = this.gr.get(SharePoint.class, id);
          rootNode = this.inventoryNodeService.createWithChildren(sharePoint, new ArrayList<>());
          // Subsites use the same node type as their parent, so the OFFICE365_SHARE_POINT include
          // check governs them.
          if (this.canInclude(Office365Constants.TYPE.OFFICE365_SHARE_POINT, includeTypes, excludeTypes)) {
            List<SharePoint> sites = this.sharePointService.getByParentSite(sharePoint);
            this.appendTo(rootNode, sites);
          }
          break;
        case OFFICE365_DISCOVERY_ITEM:
          Office365DiscoveryItem di = this.gr.get(Office365DiscoveryItem.class, id);
          rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>());

          // User mailboxes and group mailboxes come from the same query and are split by owner
          // type into two separate include checks.
          if (this.canInclude(Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, includeTypes, excludeTypes)) {
            List<ExchangeMailbox> items = this.exchangeMailboxService.getByDiscoveryItem(di);
            // Drops owner type GROUP, so users and any other owner type stay. The lambda calls
            // equals on the owner type, so a mailbox with a null owner type raises
            // NullPointerException.
            items.removeIf(n -> n.getOwnerType().equals(Office365Constants.OWNER_TYPE.GROUP));
            this.appendTo(rootNode, items);
          }

          // A second fresh query is run here, so removing entries from the first list does not
          // affect this one.
          if (this.canInclude(Office365Constants.TYPE.OFFICE365_GROUP, includeTypes, excludeTypes)) {
            List<ExchangeMailbox> items = this.exchangeMailboxService.getByDiscoveryItem(di);
            // Drops owner type USER; an owner type other than USER and GROUP would pass both
            // filters and appear twice.
            items.removeIf(n -> n.getOwnerType().equals(Office365Constants.OWNER_TYPE.USER));
            this.appendTo(rootNode, items);
          }

          if (this.canInclude(Office365Constants.TYPE.OFFICE365_ONE_DRIVE, includeTypes, excludeTypes)) {
            this.appendTo(rootNode, this.oneDriveService.getByDiscoveryItem(di));
          }

          if (this.canInclude(Office365Constants.TYPE.OFFICE365_TEAM, includeTypes, excludeTypes)) {
            this.appendTo(rootNode, this.teamService.getByDiscoveryItem(di));
          }

          if (this.canInclude(Office365Constants.TYPE.OFFICE365_SHARE_POINT, includeTypes, excludeTypes)) {
            this.appendTo(rootNode, this.sharePointService.getTopLevelByDiscoveryItem(di));
          }
          break;
        // The type group's kind picks the children: container kinds list child type groups with no
        // include check, and leaf kinds list entities when canInclude allows.
        case OFFICE365_TYPE_GROUP:
          Office365TypeGroup typeGroup = this.gr.get(Office365TypeGroup.class, id);
          rootNode = this.inventoryNodeService.createWithChildren(typeGroup, new ArrayList<>());
          switch (typeGroup.getType()) {
            // MAILBOX, ONE_DRIVE and SHARE_POINT_SITE act as parents of other type groups, so
            // their children are type groups, never entities.
            case MAILBOX:
              this.appendTo(rootNode, this.office365TypeGroupService.getByParentTypeGroup(typeGroup));
              break;
            case USER_MAILBOX:
            case GROUP_MAILBOX:
            case OTHER_MAILBOX:

              // OTHER_MAILBOX is handled here but has no case in getVirtualMachines.
              if (this.canInclude(Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, includeTypes, excludeTypes)) {
                this.appendTo(rootNode, this.exchangeMailboxService.getByTypeGroup(typeGroup));
              }
              break;
            case ONE_DRIVE:
              this.appendTo(rootNode, this.office365TypeGroupService.getByParentTypeGroup(typeGroup));
              break;
            case USER_DRIVE:
            case GROUP_DRIVE:

              if (this.canInclude(Office365Constants.TYPE.OFFICE365_ONE_DRIVE, includeTypes, excludeTypes)) {
                this.appendTo(rootNode, this.oneDriveService.getByTypeGroup(typeGroup));
              }
              break;
            case TEAM:

              if (this.canInclude(Office365Constants.TYPE.OFFICE365_TEAM, includeTypes, excludeTypes)) {
                this.appendTo(rootNode, this.teamService.getByTypeGroup(typeGroup));
              }
              break;
            case SHARE_POINT_GROUP:
            case SHARE_POINT_PERSONAL:
            case SHARE_POINT_NON_PERSONAL:

              if (this.canInclude(Office365Constants.TYPE.OFFICE365_SHARE_POINT, includeTypes, excludeTypes)) {
                this.appendTo(rootNode, this.sharePointService.getTopLevelByTypeGroup(typeGroup));
              }
              break;
            // Unlike the three SharePoint kinds above, this kind lists nested type groups and not
            // sites.
            case SHARE_POINT_SITE:
              this.appendTo(rootNode, this.office365TypeGroupService.getByParentTypeGroup(typeGroup));
              break;
            default:
              throw new FeatureNotSupportedException(
                  "Unsupported type group: " + typeGroup.getType());
          }
          break;

        // Lists subfolders of one folder, so the tree can be walked below the mailbox's top-level
        // folders.
        case OFFICE365_EXCHANGE_FOLDER:
          ExchangeFolder folder = this.gr.get(ExchangeFolder.class, id);
          rootNode = this.inventoryNodeService.createWithChildren(folder, new ArrayList<>());
          if (this.canInclude(Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER, includeTypes, excludeTypes)) {
            List<ExchangeFolder> folders = this.exchangeFolderService.getByFolder(folder);
            this.appendTo(rootNode, folders);
          }
          break;
        default:
          throw new FeatureNotSupportedException();
      }
    }
    return rootNode;
  }

  /**
   * Builds the accounts view: top-level type groups, or those of one discovery item, are handed to
   * an InventoryCollectContext whose third argument is true here, while every other view passes
   * false. With a filter and no root, matching mailboxes, OneDrives, teams and sites are added as
   * well.
   */
  private List<InventoryNode> collectOffice365EnvironmentView(
      @N Identifiable candidateRoot, @N String filter) throws InventoryCollectorException {
    try {
      // Null and "" both count as no filter.
      boolean isFiltered = filter != null && !filter.isEmpty();
      // A root and a filter together are rejected; search avoids this by always passing a null
      // root for this view.
      if (candidateRoot != null && isFiltered) {
        throw new FeatureNotSupportedException();
      }

      // The root entity's own node is only a container, since only its children are returned to
      // the caller.
      InventoryNode root =
          candidateRoot == null
              ? new InventoryNodeImpl()
              : this.inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
      // Replaces any children list that createWithChildren may have set, so the context starts
      // from an empty list.
      root.setChildren(new ArrayList<>());
      // The context receives the root and the node service, and every later processNodes call with
      // it adds to the same tree under root.
      InventoryCollectContext context =
          new InventoryCollectContext(root, this.inventoryNodeService, true);
      List<Office365TypeGroup> typeGroups;
      // Only a discovery item is accepted as root; anything else is rejected.
      if (candidateRoot != null) {
        if (candidateRoot instanceof Office365DiscoveryItem) {
          typeGroups =
              this.office365TypeGroupService.getByDiscoveryItem(
                  (Office365DiscoveryItem) candidateRoot);
        } else {
          throw new FeatureNotSupportedException();
        }
      } else {
        // With no root, type groups come from the top level, named by their localized keys and
        // filtered on that name.
        typeGroups = this.loadOffice365TypeGroups(filter);
      }
      this.processNodes(typeGroups, context);

      // The filter matches type groups only by their translated names, so entities whose names
      // match are searched for separately and added to the same context after the type groups.
      if (candidateRoot == null && isFiltered) {
        List<ExchangeMailbox> mailboxes = this.loadFilteredIf(ExchangeMailbox.class, filter);
        List<OneDrive> oneDrives = this.loadFilteredIf(OneDrive.class, filter);
        List<Team> teams = this.loadFilteredIf(Team.class, filter);
        List<SharePoint> sharePoints = this.loadFilteredIf(SharePoint.class, filter);
        this.processNodes(mailboxes, context);
        this.processNodes(oneDrives, context);
        this.processNodes(teams, context);
        this.processNodes(sharePoints, context);
      }

      // The returned list is the root's children, so the root node itself is never part of the
      // result.
      return root.getChildren();
    } catch (Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Builds the per-account view: each discovery item becomes a node through the context, either
   * the given root alone or all items, sorted or filtered by partial name.
   */
  private List<InventoryNode> collectOffice365LuEnvironmentView(
      @N Identifiable candidateRoot, @N String filter) throws InventoryCollectorException {
    try {
      boolean isFiltered = filter != null && !filter.isEmpty();
      if (candidateRoot != null && isFiltered) {
        throw new FeatureNotSupportedException();
      }

      InventoryNode root =
          candidateRoot == null
              ? new InventoryNodeImpl()
              : this.inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
      root.setChildren(new ArrayList<>(5));
      InventoryCollectContext context =
          new InventoryCollectContext(root, this.inventoryNodeService, false);
      List<Office365DiscoveryItem> discoveryItems;
      if (candidateRoot != null) {
        // A discovery item root is wrapped in a one-element list, so the result holds just that
        // item's node.
        if (candidateRoot instanceof Office365DiscoveryItem) {
          discoveryItems =
              CollectionUtils.arl((Office365DiscoveryItem) candidateRoot);
        } else {
          throw new FeatureNotSupportedException();
        }
      } else {
        // The filter is passed through, but collect passes null and search passes a null root, so
        // a root with a filter never reaches this call.
        discoveryItems = this.loadFilteredIf(Office365DiscoveryItem.class, filter);
      }

      this.processNodes(discoveryItems, context);
      return root.getChildren();
    } catch (Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Lists SharePoint sites for one view. A browse call, with isSearch false, needs a discovery
   * item root and lists all its sites. A search lists matching sites either within that item or
   * across all items.
   */
  private List<InventoryNode> collectOffice365SharePointEnvironmentView(
          @N Identifiable candidateRoot, @N String filter, Boolean isSearch) throws InventoryCollectorException {
    try {
      boolean isFiltered = filter != null && !filter.isEmpty();
      // isSearch is a Boolean that is unboxed here; the callers in this class always pass true or
      // false.
      if (candidateRoot != null && isFiltered && !isSearch) {
        throw new FeatureNotSupportedException();
      }

      InventoryNode root =
          candidateRoot == null
              ? new InventoryNodeImpl()
              : this.inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
      root.setChildren(new ArrayList<>(5));
      InventoryCollectContext context =
          new InventoryCollectContext(root, this.inventoryNodeService, false);
      List<SharePoint> items;
      // Browse path: a null root fails the instanceof test and is rejected like any other
      // non-discovery-item root.
      if (!isSearch) {

        // getByDiscoveryItem is used here, while getVirtualMachines and listChildren use
        // getTopLevelByDiscoveryItem, so this view can also include subsites.
        if (candidateRoot instanceof Office365DiscoveryItem) {
          items =
              this.sharePointService.getByDiscoveryItem((Office365DiscoveryItem) candidateRoot);
        } else {
          throw new FeatureNotSupportedException();
        }
      } else {

        // The pair "discoveryItem" and the root is passed on to the lookup to limit results to
        // that discovery item; an empty filter lists all of its sites sorted by name.
        if (candidateRoot != null) {
          if (candidateRoot instanceof Office365DiscoveryItem) {
            items = this.loadFilteredIf(SharePoint.class, filter, "discoveryItem", candidateRoot);
          } else {
            throw new FeatureNotSupportedException();
          }
        } else {
          items = this.loadFilteredIf(SharePoint.class, filter);
        }
      }

      this.processNodes(items, context);
      return root.getChildren();
    } catch (Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Lists user mailboxes: the same three ways of choosing items as the SharePoint view, with
   * mailboxes of owner type GROUP removed in every path.
   */
  private List<InventoryNode> collectOffice365MailboxesEnvironmentView(
          @N Identifiable candidateRoot, @N String filter, Boolean isSearch) throws InventoryCollectorException {
    try {
      boolean isFiltered = filter != null && !filter.isEmpty();
      if (candidateRoot != null && isFiltered && !isSearch) {
        throw new FeatureNotSupportedException();
      }

      InventoryNode root =
          candidateRoot == null
              ? new InventoryNodeImpl()
              : this.inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
      root.setChildren(new ArrayList<>(5));
      InventoryCollectContext context =
          new InventoryCollectContext(root, this.inventoryNodeService, false);
      List<ExchangeMailbox> items;
      // Browse needs a discovery item root; search may have a root or not.
      if (!isSearch) {

        if (candidateRoot instanceof Office365DiscoveryItem) {
          items =
              this.exchangeMailboxService.getByDiscoveryItem((Office365DiscoveryItem) candidateRoot);
          // Owner type GROUP is removed here; calling equals on the owner type means a null owner
          // type raises NullPointerException in this path.
          items.removeIf(n -> n.getOwnerType().equals(Office365Constants.OWNER_TYPE.GROUP));
        } else {
          throw new FeatureNotSupportedException();
        }
      } else {

        if (candidateRoot != null) {
          if (candidateRoot instanceof Office365DiscoveryItem) {
            items = this.loadFilteredIf(ExchangeMailbox.class, filter, "discoveryItem", candidateRoot);
            items.removeIf(n -> n.getOwnerType().equals(Office365Constants.OWNER_TYPE.GROUP));
          } else {
            throw new FeatureNotSupportedException();
          }
        } else {
          // Without a root, every mailbox matching the filter is loaded, or all of them sorted by
          // name when the filter is empty.
          items = this.loadFilteredIf(ExchangeMailbox.class, filter);
          // With the constant on the left, a mailbox whose owner type is null is kept in this path
          // instead of raising an exception.
          items.removeIf(n -> Office365Constants.OWNER_TYPE.GROUP.equals(n.getOwnerType()));
        }
      }

      this.processNodes(items, context);
      return root.getChildren();
    } catch (Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Lists group mailboxes; the same structure as the mailbox view, but with owner type USER
   * removed instead of GROUP.
   */
  private List<InventoryNode> collectOffice365GroupsEnvironmentView(
          @N Identifiable candidateRoot, @N String filter, Boolean isSearch) throws InventoryCollectorException {
    try {
      boolean isFiltered = filter != null && !filter.isEmpty();
      if (candidateRoot != null && isFiltered && !isSearch) {
        throw new FeatureNotSupportedException();
      }

      InventoryNode root =
          candidateRoot == null
              ? new InventoryNodeImpl()
              : this.inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
      root.setChildren(new ArrayList<>(5));
      InventoryCollectContext context =
          new InventoryCollectContext(root, this.inventoryNodeService, false);
      List<ExchangeMailbox> items;
      if (!isSearch) {

        if (candidateRoot instanceof Office365DiscoveryItem) {
          items =
                  this.exchangeMailboxService.getByDiscoveryItem((Office365DiscoveryItem) candidateRoot);
          // Owner type USER is removed, so GROUP and any other owner type stay.
          items.removeIf(n -> n.getOwnerType().equals(Office365Constants.OWNER_TYPE.USER));
        } else {
          throw new FeatureNotSupportedException();
        }
      } else {

        if (candidateRoot != null) {
          if (candidateRoot instanceof Office365DiscoveryItem) {
            items = this.loadFilteredIf(ExchangeMailbox.class, filter, "discoveryItem", candidateRoot);
            items.removeIf(n -> n.getOwnerType().equals(Office365Constants.OWNER_TYPE.USER));
          } else {
            throw new FeatureNotSupportedException();
          }
        } else {
          items = this.loadFilteredIf(ExchangeMailbox.class, filter);
          // A null owner type is kept here, because equals is called on the constant.
          items.removeIf(n -> Office365Constants.OWNER_TYPE.USER.equals(n.getOwnerType()));
        }
      }

      this.processNodes(items, context);
      return root.getChildren();
    } catch (Throwable t) {
        throw new InventoryCollectorException(t);
    }
  }

  /**
   * Lists teams; the same three ways of choosing items as the SharePoint view, with no filtering
   * after loading.
   */
  private List<InventoryNode> collectOffice365TeamEnvironmentView(
          @N Identifiable candidateRoot, @N String filter, Boolean isSearch) throws InventoryCollectorException {
    try {
      boolean isFiltered = filter != null && !filter.isEmpty();
      if (candidateRoot != null && isFiltered && !isSearch) {
        throw new FeatureNotSupportedException();
      }

      InventoryNode root =
          candidateRoot == null
              ? new InventoryNodeImpl()
              : this.inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
      root.setChildren(new ArrayList<>(5));
      InventoryCollectContext context =
          new InventoryCollectContext(root, this.inventoryNodeService, false);
      List<Team> items;
      // Browse needs a discovery item root; search may have a root or not.
      if (!isSearch) {

        if (candidateRoot instanceof Office365DiscoveryItem) {
          items =
              this.teamService.getByDiscoveryItem((Office365DiscoveryItem) candidateRoot);
        } else {
          throw new FeatureNotSupportedException();
        }
      } else {

        if (candidateRoot != null) {
          if (candidateRoot instanceof Office365DiscoveryItem) {
            items = this.loadFilteredIf(Team.class, filter, "discoveryItem", candidateRoot);
          } else {
            throw new FeatureNotSupportedException();
          }
        } else {
          items = this.loadFilteredIf(Team.class, filter);
        }
      }

      this.processNodes(items, context);
      return root.getChildren();
    } catch (Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Lists OneDrives the same way as the team view: all drives of a discovery item when browsing,
   * or matches by partial name when searching, with or without the discovery-item limit.
   */
  private List<InventoryNode> collectOffice365OneDriveEnvironmentView(
          @N Identifiable candidateRoot, @N String filter, Boolean isSearch) throws InventoryCollectorException {
    try {
      boolean isFiltered = filter != null && !filter.isEmpty();
      if (candidateRoot != null && isFiltered && !isSearch) {
        throw new FeatureNotSupportedException();
      }

      InventoryNode root =
          candidateRoot == null
              ? new InventoryNodeImpl()
              : this.inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
      root.setChildren(new ArrayList<>(5));
      InventoryCollectContext context =
          new InventoryCollectContext(root, this.inventoryNodeService, false);
      List<OneDrive> sharePoints;
      if (!isSearch) {

        if (candidateRoot instanceof Office365DiscoveryItem) {
          sharePoints =
              this.oneDriveService.getByDiscoveryItem((Office365DiscoveryItem) candidateRoot);
        } else {
          throw new FeatureNotSupportedException();
        }
      } else {

        if (candidateRoot != null) {
          if (candidateRoot instanceof Office365DiscoveryItem) {
            sharePoints = this.loadFilteredIf(OneDrive.class, filter, "discoveryItem", candidateRoot);
          } else {
            throw new FeatureNotSupportedException();
          }
        } else {
          sharePoints = this.loadFilteredIf(OneDrive.class, filter);
        }
      }

      this.processNodes(sharePoints, context);
      return root.getChildren();
    } catch (Throwable t) {
        throw new InventoryCollectorException(t);
    }
  }

  /**
   * Chooses between the two lookups by the filter alone: a non-empty filter runs a partial-name
   * search, while null or "" returns all items sorted by name. In both cases any attribute name
   * and value pairs are passed on unchanged.
   */
  private <T extends Identifiable> List<T> loadFilteredIf(
          Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
    // The extra pairs must come in name, value order, as the callers pass "discoveryItem" with the
    // root entity.
    return filter != null && !filter.isEmpty()
            ? this.gr.searchByPartialName(clazz, filter, attrNameValuePairs)
            : this.gr.getSortedByName(clazz, attrNameValuePairs);
  }

  /**
   * Returns top-level type groups, those requested with parentTypeGroup null, after overwriting
   * each one's name with its localized text. It then keeps only those whose localized name
   * contains the filter, ignoring case.
   */
  private List<Office365TypeGroup> loadOffice365TypeGroups(@N String filter) {
    // setName changes the loaded type groups themselves, and filtering runs on the translated
    // name. For example, filter "Mail" and localized name "User Mailboxes" become "mail" and "user
    // mailboxes", which matches. An empty or null filter keeps every group, and the raw List cast
    // ends the stream's typing.
    return (List) this.gr
        .getSortedByName(Office365TypeGroup.class, new Object[] {"parentTypeGroup", null})
        .stream()
        .map(
            office365TypeGroup ->
                office365TypeGroup.setName(
                    Lang.get(office365TypeGroup.getLocalizationKey())))
        .filter(
            office365TypeGroup ->
                StringUtils.isEmpty(filter)
                    || office365TypeGroup
                        .getName()
                        .toLowerCase()
                        .contains(filter.toLowerCase()))
        .collect(Collectors.toList());
  }

  /**
   * Adds one new child node per item to the given node, in the items' order; unlike processNodes,
   * a null collection raises NullPointerException.
   */
  private void appendTo(InventoryNode node, Collection<? extends Identifiable> items)
      throws InventoryNodeFactoryException {
    // A node-factory failure stops the loop, leaving the children added so far on the node.
    for (final Identifiable item : items) {
      node.addChild(this.inventoryNodeService.create(item));
    }
  }

  /**
   * Passes each object to the shared context, which builds or reuses its node inside the tree
   * under the context's root.
   */
  private void processNodes(
      Collection<? extends Identifiable> objects, InventoryCollectContext context)
      throws InventoryNodeFactoryException {
    // A null list is skipped, so a lookup that returns null adds nothing instead of failing.
    if (objects != null) {
      for (final Identifiable o : objects) {
        context.getOrCreateNode(o);
      }
    }
  }
}
