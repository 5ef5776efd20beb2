/*
 * Stand-in for the FileLevelFlrSessionImpl of the maker's plugin controller library, which no
 * registry serves: a file-level recovery session on a backup of physical machines (file level).
 * Browsing, searching and downloading are done by a transporter over the maker's transporter
 * protocol, which is not part of this stand-in: they fail with a GenericException.
 */
package com.nakivo.nbr.controller.backup.filelevelflr;

import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.filelevel.call.FileLevelOpenResult;
import com.company.product.api.plugin.features.filelevel.call.FileLevelDownloadRequest;

public class FileLevelFlrSessionImpl implements FileLevelFlrSession {

	private final String sessionId;

	public FileLevelFlrSessionImpl(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public FileLevelOpenResult open(FlrOpenRequest request) throws GenericException {
		throw unavailable("open");
	}

	@Override
	public FlrListResult list(ListRequest request) throws GenericException {
		throw unavailable("browse");
	}

	@Override
	public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
		throw unavailable("search");
	}

	@Override
	public void download(FileLevelDownloadRequest request) throws GenericException {
		throw unavailable("download from");
	}

	/** Nothing was opened on a transporter, so there is nothing to close. */
	@Override
	public void close() {
	}

	private GenericException unavailable(String action) {
		return new GenericException("cannot " + action + " file-level recovery session " + sessionId
				+ ": the transporter protocol is not available");
	}
}
