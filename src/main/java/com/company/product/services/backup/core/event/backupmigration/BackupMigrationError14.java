/*
 * Builds a non-transient migration-failure event, of error or warning severity, in which both the
 * title and the description are filled from the Backup Object's name under different message keys.
 * The repository id kept by the constructor is what getLParam returns.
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
 * The description names the Backup Object.
 * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM014",
		id = "br.migrate.bm014",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError14 extends AbstractEvent implements ParameterAware {

	// Holds that repository id; the chained Lombok setter can overwrite it and returns this event.
	private @Setter Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	public BackupMigrationError14(BackupRepository br, BackupObject bo) {
		super();
		setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
		// Only the Backup Object is passed to the description, so the repository appears in this
		// event through lParam alone.
		setL7Description("event.federated.br.migrate.bo.failed.bm014.text",bo.getName());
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
