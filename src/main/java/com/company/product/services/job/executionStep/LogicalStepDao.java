package com.company.product.services.job.executionStep;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Repository for database operations on {@link LogicalStep} entities.
 */
@Repository
public class LogicalStepDao {

	@Autowired
	protected SessionFactory sessionFactory;

	/**
	 * Updates the job execution step state and finish time of the INIT logical step.
	 * 
	 * @param state job execution step state
	 * @param finished timestamp that represents when the logical step finished.
	 * @param runCount runCount. To be used in case of retries
	 * @param id jobExecutionStep ID
	 */
	public void update(@N JobExecutionStep.STATE state, @N DateTime finished, int runCount, Long ... id) {

		// Neither column is to be set, so no update is run.
		if (state == null && finished == null) return;
		
		boolean idIsArray = id.length > 1;

		String filter = (finished != null ? "finishedJobExecutionStep = :finished" + "," : "") +
				  (state != null ? "stateJobExecutionStep = :state" + ","  : "" ); 
		
		// String concatenation binds tighter than the ternary, so the step and runCount conditions
		// belong only to the single-id filter. For example, id 7 with runCount 2 updates only the
		// INIT row of run 2 for step 7.
		String idFilter = idIsArray ? "id in (:id)" : "JobExecutionStepId = :id"
				+ " AND Step = :step"
				+ " AND runCount = :runCount";
		
		// TODO: this API needs some refactoring
		filter = filter.substring(0, filter.length()-1);
		
		Query query = sessionFactory.getCurrentSession().createQuery("UPDATE LogicalStep" + 
				" SET " + filter +
				" WHERE " + idFilter);
		
		// For a single id, only the INIT logical step is targeted.
		if (!idIsArray) {
			query.setParameter("step", LogicalStep.STEP.INIT);
			query.setParameter("runCount", runCount);
		}
		
		if (idIsArray) query.setParameterList("id", (Object[]) id);
		else query.setParameter("id", id[0]);
		
		if (finished != null) query.setParameter("finished", finished);
		if (state != null) query.setParameter("state", state);
		
		query.executeUpdate();
	}
	
}
