package com.company.product.hypervisors.vmware.monitoring.alert.core.dao;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The source-name criterion of the template list, run on an H2 database that holds the columns its queries read.
 */
class AlertTemplateDaoTest {

    @Test
    @SuppressWarnings("unchecked")
    void aSourceNameCriterionKeepsTheTemplatesOfTheMatchingVmsAndDatastores() throws Exception {
        SessionFactory sessionFactory = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:alerttemplatedao")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.current_session_context_class", "thread")
                .buildSessionFactory();
        try {
            sessionFactory.getCurrentSession().beginTransaction();
            for (String sql : new String[] {
                    "create table vmware_AlertTemplates (Id bigint, Name varchar(255), Added bigint, Enabled boolean, Severity int, Updated bigint)",
                    "create table vmware_AlertObjects (Id bigint, AlertId bigint, SourceId bigint, SourceType int)",
                    "insert into vmware_AlertTemplates values (1, 'on vm 7', 1, true, 0, null), (2, 'on datastore 8', 2, true, 0, null), (3, 'on datastore 7', 3, true, 0, null)",
                    // source types as stored: VM is 1, VMWARE_DATASTORE is 9
                    "insert into vmware_AlertObjects values (1, 1, 7, 1), (2, 2, 8, 9), (3, 3, 7, 9)" }) {
                sessionFactory.getCurrentSession().createSQLQuery(sql).executeUpdate();
            }
            AlertTemplateDao dao = new AlertTemplateDao();
            Field field = ReflectionUtils.findField(AlertTemplateDao.class, "sessionFactory");
            ReflectionUtils.makeAccessible(field);
            ReflectionUtils.setField(field, dao, sessionFactory);

            ListResult result = dao.getAlertTemplatesByCriteria(
                    Filter.create("sourceName", FilterCriterion.TYPE.LIKE, "x").setCount(10),
                    Collections.emptyList(), Collections.singletonList(7L), Collections.singletonList(8L));

            List<String> names = ((List<AlertTemplateDto>) result.getList()).stream().map(AlertTemplateDto::getName).sorted().collect(Collectors.toList());
            assertEquals(2, result.getTotalCount().intValue());
            assertEquals(Arrays.asList("on datastore 8", "on vm 7"), names);
        } finally {
            sessionFactory.getCurrentSession().getTransaction().rollback();
            sessionFactory.close();
        }
    }
}
