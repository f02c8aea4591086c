/*
 * Lists the supported database types, each with a code, a type name, a login type number and a
 * KSQL type number, and maps between them. The static lookups fall back to MYSQL for empty or
 * unmatched input instead of failing. Instance methods give the JDBC driver class name and build
 * the connection URL for a type from a comma-separated host list and an instance name.
 * checkInvalidUrl vets MySQL URLs only, and getURLs produces the host part the URLs expect.
 */
package kd.bos.mc.init.utils;

import java.util.Locale;

import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

public enum MCDBType {

    /**
     * 所有支持的数据库类型
     */
    MYSQL("1", "mysql", 2, 6),
    ORACLE("3", "oracle", 0, 2),
    SQL_SERVER("6", "sqlserver", 6, 3),
    PG("10", "postgresql", 1, 5),
    DM("11", "dameng", 3, 11),
    GAUSSDB("14", "gaussdb", 14, 14),
    KINGBASE("15", "kingbase", 15, 15),
    VAST_BASE("16", "vastbase", 16,16),
    TDSQL("17", "tdsql", 17, 17),
    GBASE("18", "gbase", 18, 18),
    TIDB("19", "tidb", 19, 19),
    YASHANDB("20", "yashandb", 20,20),
    OCEAN_BASE_ORACLE("21", "oceanbase_oracle", 21,21),
    OCEAN_BASE_MYSQL("22", "oceanbase_mysql", 22,22);

    /**
     * Set only by the constructor; code is the stored identifier, type is matched by
     * getCode(String, String) and type4Login by getCode(String).
     */
    String code;
    String type;
    int type4Login;
    int type4KSQL;

    // 必填实例名称的数据库类型
    private static final MCDBType[] NEED_INSTANCE_TYPES = new MCDBType[]{ORACLE, PG, SQL_SERVER, GAUSSDB,KINGBASE,VAST_BASE,GBASE};

    MCDBType(String code, String type, int type4Login, int type4KSQL) {
        this.code = code;
        this.type = type;
        this.type4Login = type4Login;
        this.type4KSQL = type4KSQL;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public int getType4Login() {
        return type4Login;
    }

    public int getType4KSQL() {
        return type4KSQL;
    }


    /**
     * Membership in NEED_INSTANCE_TYPES, e.g. PG returns true while MYSQL and DM return false.
     */
    public boolean mustInputInstance() {
        return ArrayUtils.contains(NEED_INSTANCE_TYPES, this);
    }


    public static String getCode(String type4Login) {
        if (StringUtils.isEmpty(type4Login)) {
            return MYSQL.getCode();
        }

        // A non-numeric value throws NumberFormatException. Login numbers differ from codes: '0'
        // gives '3' (ORACLE), '1' gives '10' (PG), and an unknown number such as '99' gives '1'.
        int i = Integer.parseInt(type4Login);
        for (MCDBType value : MCDBType.values()) {
            if (i == value.getType4Login()) {
                return value.getCode();
            }
        }
        return MCDBType.MYSQL.getCode();
    }


    /**
     * type wins when present and is matched case-sensitively, e.g. 'postgresql' gives '10' but
     * 'PostgreSQL' falls back to '1'; type4Login is consulted only when type is empty.
     */
    public static String getCode(String type, String type4Login) {
        if (StringUtils.isEmpty(type)) {
            return getCode(type4Login);
        }

        for (MCDBType value : MCDBType.values()) {
            if (type.equals(value.getType())) {
                return value.getCode();
            }
        }
        return MCDBType.MYSQL.getCode();
    }

    /**
     * Empty and unknown codes both give MYSQL, so callers cannot tell a bad code from a real MySQL
     * one.
     */
    public static MCDBType getByCode(String code) {
        if (StringUtils.isEmpty(code)) {
            return MYSQL;
        }

        for (MCDBType value : MCDBType.values()) {
            if (code.equals(value.code)) {
                return value;
            }
        }
        return MCDBType.MYSQL;
    }


    /**
     * Types without a case here reach the default branch and throw RuntimeException naming the
     * type.
     */
    public String getDriver() {
        switch (this) {
            case ORACLE:
                return "oracle.jdbc.driver.OracleDriver";
            case GAUSSDB:
                return "com.huawei.opengauss.jdbc.Driver";
            case SQL_SERVER:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case PG:
                return "org.postgresql.Driver";
            case KINGBASE:
                return "com.kingbase8.Driver";
            case VAST_BASE:
                return "cn.com.vastbase.Driver";
            case GBASE:
                return "org.gbase.Driver";
            case DM:
                return "dm.jdbc.driver.DmDriver";
            case TDSQL:
                return "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
            case MYSQL:
            case TIDB:
                return "com.mysql.cj.jdbc.Driver";
            case YASHANDB:
                return "com.yashandb.jdbc.Driver";
            case OCEAN_BASE_ORACLE:
                return "com.alipay.oceanbase.jdbc.Driver";
            default:
                throw new RuntimeException("Unknown db type: " + getType());
        }
    }

    public String getURL(String urls, String instance) {
        if (StringUtils.isEmpty(instance)) {
            instance = "";
        }
        switch (this) {
            case ORACLE:
                return "jdbc:oracle:thin:@" + urls + "/" + instance;
            case GAUSSDB:
                // 开启连接至主节点
                if (urls.split(",").length > 1) {
                    return "jdbc:opengauss://" + urls + "/" + instance + "?targetServerType=master";
                } else {
                    return "jdbc:opengauss://" + urls + "/" + instance;
                }
            case SQL_SERVER:
                // SQL Server names the database with ';DatabaseName=' instead of a path segment;
                // when SQL_SERVER_UNUSED_TLS holds, the encrypt=false and
                // trustServerCertificate=true options are appended.
                String def = "jdbc:sqlserver://" + urls + ";DatabaseName=" + instance;
                if (SQL_SERVER_UNUSED_TLS) {
                    def += ";encrypt=false;trustServerCertificate=true";
                }
                return def;
            case PG:
                return "jdbc:postgresql://" + urls + "/" + instance;
            case KINGBASE:
                return "jdbc:kingbase8://" + urls + "/" + instance;
            case VAST_BASE:
                return "jdbc:vastbase://" + urls + "/" + instance;
            case GBASE:
                return "jdbc:gbase://" + urls + "/" + instance;
            case DM:
                if (urls.split(",").length > 1) {
                    // 多节点时使用读写分离集群连接串
                    return "jdbc:dm://dmrw?dmrw=(" + urls + ")&rwSeparate=0&rwPercent=0&login_mode=1";
                }

                // A single node without an instance gives a bare host URL; with an instance, it is
                // passed as the schema in oracle compatible mode.
                if (StringUtils.isEmpty(instance)) {
                    return "jdbc:dm://" + urls;
                }
                return "jdbc:dm://" + urls + "?schema=" + instance + "&compatibleMode=oracle";
            case TDSQL:
                // Several nodes switch to the load-balancing URL form.
                if (urls.split(",").length > 1) {
                    return "jdbc:tdsqlmysql:loadbalance://" + urls + "/" + instance;
                }
                return "jdbc:tdsql-mysql://" + urls + "/" + instance;
            case MYSQL:
            case TIDB:
                return "jdbc:mysql://" + urls + "/" + instance;
            case YASHANDB:
                return "jdbc:yasdb://" + urls + "/" + instance;
            case OCEAN_BASE_ORACLE:
                return "jdbc:oceanbase://" + urls + "/" + instance;
            default:
                throw new RuntimeException("Unknown db type: " + getType());
        }
    }

    /**
     * Only MYSQL is inspected; other types return without looking at the URL. Any '?' is refused
     * outright, and blacklisted options are matched case-insensitively, so 'ALLOWLOADLOCALINFILE'
     * is caught as well.
     */
    public void checkInvalidUrl(String url) throws Exception {
        switch (this) {
            case MYSQL: {
                if (url.contains("?")) {
                    throw new Exception(ResourcesManager.getPromptWord("连接串存在参数注入风险", "MCDBType_0"));
                }
                for (String s : MYSQL_BLACK_LIST) {
                    if (url.toLowerCase(Locale.ENGLISH).contains(s.toLowerCase(Locale.ENGLISH))) {
                        throw new Exception(String.format(ResourcesManager.getPromptWord("存在不可用的MySQL驱动参数：%s", "MCDBType_1"), s));
                    }
                }
            }
            break;
            default:
        }
    }

    private static final String[] MYSQL_BLACK_LIST = new String[]{"allowLoadLocalInFile"};

    /**
     * Read once when the class loads; true when the property is absent, and any value other than
     * 'true' (in any letter case) turns it off.
     */
    private static final boolean SQL_SERVER_UNUSED_TLS = Boolean.parseBoolean(System.getProperty("db.sqlserver.url.unusedTLS","true"));

    /**
     * A single host gets its port attached, e.g. ('db1', 3306) gives 'db1:3306'; an ip containing
     * a comma is taken as a ready host list and port is ignored.
     */
    public static String getURLs(String ip, int port) {
        if (StringUtils.isEmpty(ip)) {
            ip = StringUtils.getEmpty();
        }
        if (!ip.contains(",")) {
            return String.format("%s:%s", ip, port);
        } else {
            return ip;
        }
    }
}
