package com.company.product.hypervisors.oraclerman.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public final class OracleRmanConstants {

    private OracleRmanConstants() {
    }

    /**
     * Each set holds one type name.
     */
    public static final Set<String> ORACLE_RMAN_DATABASES = CollectionUtils.set(TYPE.ORACLE_RMAN_DATABASE.getTypeName());
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.ORACLE_RMAN_DISCOVERY_ITEM.getTypeName());

    /**
     * The inventory types of Oracle RMAN. Every value equals its constant's name.
     */
    public enum TYPE implements HasTypeId {

        ORACLE_RMAN_DISCOVERY_ITEM("ORACLE_RMAN_DISCOVERY_ITEM"),
        ORACLE_RMAN_DATABASE_GROUP("ORACLE_RMAN_DATABASE_GROUP"),
        ORACLE_RMAN_DATABASE("ORACLE_RMAN_DATABASE"),
        ORACLE_RMAN_SAVEPOINT("ORACLE_RMAN_SAVEPOINT");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * Derived from String.hashCode, which the language fixes, so the id is the same across
         * JVMs.
         */
        @Override
        public Long getTypeUuid() {
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    /**
     * The tool a command is run with on the database host: SQL*Plus for queries, RMAN for backup
     * and recovery.
     */
    public enum COMMAND_TYPE {
        SQLPLUS,
        RMAN
    }

    /**
     * The commands run against a database. The script is the text fed to the tool; "%s" marks
     * where the request's parameters go, in order.
     */
    public enum COMMAND {

        CHECK_DATABASE_AVAILABILITY(COMMAND_TYPE.RMAN,
                "exit;"),
        DISCOVER_DATABASE(COMMAND_TYPE.SQLPLUS,
                "set heading off feedback off pagesize 0 linesize 1000 trimspool on;\n"
                        + "select 'DB_NAME=' || name from v$database;\n"
                        + "select 'DB_LOG_MODE=' || log_mode from v$database;\n"
                        + "select 'DB_VERSION=' || banner from v$version where rownum = 1;\n"
                        + "select 'DB_SIZE=' || round(sum(bytes) / 1024) from dba_data_files;\n"
                        + "select 'TZ=' || replace(dbtimezone, ':', '') from dual;\n"
                        + "exit;"),
        DISCOVER_SAVEPOINT(COMMAND_TYPE.RMAN,
                "list backup of database;\nexit;"),
        SHUTDOWN_DATABASE(COMMAND_TYPE.RMAN,
                "shutdown immediate;\nexit;"),
        OPEN_DATABASE(COMMAND_TYPE.RMAN,
                "alter database open resetlogs;\nexit;"),
        GET_DATABASE_INCARNATION(COMMAND_TYPE.RMAN,
                "list incarnation of database;\nexit;"),
        GET_DATABASE_CONTROL_FILE_BACKUP(COMMAND_TYPE.RMAN,
                "list backup of controlfile;\nexit;"),
        GET_DATABASE_CONTROL_FILE_INFO(COMMAND_TYPE.SQLPLUS,
                "set heading on feedback off pagesize 1000 linesize 200;\n"
                        + "select d.file#, d.status, d.checkpoint_change#, h.checkpoint_change#"
                        + " from v$datafile d, v$datafile_header h where d.file# = h.file#;\n"
                        + "exit;"),
        BACKUP_DATABASE(COMMAND_TYPE.RMAN,
                "backup %s tag '%s' database%s;\nlist backup tag '%s';\nexit;"),
        APPLY_DATABASE_RETENTION_POLICY(COMMAND_TYPE.RMAN,
                "crosscheck backup;\ndelete noprompt obsolete;\nexit;"),
        RECOVER_DATABASE(COMMAND_TYPE.RMAN,
                "run {\n%sset until scn %s;\nrestore database;\nrecover database;\n}\nexit;"),
        RESET_DATABASE_INCARNATION(COMMAND_TYPE.RMAN,
                "reset database to incarnation %s;\nexit;"),
        VALIDATE_DATABASE_BACKUP(COMMAND_TYPE.RMAN,
                "run {\n%sset until scn %s;\nrestore database validate;\n}\nexit;"),
        RESTORE_DATABASE_CONTROL_FILE(COMMAND_TYPE.RMAN,
                "shutdown abort;\nstartup nomount;\nrestore controlfile from '%s';\nalter database mount;\nexit;");

        private final COMMAND_TYPE type;
        private final String script;

        COMMAND(COMMAND_TYPE type, String script) {
            this.type = type;
            this.script = script;
        }

        public COMMAND_TYPE getType() {
            return type;
        }

        public String getScript() {
            return script;
        }
    }
}
