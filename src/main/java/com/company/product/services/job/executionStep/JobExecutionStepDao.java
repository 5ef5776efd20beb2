package com.company.product.services.job.executionStep;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.executionStep.dto.JobExecutionStepStateAndFullBackupDto;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Repository for database operations on {@link JobExecutionStep} entities.
 */
@Repository
public class JobExecutionStepDao {

	@Autowired
	protected SessionFactory sessionFactory;

	/**
	 * Returns the distinct sources of the {@link JobExecutionStep} entities of a given job.
	 * 
	 * @param job
	 * @return
	 */
	public List<String> getSourcesFromJobExecutionStepsForJob(Job job) {
		// distinct so that a source with several steps in the job appears only once.
		String hql = "SELECT distinct(sourceVid) FROM JobExecutionStep WHERE job = :job";
		Query query = sessionFactory.getCurrentSession()
		  .createQuery(hql)
		  .setParameter("job", job);
		return query.list();
	}

	/**
	 * Updates the given {@link JobExecutionStep} entities in bulk. Only the non-null values are set.
	 */
	public void update(@N Integer progress, @N DateTime started,  @N JobExecutionStep.STATE state, @N DateTime finished, Long ... id) {

		// With nothing to set there is no query to run, and the trailing-comma trim below would
		// fail on an empty string.
		if (progress == null && started == null && state == null && finished == null) return;
		boolean idIsArray = id.length > 1;

		// Each clause ends with a comma that is cut off below, e.g. progress and state give
		// "progress = :progress,state = :state," and then "progress = :progress,state = :state".
		String filter = (progress != null ? "progress = :progress" + "," : "") +
				  (started != null ? "started = :started" + "," : "") +
				  (finished != null ? "finished = :finished" + ","  : "" ) +
				  (state != null ? "state = :state" + ","  : "" ); 
		
		// A single id uses equality and several ids use IN, so at least one id is required; an
		// empty array fails at id[0].
		String idFilter = idIsArray ? "id in (:id)" : "id = :id";
		
		// TODO: this API needs some refactoring
		filter = filter.substring(0, filter.length()-1);
		
		Query query = sessionFactory.getCurrentSession().createQuery("UPDATE JobExecutionStep" + 
				" SET " + filter +
				" WHERE " + idFilter);
		// The cast makes the varargs array bind as a list of values rather than as one object.
		if (idIsArray) query.setParameterList("id", (Object[]) id);
		else query.setParameter("id", id[0]);
		
		// Parameters are bound only for the clauses that were put into SET, using the same null
		// checks.
		if (progress != null) query.setParameter("progress", progress);
		if (started != null) query.setParameter("started", started);
		if (finished != null) query.setParameter("finished", finished);
		if (state != null) query.setParameter("state", state);
		
		// A bulk HQL update writes straight to the database, so steps already loaded in the
		// session keep their old values.
		query.executeUpdate();
	}
	
	/**
	 * Updates data copy progress.
	 */
	public void update(@N Long speed, @N Long dataTransferred, @N Long dataTransferredUncompressed, @N Long dataTransferredLastRetry, @N Long dataTransferredUncompressedLastRetry, @N Long duration, @N Long bandwidthLimit, 
			Long ... id) {

		// Returns early for the same reason as the progress update: no columns to set and no comma
		// to trim.
		if (speed == null && dataTransferred == null && dataTransferredUncompressed == null && dataTransferredLastRetry == null && dataTransferredUncompressedLastRetry == null && duration == null && bandwidthLimit == null) return;
		boolean idIsArray = id.length > 1;

		String filter = (speed != null ? "speed = :speed" + "," : "") +
				  (dataTransferred != null ? "dataTransferred = :dataTransferred" + ","  : "" ) +
				  (dataTransferredUncompressed != null ? "dataTransferredUncompressed = :dataTransferredUncompressed" + ","  : "" )+
				  (dataTransferredLastRetry != null ? "dataTransferredLastRetry = :dataTransferredLastRetry" + ","  : "" )+
				  (dataTransferredUncompressedLastRetry != null ? "dataTransferredUncompressedLastRetry = :dataTransferredUncompressedLastRetry" + ","  : "" )+
				  (duration != null ? "duration = :duration" + ","  : "" )+
				  (bandwidthLimit != null ? "bandwidthLimit = :bandwidthLimit" + ","  : "" );
		
		// At least one id is required; an empty array fails at id[0].
		String idFilter = idIsArray ? "id in (:id)" : "id = :id";
		
		// TODO: this API needs some refactoring
		filter = filter.substring(0, filter.length()-1);
		
		Query query = sessionFactory.getCurrentSession().createQuery("UPDATE JobExecutionStep" + 
				" SET " + filter +
				" WHERE " + idFilter);
		
		if (idIsArray) query.setParameterList("id", (Object[]) id);
		else query.setParameter("id", id[0]);

		if (speed != null) query.setParameter("speed", speed);
		if (dataTransferred != null) query.setParameter("dataTransferred", dataTransferred);
		if (dataTransferredUncompressed != null) query.setParameter("dataTransferredUncompressed", dataTransferredUncompressed);
		if (dataTransferredLastRetry != null) query.setParameter("dataTransferredLastRetry", dataTransferredLastRetry);
		if (dataTransferredUncompressedLastRetry != null) query.setParameter("dataTransferredUncompressedLastRetry", dataTransferredUncompressedLastRetry);
		
		if (duration != null) query.setParameter("duration", duration);
		if (bandwidthLimit != null) query.setParameter("bandwidthLimit", bandwidthLimit);

		query.executeUpdate();
	}
	
	
	/**
	 * These pass null for every other column, so only that one column is written.
	 */
	public void updateState(JobExecutionStep.STATE state, Long ... id) { update(null, null, state, null, id); }
	public void updateFinishedDate(DateTime finished, Long ... id) { update(null, null, null, finished, id); }
	
	
	/**
	 * Returns the verification state of the last finished step for a given source and job. 
	 * If job isn't provided it looks at all entries for this source. 
	 * Returns null if there is no such step.
	 */
	public JobExecutionStep.VERIFICATION_STATE getLastVerificationStateFor(String sourceVid, Long jobId) {
		// Only finished steps count, newest first. The job filter is added only when jobId is
		// given.
		Query query = sessionFactory.getCurrentSession()
				.createQuery("SELECT verificationState FROM JobExecutionStep WHERE " +
				"sourceVid = :sourceVid" 
				+ " AND finished IS NOT NULL " // TODO: maybe it's better to have a new filter for running steps
				+ (jobId != null ? " AND job.id = :jobId " : "") 
				+ "ORDER BY finished DESC")
			.setParameter("sourceVid", sourceVid);
		if (jobId != null) query.setParameter("jobId", jobId);
		
		// Only the most recent row is read, and the result may come from the query cache.
		query
			.setReadOnly(true)
			.setCacheable(true)
			.setMaxResults(1);
		
		List<JobExecutionStep.VERIFICATION_STATE> list = query.list();
		// Null both when no finished step matches and when that step has no verification state.
		return list.isEmpty() ? null : list.get(0);
	}
	
	/**
	 * Returns the last job execution step for a given job and source.
	 * 
	 * @param job
	 * @param sourceVid
	 * @return {@link JobExecutionStep}
	 */
	public JobExecutionStep getLastJobExecutionStepFor(Job job, String sourceVid) {
		// Newest by start time; with a cacheable query the result may come from the query cache.
		Query<JobExecutionStep> query = sessionFactory.getCurrentSession()
				.createQuery("FROM JobExecutionStep WHERE " +
				"job = :job" +
				" AND sourceVid = :sourceVid"
				+ " ORDER BY started DESC"
			  )
			.setParameter("sourceVid", sourceVid)
			.setParameter("job", job);

		query
			.setReadOnly(true)
			.setCacheable(true)
			.setMaxResults(1);
		
		List<JobExecutionStep> list = query.list();
		return list.isEmpty() ? null : list.get(0);
	}
	
	
	/**
	 * Returns a DTO which contains the {@link JobExecutionStep.STATE} and the fullBackup value of the last step in a given job for a given source vid.
	 * 
	 * @param job
	 * @param sourceVid
	 * @return
	 */
	public JobExecutionStepStateAndFullBackupDto getLastJobExecutionStepStateAndFullBackup(Job job, String sourceVid) {
		Query<Object[]> query = sessionFactory.getCurrentSession()
				.createQuery("SELECT state, fullBackup FROM JobExecutionStep WHERE " +
				"job = :job" +
				" AND sourceVid = :sourceVid"
				+ " ORDER BY started DESC"
			  )
			.setParameter("sourceVid", sourceVid)
			.setParameter("job", job);

		query
			.setReadOnly(true)
			.setCacheable(true)
			.setMaxResults(1);
		
		List<Object[]> list = query.list();
		// Columns come back in SELECT order: [0] is state and [1] is fullBackup.
		return (list == null || list.isEmpty()) ? null : new JobExecutionStepStateAndFullBackupDto((JobExecutionStep.STATE) list.get(0)[0], (Boolean) list.get(0)[1]);
	}
	
	

	/**
	 * Stores the transporters used by a given job execution step.
	 * 
	 * @param id
	 * @param sourceTransporterHostVid
	 * @param targetTransporterHostVid
	 */
	public void updateUsedTransporters(Long id, String sourceTransporterHostVid, String targetTransporterHostVid) {
		// Both columns are always written, so a null argument clears that column.
		sessionFactory.getCurrentSession()
			.createQuery("UPDATE JobExecutionStep SET " +
				"sourceTransporterHostVid = :sourceTransporterHostVid, " + 
				"targetTransporterHostVid = :targetTransporterHostVid" +
				" WHERE id = :id"
			  )
			.setParameter("id", id)
			.setParameter("sourceTransporterHostVid", sourceTransporterHostVid)
			.setParameter("targetTransporterHostVid", targetTransporterHostVid)
			.executeUpdate();
	}

}
