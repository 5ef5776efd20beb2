/*
 * Builds a non-transient migration-failure event, of error or warning severity, with the Backup
 * Object's name in the title and three description arguments. The first repository's id goes to
 * getLParam, while the target repository contributes only text, not an id.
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
 * The description names the Transporter and the target repository with its path.
 * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM015",
		id = "br.migrate.bm015",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError15 extends AbstractEvent implements ParameterAware {

	private @Setter Long lParam;
	// Static: computed once per class and shared by every instance.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	// All four arguments are dereferenced, so none may be null.
	public BackupMigrationError15(BackupRepository br, BackupObject bo, TransporterHost th, 
			BackupRepository targetFederatedBr) {
		super();
		setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
		// Argument order is Transporter name, target repository name, target path; the message
		// under the bm015 key must expect them in that order, which differs from the bm016 event.
		setL7Description("event.federated.br.migrate.bo.failed.bm015.text",th.getName(),targetFederatedBr.getName(),targetFederatedBr.getPath());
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
