package com.company.product.services.util.expert.snmp.core;

/**
 * Константы SNMP-интеграции.
 */
public class SnmpIntegrationConstants {

    /**
     * Путь к файлу mib для описания MIB (Management Information Base - это база данных иерархической структурой, по которой оцениваются SNMP-сообщения)
     * схемы событий продукта в SNMP-совместимом формате.
     */
    public static final String TRAPS_MIB_FILE = "snmp/traps.mib";

    /**
     * Шаблон названия файла mib для описания событий продукта в SNMP-совместимом формате,
     * для отображения пользователям (в массиве параметров шаблона 0-й параметр - префикс имени продукта).
     */
    public static final String TRAPS_MIB_FILE_DISPLAY_PATTERN = "{0}-traps.mib";

    /**
     * Идентификатор предприятия (enterprise number).
     */
    public static final int ENTERPRISE_ID = 99999;

    /**
     * Идентификатор отдела готовности продукта.
     */
    public static final int DEPARTMENT_ID = 1;

    /**
     * Корневая секция отдела готовности продукта.
     */
    public static final int DEPARTMENT_ROOT = 1;

    /**
     * Корневая секция конкретного продукта отдела готовности.
     */
    public static final int PRODUCT_ROOT = 1;

    /**
     * Идентификатор модуля продукта.
     */
    public static final int MODULE_IDENTITY = 1;

    /**
     * Обобщённые события продукта.
     */
    public static final int EVENTS_ROOT = 2;

    /**
     * Общие поля обобщённых событий продукта.
     */
    public static final int EVENT_FIELDS_ROOT = 3;

    /**
     * Обобщённое событие.
     */
    public static final int GENERIC_EVENT = 1;

    //Общие поля обобщённых событий

    /**
     * Название обобщённого события.
     */
    public static final int EVENT_NAME = 10;

    /**
     * Идентификатор обобщённого события.
     */
    public static final int EVENT_ID = 11;

    /**
     * Дата добавления обобщённого события.
     */
    public static final int EVENT_ADDED = 12;

    /**
     * Уровень серьёзности обобщённого события.
     */
    public static final int EVENT_SEVERITY = 13;

    /**
     * Тип обобщённого события.
     */
    public static final int EVENT_TYPE = 14;

    /**
     * Текущей тенант (потребитель), для взаимодействия с которым предназначено обобщённое событие.
     */
    public static final int EVENT_TENANT = 15;

    /**
     * Строковый идентификатор выполняемого задания, в контексте которого происходит событие.
     */
    public static final int EVENT_JOB = 16;

    /**
     * Идентификатор выполнения задания, в контексте которого происходит событие.
     */
    public static final int EVENT_JOB_EXECUTION = 17;

    /**
     * Идентификатор расписания задания, в контексте которого происходит событие.
     */
    public static final int EVENT_JOB_SCHEDULE = 18;

    /**
     * Идентификатор пользователя, в контексте взаимодействия с которым происходит событие.
     */
    public static final int EVENT_USER = 19;

    /**
     * Заголовок обобщённого события.
     */
    public static final int EVENT_TITLE = 20;

    /**
     * Описание обобщённого события.
     */
    public static final int EVENT_DESCRIPTION = 21;

    /**
     * Компания.
     */
    public static final int PRODUCT_COMPANY = 50;

    /**
     * Название продукта.
     */
    public static final int PRODUCT_NAME = 51;

    /**
     * Версия продукта.
     */
    public static final int PRODUCT_VERSION = 52;

    /**
     * Стандартное время ожидания ответа на запрос.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 1000;

    /**
     * Стандартное количество повторных попыток запроса.
     */
    public static final int DEFAULT_RETRY_COUNT = 0;

    /**
     * Community string sent with v2c requests, which is the default version; v3 uses the security
     * level and protocols below instead.
     */
    public static final String DEFAULT_COMMUNITY_STRING = "public";

    /**
     * Протокол передачи.
     */
    public enum TRANSPORT {
        /**
         * Only UDP has a port constant in this class (PORT_UDP), so TCP and TLS need their port
         * set elsewhere.
         */
        UDP,
        TCP,
        TLS
    }

    /**
     * Версии протокола.
     */
    public enum VERSION {
        V2C,
        V3
    }

    /**
     * With this default, the community string applies, and the v3 security defaults below stay
     * inactive.
     */
    public static final VERSION DEFAULT_VERSION = VERSION.V2C;

    /**
     * Уровни безопасности SNMP v3.
     */
    public enum SECURITY_LEVEL {
        NOAUTH_NOPRIV,
        AUTH_NOPRIV,
        AUTH_PRIV
    }

    /**
     * Kept consistent with the NONE defaults for authentication and privacy; raising this level
     * alone would require a protocol that the defaults leave as NONE.
     */
    public static final SECURITY_LEVEL DEFAULT_SECURITY_LEVEL = SECURITY_LEVEL.NOAUTH_NOPRIV;

    /**
     * Протоколы аутентификации.
     */
    public enum AUTHENTICATION_PROTOCOL {
        NONE,
        MD5,
        HMAC128SHA224,
        HMAC192SHA256,
        HMAC256SHA384,
        HMAC384SHA512
    }

    /**
     * NONE is valid only with NOAUTH_NOPRIV; AUTH_NOPRIV and AUTH_PRIV both need a real protocol
     * here.
     */
    public static final AUTHENTICATION_PROTOCOL DEFAULT_AUTHENTICATION_PROTOCOL = AUTHENTICATION_PROTOCOL.NONE;

    /**
     * Протоколы приватности.
     */
    public enum PRIVACY_PROTOCOL {
        NONE,
        DES,
        TRIPLEDES,
        AES128,
        AES192,
        AES265
    }

    /**
     * NONE fits NOAUTH_NOPRIV and AUTH_NOPRIV, and AUTH_PRIV requires a privacy protocol other
     * than NONE.
     */
    public static final PRIVACY_PROTOCOL DEFAULT_PRIVACY_PROTOCOL = PRIVACY_PROTOCOL.NONE;

    /**
     * Порт протокола UDP.
     */
    public static final int PORT_UDP = 162;
}
