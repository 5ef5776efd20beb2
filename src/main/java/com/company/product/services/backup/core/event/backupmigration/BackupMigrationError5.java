/*
 * Builds a non-transient event, of error or warning severity, for a Backup Object whose migration
 * cannot start, describing the repository by name and path. It matches the bm003 event except that
 * no Transporter host is read, so a repository without one does not make this constructor throw.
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
 * The description names the source repository and its path.

 * Component: Backup Migration
  */
@EventObject(
		uuid = "8A9E9EB53A3021E1013A302D946BM005",
		id = "br.migrate.bm005",
		isTransient = false,
		unique = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
@Accessors(chain = true)
public class BackupMigrationError5 extends AbstractEvent implements ParameterAware{

	// The chained Lombok setter returns this event, so a caller can set the id and continue in one
	// expression.
	private @Setter Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	private @Getter@Setter String[] relatedVids;
	
	public BackupMigrationError5(BackupRepository br, BackupObject bo) {
		super();
		setL7Title("event.federated.br.migrate.bo.cannot.start.title", bo.getName());
		// Name comes before path as description arguments, the order the bm005 message key must
		// expect.
		setL7Description("event.federated.br.migrate.bo.cannot.start.bm005.text",br.getName(),br.getPath());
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
