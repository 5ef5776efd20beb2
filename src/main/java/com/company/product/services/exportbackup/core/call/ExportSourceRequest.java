/*
 * Holds one export source as the ids boVid, spVid and spDiskVids plus an encryption password id,
 * with Lombok getters and setters that return this so calls can chain.
 */
package com.company.product.services.exportbackup.core.call;

import com.company.product.utils.CommonUtils;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ExportSourceRequest {
	private String boVid;
	private String spVid;
	private List<String> spDiskVids;

	private Long encryptionPasswordId;


	/**
	 * The text shows the three ids and leaves encryptionPasswordId out.
	 */
	@Override
	public String toString() {
		return "ExportSourceRequest{\n" +
				"boVid='" + boVid + '\'' +
				",\n spVid='" + spVid + '\'' +
				",\n spDiskVids=" + CommonUtils.toString(spDiskVids) +
				'}';
	}
}
