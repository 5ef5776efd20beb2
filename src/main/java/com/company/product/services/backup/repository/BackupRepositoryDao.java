/*
 * Hibernate DAO that reads only the data storage type column of one BackupRepository by id, using
 * the current session of the injected SessionFactory.
 */
package com.company.product.services.backup.repository;

import com.company.product.services.backup.repository.model.BackupRepository;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class BackupRepositoryDao {
  @Autowired
  protected SessionFactory sessionFactory;

  public BackupRepository.DATA_STORAGE_TYPE getBackupRepositoryDataStorageType(Long backupRepositoryId) {
    Query<BackupRepository.DATA_STORAGE_TYPE> query =
        sessionFactory.getCurrentSession().createQuery("SELECT dataStorageType FROM BackupRepository WHERE id = :id").setParameter("id", backupRepositoryId);
    List<BackupRepository.DATA_STORAGE_TYPE> result = query.list();
    // Returns the first matching value, or null when no repository has the given id.
    return result != null && !result.isEmpty() ? result.iterator().next() : null;
  }
}
