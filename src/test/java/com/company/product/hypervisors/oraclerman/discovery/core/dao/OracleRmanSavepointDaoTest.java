/*
 * Builds an in-memory H2 session factory and a table of 25 savepoints, then asks
 * OracleRmanSavepointDao which page of a sorted, ranged filter holds a given savepoint id. The
 * factory is set straight on the DAO, and all work runs in one thread-bound transaction that is
 * rolled back at the end.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.dao;

import com.company.product.services.core.dao.Filter;

import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OracleRmanSavepointDaoTest {

    @Test
    void aSavepointIsFoundOnThePageThatListsIt() {
        // No mapped classes are registered, so the table is created by hand, and each run gets a
        // fresh in-memory database named for this test.
        try (SessionFactory sessionFactory = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:oraclerman-savepoints")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.current_session_context_class", "thread")
                .buildSessionFactory()) {
            OracleRmanSavepointDao dao = new OracleRmanSavepointDao();
            // The DAO is made without a container, so its session factory field is set directly.
            dao.sessionFactory = sessionFactory;
            Session session = sessionFactory.getCurrentSession();
            // A thread-bound current session needs an open transaction before it is used, so it is
            // opened before the table is built.
            session.beginTransaction();
            // 25 savepoints added one after another, listed 10 a page from the oldest
            session.doWork(connection -> {
                try (Statement statement = connection.createStatement()) {
                    statement.execute("create table oraclerman_Databases_Savepoints (id bigint, name varchar(50), added bigint)");
                    for (int i = 1; i <= 25; i++) {
                        // Each id i gets the added value 1000 + i, so id order and added order
                        // match.
                        statement.execute("insert into oraclerman_Databases_Savepoints values (" + i + ", 'sp" + i + "', " + (1000 + i) + ")");
                    }
                }
            });
            // Ascending by added, with pages of 10 starting at offset 0.
            Filter filter = new Filter().withSort("added", true).withRange(0, 10);
            // Id 10 is 10th oldest and sits on page 0; id 11 starts page 1; id 25 is 25th, giving
            // (25 - 1) / 10 = 2.
            assertEquals(0, dao.getSavePointPageIndex(10L, filter));
            assertEquals(1, dao.getSavePointPageIndex(11L, filter));
            assertEquals(2, dao.getSavePointPageIndex(25L, filter));
            // The rollback leaves nothing behind, and closing the factory drops the in-memory
            // database.
            session.getTransaction().rollback();
        }
    }
}
