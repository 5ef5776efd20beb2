package com.company.product.services.core.dao;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.utils.hibernate.HibernateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.sql.JoinType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reads and writes the entities through the Hibernate session factory, in the current transaction
 * or in one that it opens when none runs. A failure of the session (a PersistenceException), after
 * which Hibernate's session can't go on, rolls back the transaction, the caller's too; another
 * failure leaves the caller's transaction to the caller, and that of a closure or callback rolls
 * back the transaction that the call opened. The calls "InNew" fail in a transaction of their own.
 * The lists by filter only read: their failed query leaves the caller's transaction to the caller.
 *
 * <p>The attribute queries take their conditions as name and value pairs: a null value matches a
 * null attribute, a collection or an array matches any of its elements, and any other value must
 * be equal. An attribute below an association, such as "activity.id", is joined under the
 * association's name.
 */
@Repository
@Transactional(rollbackFor = PersistenceException.class, noRollbackFor = Throwable.class)
@SuppressWarnings("unchecked")
public class GenericResolver {

    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String UUID = "uuid";

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("transactionManager")
    private PlatformTransactionManager transactionManager;

    /* ---------------------------------------------------------------------------------------------
     * Transactions
     * ------------------------------------------------------------------------------------------- */

    public void read(ExecuteClosure closure) throws Exception {
        inTransaction(true, false, toReturning(closure));
    }

    @Transactional(noRollbackFor = Throwable.class)
    public void readInNew(ExecuteClosure closure) throws Exception {
        inTransaction(true, true, toReturning(closure));
    }

    public <T> T readAndReturn(ExecuteAndReturnClosure closure) throws Exception {
        return inTransaction(true, false, closure);
    }

    @Transactional(noRollbackFor = Throwable.class)
    public <T> T readAndReturnInNew(ExecuteAndReturnClosure closure) throws Exception {
        return inTransaction(true, true, closure);
    }

    public void write(ExecuteClosure closure) throws Exception {
        inTransaction(false, false, toReturning(closure));
    }

    @Transactional(noRollbackFor = Throwable.class)
    public void writeInNew(ExecuteClosure closure) throws Exception {
        inTransaction(false, true, toReturning(closure));
    }

    public <T> T writeAndReturn(ExecuteAndReturnClosure closure) throws Exception {
        return inTransaction(false, false, closure);
    }

    private static ExecuteAndReturnClosure toReturning(ExecuteClosure closure) {
        return new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                closure.execute();
                return null;
            }
        };
    }

    /**
     * Runs the closure in the transaction of the call, or in a new one when asked. A failure of the
     * closure is thrown as it is; it rolls back the transaction that it ran in when the call opened
     * that transaction.
     */
    private <T> T inTransaction(boolean readOnly, boolean requiresNew, ExecuteAndReturnClosure closure) throws Exception {
        if (!requiresNew) {
            try {
                return closure.execute();
            } catch (Exception | Error e) {
                rollBackOwnTransaction();
                throw e;
            }
        }
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setReadOnly(readOnly);
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        try {
            return template.execute(status -> {
                try {
                    return closure.<T>execute();
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Exception e) {
                    throw new CheckedExceptionHolder(e);
                }
            });
        } catch (CheckedExceptionHolder holder) {
            throw holder.exception;
        }
    }

    private static final class CheckedExceptionHolder extends RuntimeException {
        private final Exception exception;

        CheckedExceptionHolder(Exception exception) {
            super(exception);
            this.exception = exception;
        }
    }

    /**
     * Marks the transaction that the call through this resolver's proxy opened for rollback, which
     * then ends without an error of its own.
     */
    private static void rollBackOwnTransaction() {
        if (isNewTransaction()) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    /* ---------------------------------------------------------------------------------------------
     * Single items
     * ------------------------------------------------------------------------------------------- */

    public <T> T get(Class<T> clazz, Long id) {
        if (id == null) {
            return null;
        }
        return session().get(clazz, id);
    }

    /**
     * The item with the id written as text, as ids are kept in text columns.
     */
    public <T> T get(Class<T> clazz, String id) {
        return id == null ? null : get(clazz, Long.valueOf(id));
    }

    /**
     * The items with the ids that exist, in the order of the ids.
     */
    public <T> List<T> get(Class<T> clazz, Collection<Long> ids) {
        List<T> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        for (Long id : ids) {
            T item = get(clazz, id);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public <T> List<T> get(Class<T> clazz, Long[] ids) {
        return get(clazz, ids == null ? null : Arrays.asList(ids));
    }

    public boolean exists(Class<?> clazz, Long id) {
        if (id == null) {
            return false;
        }
        Criteria criteria = session().createCriteria(clazz).add(Restrictions.idEq(id)).setProjection(Projections.rowCount());
        return ((Number) criteria.uniqueResult()).longValue() > 0;
    }

    public boolean exists(Class<?> clazz, Object... attrNameValuePairs) {
        return getInstanceCount(clazz, null, attrNameValuePairs) > 0;
    }

    public <T> T getByUuid(Class<T> clazz, String uuid) {
        return getSingleByAttribute(clazz, null, UUID, uuid);
    }

    @Transactional(noRollbackFor = Throwable.class)
    public <T> T getByUuidInNew(Class<T> clazz, String uuid) throws Exception {
        return readAndReturnInNew(new ExecuteAndReturnClosure() {
            @Override
            public <R> R execute() {
                return (R) getByUuid(clazz, uuid);
            }
        });
    }

    public <T> T getByName(Class<T> clazz, String name) {
        return getSingleByAttribute(clazz, null, NAME, name);
    }

    /**
     * The one item that matches, or null. More than one match is an error unless the restriction
     * sorts or limits the result, in which case the first one is returned.
     */
    public <T> T getSingleByAttribute(Class<T> clazz, Restriction restriction, Object... attrNameValuePairs) {
        List<T> list = getMultipleByAttribute(clazz, restriction, attrNameValuePairs);
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() > 1 && (restriction == null || (!restriction.hasSorts() && restriction.getMaxResults() == null))) {
            throw new NonUniqueItemException("More than one " + clazz.getSimpleName() + " matches "
                    + Arrays.toString(attrNameValuePairs) + ": " + list.size());
        }
        return list.get(0);
    }

    /**
     * The item as it is in the current session: the item itself when the session holds it, else
     * the item read again by its id (null when it no longer exists). A collection gives a list of
     * its items so reattached. When no transaction runs, the session ends with this call: the item
     * read again then comes with its relations loaded, so they can still be read.
     */
    public <S, T extends S> T reattach(S item) {
        if (item == null) {
            return null;
        }
        if (item instanceof Collection) {
            List<Object> result = new ArrayList<>(((Collection<?>) item).size());
            for (Object element : (Collection<?>) item) {
                Object local = reattach(element);
                if (local != null) {
                    result.add(local);
                }
            }
            return (T) result;
        }
        Session session = session();
        if (session.contains(item)) {
            return (T) item;
        }
        Serializable id = (Serializable) sessionFactory.getPersistenceUnitUtil().getIdentifier(item);
        if (id == null) {
            return (T) item;
        }
        Object local = session.get(HibernateProxyHelper.getClassWithoutInitializingProxy(item), id);
        if (local != null && isNewTransaction()) {
            for (Object relation : ((SessionImplementor) session).getEntityPersister(null, local).getPropertyValues(local)) {
                Hibernate.initialize(relation);
            }
        }
        return (T) local;
    }

    /**
     * Whether the call through this resolver's proxy opened the transaction, whose session then
     * ends with the call.
     */
    private static boolean isNewTransaction() {
        try {
            return TransactionAspectSupport.currentTransactionStatus().isNewTransaction();
        } catch (NoTransactionException e) {
            return false;
        }
    }

    /**
     * Loads the lazy parts of an item or collection, so they can be read after the session ends.
     */
    public void initialize(Object item) {
        if (item instanceof Collection) {
            Hibernate.initialize(item);
            for (Object element : (Collection<?>) item) {
                Hibernate.initialize(element);
            }
        } else {
            Hibernate.initialize(item);
        }
    }

    /**
     * Takes the items out of the session, so later changes to them are not saved.
     */
    public void detach(Object... items) {
        Session session = session();
        for (Object item : flatten(items)) {
            session.evict(item);
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Saving and removing
     * ------------------------------------------------------------------------------------------- */

    /**
     * Saves a new or changed item, or each item of a collection or array, and returns what it was
     * given.
     */
    public <T> T save(T item) {
        Session session = session();
        for (Object element : flatten(item)) {
            session.saveOrUpdate(element);
        }
        return item;
    }

    public <T> T saveAndFlush(T item) {
        save(item);
        session().flush();
        return item;
    }

    /**
     * Saves the item in a transaction of its own; saving throws no checked exception.
     */
    @Transactional(noRollbackFor = Throwable.class)
    public <T> T saveInNew(T item) {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        template.executeWithoutResult(status -> save(item));
        return item;
    }

    public void remove(Object... items) {
        Session session = session();
        for (Object item : flatten(items)) {
            Object local = session.contains(item) ? item : reattach(item);
            if (local != null) {
                session.delete(local);
            }
        }
    }

    public void removeAndFlush(Object... items) {
        remove(items);
        session().flush();
    }

    /**
     * Like removeAndFlush, with H2's undo log switched off, for items with large dependent data.
     */
    public void removeAndFlushWithoutH2UndoLog(Object... items) {
        HibernateUtils.runWithoutH2UndoLog(session(), () -> removeAndFlush(items));
    }

    @Transactional(noRollbackFor = Throwable.class)
    public void removeInNew(Object... items) throws Exception {
        writeInNew(() -> removeAndFlush(items));
    }

    /**
     * Removes every item that matches and returns how many there were.
     */
    public int removeByAttribute(Class<?> clazz, Restriction restriction, Object... attrNameValuePairs) {
        return removeByAttribute(clazz, null, restriction, attrNameValuePairs);
    }

    /**
     * Like removeByAttribute; the callback, if any, gets each item before it is removed.
     */
    public <T> int removeByAttribute(Class<T> clazz, IteratorCallback<T> beforeRemove, Restriction restriction,
                                     Object... attrNameValuePairs) {
        List<T> list = getMultipleByAttribute(clazz, restriction, attrNameValuePairs);
        Session session = session();
        for (T item : list) {
            if (beforeRemove != null) {
                beforeRemove.process(item);
            }
            session.delete(item);
        }
        return list.size();
    }

    private static List<Object> flatten(Object... items) {
        List<Object> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (Object item : items) {
            if (item == null) {
                continue;
            }
            if (item instanceof Collection) {
                result.addAll(flatten(((Collection<?>) item).toArray()));
            } else if (item instanceof Object[]) {
                result.addAll(flatten((Object[]) item));
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /* ---------------------------------------------------------------------------------------------
     * Lists by attribute
     * ------------------------------------------------------------------------------------------- */

    public <T> List<T> getAll(Class<T> clazz) {
        return getMultipleByAttribute(clazz, null);
    }

    public <T> List<T> getAllSortedByName(Class<T> clazz) {
        return getMultipleByAttribute(clazz, Restriction.NAME_ASC_CI);
    }

    @Transactional(noRollbackFor = Throwable.class)
    public <T> List<T> getAllSortedByNameInNew(Class<T> clazz) throws Exception {
        return readAndReturnInNew(new ExecuteAndReturnClosure() {
            @Override
            public <R> R execute() {
                return (R) getAllSortedByName(clazz);
            }
        });
    }

    public <T> List<T> getAllSortedBy(Class<T> clazz, String attribute) {
        return getMultipleByAttribute(clazz, Restriction.asc(attribute));
    }

    public <T> List<T> getSortedByName(Class<T> clazz, Object... attrNameValuePairs) {
        return getMultipleByAttribute(clazz, Restriction.NAME_ASC_CI, attrNameValuePairs);
    }

    public <T> List<T> getMultipleByAttribute(Class<T> clazz, Restriction restriction, Object... attrNameValuePairs) {
        return createCriteria(clazz, restriction, attrNameValuePairs).list();
    }

    /**
     * The items whose name holds the text, ignoring case, sorted by name.
     */
    public <T> List<T> searchByPartialName(Class<T> clazz, String searchString, Object... attrNameValuePairs) {
        return searchSortedByName(clazz, NAME, searchString, MatchMode.ANYWHERE, attrNameValuePairs);
    }

    public <T> List<T> searchByStartingSortedByName(Class<T> clazz, String attribute, String searchString) {
        return searchSortedByName(clazz, attribute, searchString, MatchMode.START);
    }

    public <T> List<T> searchByPartialSortedByName(Class<T> clazz, String attribute, String searchString) {
        return searchSortedByName(clazz, attribute, searchString, MatchMode.ANYWHERE);
    }

    public <T> List<T> searchByEndingSortedByName(Class<T> clazz, String attribute, String searchString) {
        return searchSortedByName(clazz, attribute, searchString, MatchMode.END);
    }

    private <T> List<T> searchSortedByName(Class<T> clazz, String attribute, String searchString, MatchMode mode,
                                           Object... attrNameValuePairs) {
        Criteria criteria = createCriteria(clazz, Restriction.NAME_ASC_CI, attrNameValuePairs);
        Set<String> aliases = new HashSet<>();
        joinPath(criteria, clazz, attribute, aliases);
        criteria.add(Restrictions.ilike(attribute, searchString == null ? "" : searchString, mode));
        return criteria.list();
    }

    public <T> void iterateAll(Class<T> clazz, IteratorCallback<T> callback) {
        iterateMultipleByAttribute(clazz, callback, null);
    }

    public <T> void iterateAllSortedByName(Class<T> clazz, IteratorCallback<T> callback) {
        iterateMultipleByAttribute(clazz, callback, Restriction.NAME_ASC_CI);
    }

    /**
     * Like iterateAll, in a writing transaction, so the changes that the callback makes are saved.
     */
    public <T> void iterateAllWithUpdate(Class<T> clazz, IteratorCallback<T> callback) {
        inTransactionUnchecked(() -> iterate(createCriteria(clazz, null).list(), callback));
    }

    public <T> void iterateMultipleByAttribute(Class<T> clazz, IteratorCallback<T> callback, Restriction restriction,
                                               Object... attrNameValuePairs) {
        inTransactionUnchecked(() -> iterate(createCriteria(clazz, restriction, attrNameValuePairs).list(), callback));
    }

    public <T> void iterateMultipleByFilter(Class<T> clazz, IteratorCallback<T> callback, Filter filter) {
        inTransactionUnchecked(() -> iterate(page(createCriteria(clazz, filter, true).list(), filter), callback));
    }

    private static <T> void iterate(List<?> list, IteratorCallback<T> callback) {
        for (Object item : list) {
            callback.process((T) item);
        }
    }

    private void inTransactionUnchecked(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException | Error e) {
            rollBackOwnTransaction();
            throw e;
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Counts, sums and values
     * ------------------------------------------------------------------------------------------- */

    public Integer getInstanceCount(Class<?> clazz) {
        return getInstanceCount(clazz, null, new Object[0]);
    }

    public Integer getInstanceCount(Class<?> clazz, Filter filter) {
        Criteria criteria = createCriteria(clazz, filter, false);
        criteria.setProjection(filter != null && filter.isUniqueResults() ? Projections.countDistinct(ID) : Projections.rowCount());
        return ((Number) criteria.uniqueResult()).intValue();
    }

    public Integer getInstanceCount(Class<?> clazz, Restriction restriction, Object... attrNameValuePairs) {
        Criteria criteria = createCriteria(clazz, withoutSorts(restriction), attrNameValuePairs);
        criteria.setProjection(Projections.rowCount());
        return ((Number) criteria.uniqueResult()).intValue();
    }

    /**
     * Rows of [category value, count] for the items that match.
     */
    public List<Object[]> getInstanceCountByCategory(Class<?> clazz, Restriction restriction, String categoryField,
                                                     Object... attrNameValuePairs) {
        return getInstanceCountByCategories(clazz, restriction, Arrays.asList(categoryField), attrNameValuePairs);
    }

    /**
     * Rows of [first category value, second category value, ..., count] for the items that match.
     */
    public List<Object[]> getInstanceCountByCategories(Class<?> clazz, Restriction restriction, List<String> categoryFields,
                                                       Object... attrNameValuePairs) {
        Set<String> aliases = new HashSet<>();
        Criteria criteria = createCriteria(clazz, withoutSorts(restriction), aliases, attrNameValuePairs);
        ProjectionList projection = Projections.projectionList();
        for (String field : categoryFields) {
            joinPath(criteria, clazz, field, aliases);
            projection.add(Projections.groupProperty(field));
        }
        projection.add(Projections.rowCount());
        criteria.setProjection(projection);
        List<Object[]> rows = new ArrayList<>();
        for (Object row : criteria.list()) {
            rows.add(row instanceof Object[] ? (Object[]) row : new Object[]{row});
        }
        return rows;
    }

    /**
     * The sum of a numeric attribute over the items that match, 0 when none does.
     */
    public Long getSum(Class<?> clazz, Filter filter, String sumField, Object... attrNameValuePairs) {
        Set<String> aliases = new HashSet<>();
        Criteria criteria = createCriteria(clazz, filter, false, aliases);
        addAttributeConditions(criteria, clazz, null, attrNameValuePairs, aliases);
        criteria.setProjection(Projections.sum(sumField));
        Object sum = criteria.uniqueResult();
        return sum == null ? 0L : ((Number) sum).longValue();
    }

    /**
     * The distinct values of an attribute over all the items.
     */
    public <V> List<V> getUniqueValues(Class<?> clazz, String field) {
        Criteria criteria = session().createCriteria(clazz);
        joinPath(criteria, clazz, field, new HashSet<>());
        criteria.setProjection(Projections.distinct(Projections.property(field)));
        return criteria.list();
    }

    /* ---------------------------------------------------------------------------------------------
     * Lists by filter
     * ------------------------------------------------------------------------------------------- */

    @Transactional(noRollbackFor = Throwable.class)
    public <T> ListResult<T> getList(Class<T> clazz, Filter filter) {
        Integer total = getInstanceCount(clazz, filter);
        if (total == 0) {
            return new ListResult<>(0, new ArrayList<>());
        }
        return new ListResult<>(total, page(createCriteria(clazz, filter, true).list(), filter));
    }

    /**
     * Like getList, without counting all the matches: the total count is -1.
     */
    @Transactional(noRollbackFor = Throwable.class)
    public <T> ListResult<T> getListNoTotalCount(Class<T> clazz, Filter filter) {
        return new ListResult<>(-1, page(createCriteria(clazz, filter, true).list(), filter));
    }

    /**
     * The ids of the items that match, with the number of all matches.
     */
    @Transactional(noRollbackFor = Throwable.class)
    public ListResult<Long> getIdList(Class<?> clazz, Filter filter) {
        Integer total = getInstanceCount(clazz, filter);
        Criteria criteria = createCriteria(clazz, filter, true);
        criteria.setProjection(filter != null && filter.isUniqueResults() ? Projections.distinct(Projections.id()) : Projections.id());
        return new ListResult<>(total, page(criteria.list(), filter));
    }

    /**
     * The page of the listed items that the filter asks for. Unique results are paged here, once
     * their repeats are dropped, as a joined collection may give an item in several rows.
     */
    private static <T> List<T> page(List<T> list, Filter filter) {
        if (filter == null || !filter.isUniqueResults()) {
            return list;
        }
        int from = Math.min(Math.max(filter.getStart(), 0), list.size());
        int to = filter.getCount() > 0 ? from + Math.min(filter.getCount(), list.size() - from) : list.size();
        return new ArrayList<>(list.subList(from, to));
    }

    /* ---------------------------------------------------------------------------------------------
     * Building the queries
     * ------------------------------------------------------------------------------------------- */

    private static Restriction withoutSorts(Restriction restriction) {
        return restriction == null ? null : restriction.withoutSortsAndMax();
    }

    /**
     * A query of the class's items that gives each item once: the collections that the mapping
     * loads eagerly are read by selects of their own, not joined into the rows.
     */
    private Criteria newCriteria(Class<?> clazz) {
        Criteria criteria = session().createCriteria(clazz);
        ClassMetadata metadata = sessionFactory.getClassMetadata(clazz);
        for (String property : metadata == null ? new String[0] : metadata.getPropertyNames()) {
            if (metadata.getPropertyType(property).isCollectionType()) {
                criteria.setFetchMode(property, FetchMode.SELECT);
            }
        }
        return criteria;
    }

    private Criteria createCriteria(Class<?> clazz, Restriction restriction, Object... attrNameValuePairs) {
        return createCriteria(clazz, restriction, new HashSet<>(), attrNameValuePairs);
    }

    /**
     * The same query; every alias that it joins is added to aliases.
     */
    private Criteria createCriteria(Class<?> clazz, Restriction restriction, Set<String> aliases, Object[] attrNameValuePairs) {
        Criteria criteria = newCriteria(clazz);
        if (restriction != null) {
            for (String alias : restriction.getAliases()) {
                criteria.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
                aliases.add(alias);
            }
        }
        addAttributeConditions(criteria, clazz, restriction, attrNameValuePairs, aliases);
        if (restriction != null) {
            for (Restriction.Sort sort : restriction.getSorts()) {
                joinPath(criteria, clazz, sort.attribute, aliases);
                Order order = sort.asc ? Order.asc(sort.attribute) : Order.desc(sort.attribute);
                criteria.addOrder(sort.ignoreCase ? order.ignoreCase() : order);
            }
            if (restriction.getMaxResults() != null) {
                criteria.setMaxResults(restriction.getMaxResults());
            }
        }
        return criteria;
    }

    private void addAttributeConditions(Criteria criteria, Class<?> clazz, Restriction restriction, Object[] attrNameValuePairs,
                                        Set<String> aliases) {
        if (attrNameValuePairs == null || attrNameValuePairs.length == 0) {
            return;
        }
        if (attrNameValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Attribute names and values must come in pairs: " + Arrays.toString(attrNameValuePairs));
        }
        boolean ignoreCase = restriction != null && restriction.isIgnoreCaseEq();
        Junction junction = restriction != null && restriction.isDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
        for (int i = 0; i < attrNameValuePairs.length; i += 2) {
            String name = String.valueOf(attrNameValuePairs[i]);
            Object value = attrNameValuePairs[i + 1];
            joinPath(criteria, clazz, name, aliases);
            junction.add(attributeCondition(name, value, ignoreCase));
        }
        criteria.add(junction);
    }

    private static Criterion attributeCondition(String name, Object value, boolean ignoreCase) {
        if (value == null) {
            return Restrictions.isNull(name);
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, values);
        }
        if (ignoreCase && value instanceof String) {
            return Restrictions.eq(name, value).ignoreCase();
        }
        return Restrictions.eq(name, value);
    }

    private Criteria createCriteria(Class<?> clazz, Filter filter, boolean withPageAndSort) {
        return createCriteria(clazz, filter, withPageAndSort, new HashSet<>());
    }

    /**
     * The same query; every alias that it joins is added to aliases.
     */
    private Criteria createCriteria(Class<?> clazz, Filter filter, boolean withPageAndSort, Set<String> aliases) {
        Criteria criteria = newCriteria(clazz);
        if (filter == null) {
            return criteria;
        }
        for (String alias : filter.getAliases()) {
            if (aliases.add(alias)) {
                criteria.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
            }
        }
        for (FilterCriterion criterion : filter.getCriteria()) {
            criteria.add(toCriterion(criteria, clazz, criterion, aliases));
        }
        if (withPageAndSort) {
            List<String> sorts = filter.getSorts();
            List<Boolean> sortsAsc = filter.getSortsAsc();
            for (int i = 0; i < sorts.size(); i++) {
                String sort = sorts.get(i);
                if (sort == null || sort.isEmpty()) {
                    continue;
                }
                joinPath(criteria, clazz, sort, aliases);
                boolean asc = i >= sortsAsc.size() || sortsAsc.get(i) == null || sortsAsc.get(i);
                criteria.addOrder(asc ? Order.asc(sort) : Order.desc(sort));
            }
            if (filter.getStart() > 0 && !filter.isUniqueResults()) {
                criteria.setFirstResult(filter.getStart());
            }
            if (filter.getCount() > 0 && !filter.isUniqueResults()) {
                criteria.setMaxResults(filter.getCount());
            }
            if (filter.isUniqueResults()) {
                criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            }
        }
        return criteria;
    }

    private Criterion toCriterion(Criteria criteria, Class<?> clazz, FilterCriterion criterion, Set<String> aliases) {
        FilterCriterion.TYPE type = criterion.getType();
        if (type == null) {
            throw new IllegalArgumentException("Filter criterion without a type: " + criterion);
        }
        if (type == FilterCriterion.TYPE.AND || type == FilterCriterion.TYPE.OR) {
            Junction junction = type == FilterCriterion.TYPE.AND ? Restrictions.conjunction() : Restrictions.disjunction();
            for (FilterCriterion sub : criterion.getCriteria()) {
                junction.add(toCriterion(criteria, clazz, sub, aliases));
            }
            return junction;
        }
        String name = criterion.getName();
        joinPath(criteria, clazz, name, aliases);
        Object value = criterion.getValue();
        List<Object> values = criterion.getValues();
        if ((type == FilterCriterion.TYPE.IN || type == FilterCriterion.TYPE.NIN) && !values.isEmpty() && isValueCollection(clazz, name)) {
            // A collection of values matches by its elements, in a query of the ids, so that each item comes once.
            DetachedCriteria withAny = DetachedCriteria.forClass(clazz).createAlias(name, name)
                    .add(Restrictions.in(name + ".elements", values)).setProjection(Projections.id());
            return type == FilterCriterion.TYPE.IN ? Subqueries.propertyIn(ID, withAny) : Subqueries.propertyNotIn(ID, withAny);
        }
        switch (type) {
            case EQ:
                return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value);
            case IEQ:
                return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value).ignoreCase();
            case NEQ:
                return value == null ? Restrictions.isNotNull(name)
                        : Restrictions.or(Restrictions.ne(name, value), Restrictions.isNull(name));
            case INEQ:
                return value == null ? Restrictions.isNotNull(name)
                        : Restrictions.or(Restrictions.not(Restrictions.eq(name, value).ignoreCase()), Restrictions.isNull(name));
            case LIKE:
                return Restrictions.like(name, String.valueOf(value), MatchMode.ANYWHERE);
            case ILIKE:
                return Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE);
            case INOTLIKE:
                return Restrictions.not(Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE));
            case ISTARTWITH:
                return Restrictions.ilike(name, String.valueOf(value), MatchMode.START);
            case IENDWITH:
                return Restrictions.ilike(name, String.valueOf(value), MatchMode.END);
            case IN:
                return values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, values);
            case NIN:
                return values.isEmpty() ? Restrictions.sqlRestriction("1=1") : Restrictions.not(Restrictions.in(name, values));
            case GT:
                return Restrictions.gt(name, value);
            case GTE:
                return Restrictions.ge(name, value);
            case LT:
                return Restrictions.lt(name, value);
            case LTE:
                return Restrictions.le(name, value);
            case BETWEEN:
                if (values.size() < 2) {
                    throw new IllegalArgumentException("BETWEEN needs two values: " + criterion);
                }
                return Restrictions.between(name, values.get(0), values.get(1));
            case NULL:
                return Restrictions.isNull(name);
            case NOT_NULL:
                return Restrictions.isNotNull(name);
            case EMPTY:
                return Restrictions.isEmpty(name);
            default:
                throw new IllegalArgumentException("Unsupported filter criterion type " + type);
        }
    }

    /**
     * Joins the association that a dotted attribute path starts with, under the association's
     * name, unless it is joined already. Paths into embedded parts need no join.
     */
    private void joinPath(Criteria criteria, Class<?> clazz, String path, Set<String> aliases) {
        if (path == null) {
            return;
        }
        int dot = path.indexOf('.');
        if (dot <= 0) {
            return;
        }
        String head = path.substring(0, dot);
        if (aliases.contains(head)) {
            return;
        }
        if (isAssociation(clazz, head)) {
            criteria.createAlias(head, head, JoinType.LEFT_OUTER_JOIN);
            aliases.add(head);
        }
    }

    private boolean isValueCollection(Class<?> clazz, String property) {
        Type type = propertyType(clazz, property);
        return type != null && type.isCollectionType()
                && !((CollectionType) type).getElementType(sessionFactory.unwrap(SessionFactoryImplementor.class)).isEntityType();
    }

    private boolean isAssociation(Class<?> clazz, String property) {
        Type type = propertyType(clazz, property);
        return type != null && type.isAssociationType();
    }

    /**
     * The mapped type of the class's property, or null where the class or the property isn't mapped.
     */
    private Type propertyType(Class<?> clazz, String property) {
        try {
            return sessionFactory.unwrap(SessionFactoryImplementor.class).getMetamodel().entityPersister(clazz).getPropertyType(property);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
