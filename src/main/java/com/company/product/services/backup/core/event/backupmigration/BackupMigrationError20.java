/*
 * Builds a non-transient event, of error or warning severity, for a migration to a selected
 * repository that cannot start. The title takes two names, the description a reason passed through
 * getReason, and getLParam returns the id of the first repository, not the selected one.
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
 * Backup migration to a target repository cannot start.
 * The title names the Backup Object and the target repository, the description gives the reason.
 
 Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM020",
		id = "br.migrate.bm020",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError20 extends AbstractEvent implements ParameterAware {

	private @Setter Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	public BackupMigrationError20(BackupRepository br, BackupObject bo, BackupRepository selBR, String errMsg) {
		super();
		// This key takes two arguments, the Backup Object's name then the selected repository's
		// name, unlike the one-argument titles of the other events here.
		setL7Title("event.federated.br.migrate.br.cannot.start.bm020.title", bo.getName(), selBR.getName());
		
		setL7Description("event.federated.br.migrate.br.cannot.start.bm020.text",getReason(errMsg));

		// lParam comes from br, so selBR reaches the event only as text in the title.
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
