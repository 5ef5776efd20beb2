/*
 * Builds a non-transient event, of error or warning severity, for a Backup Object whose migration
 * cannot start, describing the repository by name, path and Transporter host. The repository's id
 * goes to getLParam and a class-wide type uuid to getRParam.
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
 * The description names the source repository, its path and its Transporter.
  * Component: Backup Migration
 */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM003",
		id = "br.migrate.bm003",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError3 extends AbstractEvent implements ParameterAware {

	private @Setter Long lParam;
	// Shared by all instances of this class.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	// Stays null until its Lombok setter is called.
	private @Getter@Setter String[] relatedVids;
	
	public BackupMigrationError3(BackupRepository br, BackupObject bo) {
		super();
		setL7Title("event.federated.br.migrate.bo.cannot.start.title", bo.getName());
		// Chains through br.getTransporterHost(), so the repository must have a Transporter host
		// set; a null host throws NullPointerException before lParam is assigned.
		setL7Description("event.federated.br.migrate.bo.cannot.start.bm003.text",br.getName(),br.getPath(),br.getTransporterHost().getName());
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
