/*
 * Builds SQL fragments that let global search find AWS objects by name. The protected and
 * unprotected queries each join two template queries, one over EC2 instances and one over regions,
 * with UNION ALL; the category values and buildQueryFromTemplate are inherited from the interface.
 * The replica query lists AMIs that have a savepoint, grouped so each AMI appears once.
 */
package com.company.product.hypervisors.aws.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchAwsQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

	/**
	 * Fills the common result columns for replicas: AMI id and name, the replica category, the AWS
	 * hypervisor ordinal as text, the AMI type, and empty uuid, subType and specificInfo; the
	 * opening parenthesis is closed by GROUP_BY.
	 */
	private static final String REPLICA_TEMPLATE = new StringBuilder()
			.append("( SELECT aws.id AS id, CAST(aws.name AS VARCHAR) AS name, '")
			.append(GlobalSearchConstants.CATEGORY.REPLICA).append("' AS category, CAST(")
			.append(ApiConstants.HvType.AWS.ordinal()).append(" AS VARCHAR) AS hvType, '' AS uuid, '")
			.append(ApiConstants.AWS_TYPE.AWS_AMI)
			.append("' AS type, CAST('' AS VARCHAR) AS subType, '' AS specificInfo FROM ").append("aws_Ami")
			.append(" AS aws join Savepoints sp on aws.id = sp.amiId").toString();
	
	/**
	 * The :searchText named parameter must be bound by the caller whenever this clause is
	 * appended.
	 */
	private static final String REPLICA_WHERE = " where lower(aws.name) like :searchText";
	/**
	 * Must always come last, since it closes the parenthesis opened in REPLICA_TEMPLATE.
	 */
	private static final String GROUP_BY = " group by aws.id, aws.name )";
	
	@Override
	public String buildQueryForProtected(String searchText) {
		List<String> queries = CollectionUtils.arl(
				buildQueryFromTemplate(true, protectedCategory, "aws_Ec2Instances", 
					ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(), ApiConstants.HvType.AWS.ordinal(), 
					true, searchText),
				buildQueryFromTemplate(false, protectedCategory, "aws_Regions", 
					AwsConstants.TYPE.AWS_REGION.toString(), ApiConstants.HvType.AWS.ordinal(), 
					true, searchText));
		// Example: the two subqueries become "q1 UNION ALL q2"; rows found by both are kept, not
		// deduplicated.
		return String.join(" UNION ALL ", queries);
	}

	@Override
	public String buildQueryForUnProtected(String searchText) {
		// exclude region discovery items of type 3 from the unprotected list
		String additionalFilter = "t.discoveryItemId not in (select di.id from aws_DiscoveryItems" + 
				" as di join aws_Regions as rg on di.id = rg.discoveryItemId where di.type = 3)";
		
		// Only the region query takes the longer overload, with a null argument and the exclusion
		// filter; the EC2 query is unfiltered.
		List<String> queries = CollectionUtils.arl(
			buildQueryFromTemplate(true, unProtectedCategory, "aws_Ec2Instances", 
					ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(), ApiConstants.HvType.AWS.ordinal(), 
					false, searchText),
			buildQueryFromTemplate(false, unProtectedCategory, "aws_Regions", 
					AwsConstants.TYPE.AWS_REGION.toString(), ApiConstants.HvType.AWS.ordinal(), 
					null, false, additionalFilter, searchText));
		return String.join(" UNION ALL ", queries);
	}

	@Override
	public String buildReplicaQuery(String searchText) {
		// A null or empty search text drops the WHERE clause, so every AMI with a savepoint is
		// returned and no parameter needs binding.
		return REPLICA_TEMPLATE + (StringUtils.isEmpty(searchText) ? "" : REPLICA_WHERE) + GROUP_BY;
	}
}
