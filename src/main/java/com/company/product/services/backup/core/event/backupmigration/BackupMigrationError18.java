/*
 * Builds a non-transient migration-failure event, with error or warning severity, whose
 * description names a second, federated repository. The first repository supplies the id returned
 * by getLParam; the federated one contributes only its name to the text.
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
 * The description names the federated repository.
  * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM018",
		id = "br.migrate.bm018",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError18 extends AbstractEvent implements ParameterAware {

	private @Setter Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	// Not set by the constructor, so it stays null unless a caller uses its Lombok setter.
	private @Getter@Setter String[] relatedVids;
	
	// The two BackupRepository parameters play different roles: swapping them would change both
	// the id stored in lParam and the repository named in the description.
	public BackupMigrationError18(BackupRepository br, BackupObject bo, BackupRepository federatedRepository) {
		super();
		setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
		setL7Description("event.federated.br.migrate.bo.failed.bm018.text",federatedRepository.getName());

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
