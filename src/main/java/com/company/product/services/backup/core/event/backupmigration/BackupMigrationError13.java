/*
 * Builds a non-transient migration-failure event for a Backup Object, with error or warning
 * severity, whose description names a Transporter host. The title takes the Backup Object's name,
 * and the constructor keeps the repository id, so getLParam and getRParam return that id and the
 * shared repository type uuid.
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
		uuid = "8A9E9EB53A3021E1013A302D946BM013",
		id = "br.migrate.bm013",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError13 extends AbstractEvent implements ParameterAware {

	private @Setter Long lParam;
	// Static and initialized when the class loads, so every instance returns the same value.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	// br, bo and transporterHost must be non-null; each is dereferenced, so a null throws
	// NullPointerException before the event is complete.
	public BackupMigrationError13(BackupRepository br, BackupObject bo, TransporterHost transporterHost) {
		super();
		setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
		setL7Description("event.federated.br.migrate.bo.failed.bm013.text",transporterHost.getName());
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
