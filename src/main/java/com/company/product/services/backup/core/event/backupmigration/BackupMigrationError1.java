/*
 * Builds a non-transient event, of error or warning severity, for a Backup Object whose migration
 * cannot start, with a title and description taken from message keys. The constructor stores the
 * repository id that getLParam returns beside a type uuid shared by the class.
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
 * Backup migration cannot start for a Backup Object.
 * The description names the source repository.
  * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM001",
		id = "br.migrate.bm001",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError1 extends AbstractEvent implements ParameterAware{

	// Set from the repository id in the constructor; the chained Lombok setter can replace it and
	// returns this event.
	private @Setter Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	// Both arguments must be non-null, since their getters are called without checks.
	public BackupMigrationError1(BackupRepository br, BackupObject bo) {
		super();
		setL7Title("event.federated.br.migrate.bo.cannot.start.title", bo.getName());
		setL7Description("event.federated.br.migrate.bo.cannot.start.bm001.text",br.getName());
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
