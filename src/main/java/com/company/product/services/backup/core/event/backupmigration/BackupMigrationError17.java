/*
 * Builds a non-transient migration-failure event, of error or warning severity, whose title names
 * the Backup Object and whose description names only a Transporter host. Like the other failure
 * events here, it keeps the first repository's id for getLParam.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup migration of a Backup Object failed.
 * The description names the Transporter.
  * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM017",
		id = "br.migrate.bm017",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError17 extends AbstractEvent implements ParameterAware {

	private @Setter Long lParam;
	// Static: initialized once per class load and returned by every instance's getRParam.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	// br, bo and th must be non-null, because their getters are called directly.
	public BackupMigrationError17(BackupRepository br, BackupObject bo, TransporterHost th) {
		super();
		setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
		// Takes the same arguments as the bm013 event and differs only in the description key, so
		// the message under bm017 is what separates the two.
		setL7Description("event.federated.br.migrate.bo.failed.bm017.text",th.getName());
		this.lParam = br.getId();
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}

}
