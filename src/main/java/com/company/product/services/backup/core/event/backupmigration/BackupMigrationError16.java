/*
 * Builds a non-transient migration-failure event, with error or warning severity, naming the
 * Backup Object in the title and the target repository, its path and a Transporter in the
 * description. getLParam returns the first repository's id and getRParam the class-wide repository
 * type uuid.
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
 * The description names the target repository, its path and the Transporter.
  * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM016",
		id = "br.migrate.bm016",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError16 extends AbstractEvent implements ParameterAware {

	private @Setter Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	// None of the four arguments may be null, since each one's getter is called directly.
	public BackupMigrationError16(BackupRepository br, BackupObject bo, 
			TransporterHost th, BackupRepository targetFederatedRepository) {
		super();
		setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
		// Arguments run target name, target path, Transporter name, which moves the Transporter
		// from first to last compared with the bm015 event, so each key's message text must match
		// its own order.
		setL7Description("event.federated.br.migrate.bo.failed.bm016.text",targetFederatedRepository.getName(),
				targetFederatedRepository.getPath(),th.getName());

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
