/*
 * Serves user lookups and state changes for the authentication layer, on top of a generic resolver
 * field and a DAO. Nearly every public method runs in its own transaction and wraps any Throwable
 * in UserServiceException, so callers handle one checked exception type. Login handling links two
 * methods: getByUsername first rewrites a backslash-style login into the @ form via
 * getLoginNameWithActiveDirectoryUpnFormat, then ranks matches by state. The write methods keep
 * paired fields in step, such as the disabled flag and the state enum, or an email address and its
 * verification status.
 */
package com.company.product.services.authentication.user;

import com.company.product.PlatformConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.PasswordGenerator;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService {

  @Autowired
  private GenericResolver gr;

  @Autowired
  private UserDao userDao;

  /**
   * Shared restriction passed to the type-based list lookups getByTenantAndType and getByType.
   */
  private static final Restriction DEFAULT_RESTRICTION=new Restriction("type", true, true);
  /**
   * A login containing this character is treated as already being in user@domain form.
   */
  private static final String ACTIVE_DIRECTORY_UPN_FORMAT = "@";
  /**
   * The Java literal is a single backslash, which marks the domain-and-user login form that gets
   * rewritten.
   */
  private static final String ACTIVE_DIRECTORY_SAM_FORMAT = "\\";

  /**
   * Runs in a new transaction that rolls back on any Throwable, so the flag and the state are
   * saved together or not at all.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public void changeUserState(User user, boolean enable) throws UserServiceException {
    try {
      // Works on the user returned by reattach rather than on the argument, so the changes below
      // apply to that instance.
      user = gr.reattach(user);

      // Both fields are set from the same argument: enable=true gives disabled=false and ENABLED,
      // and enable=false gives disabled=true and DISABLED.
      user.setDisabled(!enable);
      user.setState(enable ? User.STATE.ENABLED : User.STATE.DISABLED);
      gr.save(user);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public User getByLogin(String login) throws UserServiceException {
    try{
      return gr.getSingleByAttribute(User.class, null, "login", login);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * This is not read-only because the first call for a user may generate and save a password.
   */
  @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
  public String getApplicationPassword(Long id) throws UserServiceException {
    try {
      User user = gr.getSingleByAttribute(User.class, null, "id", id);

      // The password is created lazily, only once per user; later calls find it set and return the
      // stored value unchanged.
      if (user.getActiveDcAppPassword() == null) {
        user.setActiveDcAppPassword(PasswordGenerator.generateActiveDcAppPassword());
        gr.save(user);
      }
      return user.getActiveDcAppPassword();
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<User> getByLoginIgnoreCase(String login) throws UserServiceException {
    try {
      return gr.getMultipleByAttribute(User.class, Restriction.ignoreCaseEq(), "login", login);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public User getByUsername(String login) throws UserServiceException {
    try{
      // Backslash logins are converted first, so both login forms are matched against the @ form.
      login=getLoginNameWithActiveDirectoryUpnFormat(login);
      // Only logins containing @ are lowercased: "Alice@Corp" is searched as "alice@corp", while
      // "Alice" is searched as given.
      List<User> users = gr.getMultipleByAttribute(User.class, null, "login", login.contains(ACTIVE_DIRECTORY_UPN_FORMAT) ? login.toLowerCase():login);
      //at first return active user
      Optional<User> first = users.stream().filter(u -> User.STATE.ENABLED==u.getState()).findFirst();
      if(first.isPresent()){
        return first.get();
      }
      //return disabled user
      Optional<User> second = users.stream().filter(u -> User.STATE.DISABLED==u.getState()).findFirst();
      if(second.isPresent()){
        return second.get();
      }
      //return deleted user
      Optional<User> third = users.stream().filter(u -> User.STATE.DELETED==u.getState()).findFirst();
      return third.orElse(null);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }


  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<User> getAdminGuestSystemUsersByTenant(Tenant tenant) throws UserServiceException{
    try{
      List<FilterCriterion> criteria = new ArrayList<FilterCriterion>();

      criteria.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant));

      FilterCriterion typeFilter = FilterCriterion.create("type", FilterCriterion.TYPE.IN, Arrays.asList(User.TYPE.ADMIN, User.TYPE.GUEST, User.TYPE.SYSTEM));
      criteria.add(typeFilter);
      ListResult list = gr.getList(User.class, Filter.create(criteria));
      // An empty result still gives a new empty list, so callers never receive null here.
      return list.getTotalCount()>0?list.getList(): new ArrayList<User>();
    } catch(Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<User> getByTenantAndType(String tid, User.TYPE type) throws UserServiceException {
    try{
      List<Tenant> tenants = gr.getMultipleByAttribute(Tenant.class, null, "uuid", tid);
      // If no tenant has this uuid, null is passed as the tenant value; if several match, the
      // first one is used.
      return gr.getMultipleByAttribute(User.class, DEFAULT_RESTRICTION, "tenant", CollectionUtils.isNotEmpty(tenants)?tenants.get(0):null, "type", type);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<User> getByType(User.TYPE type) throws UserServiceException {
    try{
      return gr.getMultipleByAttribute(User.class, DEFAULT_RESTRICTION, "type", type);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  /**
   * Every step below shares one new transaction that rolls back on any Throwable, so a partial
   * tenant cleanup is never committed.
   */
  @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public void removeByTenant(String tid) throws UserServiceException {
    try{
      Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tid);
      if(tenant==null){
        // This exception is thrown inside the try block, so the catch below wraps it in a second
        // UserServiceException.
        throw new UserServiceException(tid + " is invalid tenant uuid.");
      }

      List<User> users = gr.getMultipleByAttribute(User.class, null, "tenant", tenant);
      if (CollectionUtils.isNotEmpty(users)) {
        List<User> adUsers = users.stream().filter(u -> User.TYPE.ACTIVE_DIRECTORY == u.getType())
            .collect(Collectors.toList());
        // localUser holds every user that is not of type ACTIVE_DIRECTORY.
        Collection<User> localUser = CollectionUtils.removeAll(users, adUsers);

        // Remote tenants keep all their user rows, which are marked deleted; local tenants keep
        // only the marked Active Directory users, and their other users are removed.
        if (tenant.isRemoteTenant()) {
        	UserRoleUtils.markDeletedUsers(users, false);
        	gr.save(users);
        } else {
          UserRoleUtils.markDeletedUsers(adUsers, false);
          gr.save(adUsers);
          gr.remove(localUser);
        }
      }
      // Groups and roles are handled even when the tenant has no users: groups are marked deleted
      // and roles are removed.
      List<ADGroup> groups = gr.getMultipleByAttribute(ADGroup.class, null, "tenant", tenant);
      UserRoleUtils.markDeletedForADGroups(groups, false);
      gr.save(groups);
      gr.removeByAttribute(Role.class, null, "tenant", tenant);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<User> getByEmail(String email) throws UserServiceException {
    try{
      return gr.getMultipleByAttribute(User.class, null, "email", email);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public User getById(Long userId) throws UserServiceException {
    try{
      // This id is checked before the validity test, so it never reaches isValidId and is resolved
      // through a fixed login instead of by primary key.
      if(PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(userId)){
        return gr.getSingleByAttribute(User.class, null, "login", "8A9E9ED63750271B0137502757F80001");
      }
      // Ids that fail validation are rejected before any lookup, with a localized message wrapped
      // in UserServiceException.
      if(!ValidationUtils.isValidId(userId)){
        throw new FeatureNotSupportedException(Lang.get("services.auth.invalid.user.id"));
      }
      return gr.get(User.class, userId);
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public boolean showChatBubble(User user) throws UserServiceException {
    try{
      // A null counter counts as 0.
      int currentShowChatBubbleDisplayedCount=user.getChatBubbleDisplayedCount()!=null?user.getChatBubbleDisplayedCount():0;
      // At or above the maximum the method returns false and saves nothing; below it, the counter
      // grows by one. For example, a null counter is saved as 1 and the method returns true.
      if(currentShowChatBubbleDisplayedCount>=User.MAX_CHAT_BUBBLE_DISPLAYED_COUNT){
        return false;
      }
      currentShowChatBubbleDisplayedCount++;
      user.setChatBubbleDisplayedCount(currentShowChatBubbleDisplayedCount);
      gr.save(user);
      return true;
    } catch (Throwable t) {
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true)
  public List<User> getByTenant(Tenant tenant) throws UserServiceException {
    try{
      // Both conditions are joined with AND, so this lists the tenant's users in any state except
      // DELETED.
      FilterCriterion criterion = new FilterCriterion()
              .setType(FilterCriterion.TYPE.AND)
              .setCriteria(
                      FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
                      , FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED));
      return gr.getList(User.class, Filter.create(criterion)).getList();
    }catch (Throwable t){
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = true)
  public Integer getByTenantCount(Tenant tenant) throws UserServiceException {
    try{
      // Uses the same criteria as getByTenant, so the count matches the size of that list.
      FilterCriterion criterion = new FilterCriterion()
              .setType(FilterCriterion.TYPE.AND)
              .setCriteria(
                      FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
                      , FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED));
      return gr.getInstanceCount(User.class, Filter.create(criterion));
    }catch (Throwable t){
      throw new UserServiceException(t);
    }
  }

  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void markEmailVerified(User user, boolean isPrimaryEmail, String email) throws UserServiceException {
    try{
      user = gr.reattach(user);
      // A primary address replaces email; any other address is stored as the alternative only if
      // it differs from the current email, so one address is not kept twice.
      if(isPrimaryEmail){
        user.setEmail(email);
      } else if(!Objects.equals(user.getEmail(), email)){
        user.setAlternativeEmail(email);
      }

      // The email status is set to VERIFIED in either branch, including when the alternative
      // address was left unchanged.
      user.getTwoFaInfo().setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS.VERIFIED);
      gr.save(user);
    } catch(Throwable e){
      throw new UserServiceException(e);
    }
  }

  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void resetTwoFaForAllUsers() throws UserServiceException {
    try{
      userDao.resetTwoFaForAllUsers();
    } catch(Throwable e){
      throw new UserServiceException(e);
    }
  }

  /**
   * Unlike the other lookups, this one has no transaction annotation and no exception wrapping,
   * and it matches only ENABLED users with this exact login.
   */
  public User getByEnabledUserByLoginName(String login) {
    return gr.getSingleByAttribute(User.class, null,
        "login", login,
        "state", User.STATE.ENABLED);
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public User getOldestMasterTenantUserWithEmail() throws UserServiceException {
    try{
      // Selects users with no tenant, with an email, and of type ADMIN or NORMAL, sorted on added
      // and limited to one row.
      ListResult list = gr.getList(User.class
          , Filter.create(
              FilterCriterion.create("tenant", FilterCriterion.TYPE.NULL)
              , FilterCriterion.create("email", FilterCriterion.TYPE.NOT_NULL)
              , FilterCriterion.create("type", FilterCriterion.TYPE.IN, Arrays.asList(User.TYPE.ADMIN, User.TYPE.NORMAL)))
                .setCount(1)
                .withSort("added", true)
          );
      // Returns null when nothing matches; otherwise it returns the single row the sorted query
      // produced.
      return list.getTotalCount()>0?(User) list.getList().get(0):null;
    } catch(Throwable e){
      throw new UserServiceException(e);
    }
  }

  /**
   * login must not be null. A login already containing @, or one without a backslash, is returned
   * unchanged.
   */
  public String getLoginNameWithActiveDirectoryUpnFormat(String login) {
    if (!login.contains(ACTIVE_DIRECTORY_UPN_FORMAT) && login.contains(ACTIVE_DIRECTORY_SAM_FORMAT)) {
      // The login is split into username and domain and joined as username@domain; a split giving
      // alice and corp yields "alice@corp".
      Pair<String, String> pairs = LdapManagementService.extractUsernameAndDomain(login);
      login = new StringBuilder().append(pairs.getOne()).append(ACTIVE_DIRECTORY_UPN_FORMAT)
              .append(pairs.getTwo()).toString();
    }
    return login;
  }
}
