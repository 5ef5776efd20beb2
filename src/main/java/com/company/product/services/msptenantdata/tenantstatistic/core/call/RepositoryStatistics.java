/*
 * Extends the item counters with four BigInteger storage figures. The four-argument constructor
 * leaves the storage figures null, and the eight-argument one sets them along with the counters.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.call;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok here covers only the four storage fields, so their setters return RepositoryStatistics,
 * while the inherited counter setters return ItemStatistics. To keep the subclass type in a chain,
 * call the storage setters first.
 */
@Setter
@Getter
@Accessors(chain = true)
public class RepositoryStatistics extends ItemStatistics {

	private BigInteger totalStorage;
	private BigInteger usedStorage;
	private BigInteger allocatedTotalStorage;
	private BigInteger allocatedUsedStorage;

	public RepositoryStatistics(Integer count, Integer errorCount, Integer warningCount, Integer totalIssues) {
		super(count, errorCount, warningCount, totalIssues);
	}

	public RepositoryStatistics(Integer count, Integer errorCount, Integer warningCount, Integer totalIssues, BigInteger totalStorage, BigInteger usedStorage, BigInteger allocatedTotalStorage, BigInteger allocatedUsedStorage) {
		super(count, errorCount, warningCount, totalIssues);
		this.totalStorage = totalStorage;
		this.usedStorage = usedStorage;
		this.allocatedTotalStorage = allocatedTotalStorage;
		this.allocatedUsedStorage = allocatedUsedStorage;
	}

	@Override
	public String toString() {
		// With count 3 and no storage set, this yields "RepositoryStatistics{totalStorage=null,
		// ..., count=3, ...} {count=3, ...}", with the base class's form appended after the
		// closing brace.
		return "RepositoryStatistics{" +
				"totalStorage=" + totalStorage +
				", usedStorage=" + usedStorage +
				", allocatedTotalStorage=" + allocatedTotalStorage +
				", allocatedUsedStorage=" + allocatedUsedStorage +
				", count=" + count +
				", errorCount=" + errorCount +
				", warningCount=" + warningCount +
				", totalIssues=" + totalIssues +
				"} " + super.toString();
	}

}
