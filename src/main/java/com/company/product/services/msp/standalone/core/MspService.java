/*
 * Keeps the standalone node's MSP record through the generic resolver, treating the first stored
 * MSPInfo as the one current record. saveMSP merges into that record or stores the argument when
 * none exists, getMSP returns it or null, and the update methods flag certificate or credential
 * changes, edit contact details or change the listening port. Each method wraps any Throwable,
 * including lookup failures, in MspServiceException.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspService {
	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterMSPConnection")
	private Alerter alerter;

	@Autowired
	private StandaloneSocketConnectionService standaloneSocketConnectionService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	public void saveMSP(MSPInfo mspInfo) throws MspServiceException {
		try {
			List<MSPInfo> all = gr.getAll(MSPInfo.class);
			// An existing record absorbs the incoming values through update, so the stored entity
			// is kept instead of a second one being added; with no record the argument itself is
			// saved.
			MSPInfo msp = all.isEmpty() ? mspInfo : all.get(0).update(mspInfo);
			gr.save(msp);
		} catch (Throwable t) {
			throw new MspServiceException(t);
		}
	}

	public void removeMSP() throws MspServiceException {
		try {
			List<MSPInfo> all = gr.getAll(MSPInfo.class);
			// Removes every stored MSPInfo, not only the first.
			gr.remove(all);
		} catch (Throwable t) {
			throw new MspServiceException(t);
		}
	}

	public MSPInfo getMSP() throws MspServiceException {
		try {
			List<MSPInfo> all = gr.getAll(MSPInfo.class);
			return !all.isEmpty() ? all.get(0) : null;
		} catch (Throwable t) {
			throw new MspServiceException(t);
		}
	}

	public void updateMSPCertificateChanged() throws MspServiceException {
		try {
			List<MSPInfo> all = gr.getAll(MSPInfo.class);
			// With no stored record get(0) throws, which surfaces as MspServiceException; the
			// other update methods behave the same way.
			all.get(0).setIsNewSSLCertificateInstalled(true);
			gr.save(all);
		} catch (Throwable t) {
			throw new MspServiceException(t);
		}
	}

	public void updateMSPInfo(String name, String contactEmail, String contactPhone, String website)
			throws MspServiceException {
		try {
			List<MSPInfo> all = gr.getAll(MSPInfo.class);
			MSPInfo mspInfo = all.get(0);
			if (mspInfo != null) {
				mspInfo.setName(name).setContactEmail(contactEmail).setContactPhone(contactPhone).setWebsite(website);
				gr.save(all);
			}
		} catch (Throwable t) {
			throw new MspServiceException(t);
		}
	}

	public void updatePortChanged(int port) throws MspServiceException {
		try {
			List<MSPInfo> all = gr.getAll(MSPInfo.class);
			// The old port is read before it is overwritten so the warning can report both, e.g.
			// moving from 8080 to 9090 logs 8080 and 9090.
			int oldPort = all.get(0).getListeningPort();
			all.get(0).setListeningPort(port);
			gr.save(all);
			alerter.l7warn("services.st.listening.port.changed", oldPort, port);
		} catch (Throwable t) {
			throw new MspServiceException(t);
		}
	}

	public void updateMSPCredentialChanged() throws MspServiceException {
		try {
			List<MSPInfo> all = gr.getAll(MSPInfo.class);
			all.get(0).setIsUserCredentialChanged(true);
			gr.save(all);
		} catch (Throwable t) {
			throw new MspServiceException(t);
		}
	}
}
