/*
 * Builds a non-transient event, of error or warning severity, for a Backup Object whose migration
 * cannot start; the title and description both carry the Backup Object's name under separate
 * message keys. getLParam returns the repository id stored at construction.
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
 * The description names the Backup Object.
  * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM002",
		id = "br.migrate.bm002",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError2 extends AbstractEvent implements ParameterAware{

	// With chained Lombok accessors, the setter for this field returns this event.
	private @Setter Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	// Both arguments must be non-null.
	public BackupMigrationError2(BackupRepository br, BackupObject bo) {
		super();
		setL7Title("event.federated.br.migrate.bo.cannot.start.title", bo.getName());
		// The repository is not in the text at all; it is reachable only through lParam and the
		// type uuid in rParam.
		setL7Description("event.federated.br.migrate.bo.cannot.start.bm002.text",bo.getName());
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
