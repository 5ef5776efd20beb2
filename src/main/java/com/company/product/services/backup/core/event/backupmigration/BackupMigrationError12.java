/*
 * Builds a non-transient migration-failure event for a Backup Object, of error or warning
 * severity, whose description carries a caller-supplied reason. getLParam reports the repository
 * id stored by the constructor and getRParam a backup repository type uuid read once per class.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backup migration of a Backup Object failed.
 * The description gives the reason.
 * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM012",
		id = "br.migrate.bm012",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError12 extends AbstractEvent implements ParameterAware {

	private @Setter Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	// Starts as null and is set only through its Lombok setter; the constructor leaves it
	// untouched.
	private @Getter@Setter String[] relatedVids;
	
	public BackupMigrationError12(BackupRepository br, BackupObject bo, String reason) {
		super();
		setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
		// The raw reason string goes through the inherited getReason before it fills the
		// description, so how null or empty text is handled is decided in that call.
		setL7Description("event.federated.br.migrate.bo.failed.bm012.text",getReason(reason));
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
