/*
 * Reads, tests, creates and saves the console's own database connection. get fills the form from
 * the tenant's "sys" instance. init opens a SqlHelper, probes it with check, then creates the
 * database, the tables or both, as the helper reports. save runs on one connection and writes the
 * connection row and the cluster URL list. It passes a self-config object holding the service URL,
 * DB name and connection id to MCInitMQHelper.save and MCInitRedisHelper.save, then persists it.
 * It also updates the common "mc.server.url", then commits, or rolls back on MCInitException.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.init.utils.MCDBType;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.time.DateFormatUtils;

public class MCInitDBHelper {

    public static final String REGION = "doDatabase";
    public static final String PWD = "dbpassword";

    private static final String TYPE = "dbtype";
    private static final String HOST = "dbhost";
    private static final String PORT = "dbport";
    private static final String INSTANCE = "dbinstance";
    private static final String USER = "dbuser";
    private static final String NAME = "dbname";
    private static final String CONNECTION = "dbconnection";
    private static final String URL = "dburl";

    /**
     * Input keys for this region; the DB name, connection id and URL are derived in code and are
     * not among them.
     */
    public static final String[] PARAMS = {TYPE, HOST, PORT, INSTANCE, USER, PWD};

    public static final String MC_ROUTE_KEY = "sys";
    /**
     * The connection row is always stored under FID 1, and save also records this id as the
     * "dbconnection" self-config value.
     */
    private static final long CONNECTION_ID_DEFAULT = 1L;

    private static final Log LOGGER = LogFactory.getLog(MCInitDBHelper.class);

    /**
     * 获取数据库数据，用于渲染配置数据
     *
     * @param request 请求
     * @return 数据库数据
     */
    public static JSONObject get(HttpServletRequest request) {
        String tenantCode = RevProxyUtil.getTenantCode(request);
        JSONObject prop = McInitConfigHelper.getTenantData(tenantCode);
        JSONObject res = new JSONObject();
        // With no instance list there is nothing to prefill, so an empty object comes back,
        // without even the cluster name or tenant code.
        if (Objects.isNull(prop.get("instancelist"))) {
        	return res;
        }
        JSONArray instances = prop.getJSONArray("instancelist");
        for (Object it : instances) {
            JSONObject ins = (JSONObject) it;
            // Only an instance whose routekey is "sys" is used, and the break below stops at the
            // first match.
            if (!ins.getString("routekey").equals(MC_ROUTE_KEY)) {
                continue;
            }
            String mcDbType = prop.getString("mcdbtype");
            String type4Login = ins.getString(TYPE);
            // The form's type code depends on both the tenant-level mcdbtype and the instance's
            // own dbtype.
            res.put(TYPE, MCDBType.getCode(mcDbType, type4Login));
            res.put(HOST, ins.get("dbip"));
            res.put(PORT, ins.get("dbport"));
            res.put(USER, ins.get("dbuser"));
            res.put(INSTANCE, ins.get("dbinsatnce"));
            // The stored password is decoded with Encrypters so the form shows it in plain form.
            res.put(PWD, Encrypters.decode(ins.getString("dbpassword")));
            Boolean isCluster = ins.getBoolean("isCluster");
            // A missing isCluster flag counts as a single server.
            if (Objects.isNull(isCluster)) {
                isCluster = false;
            }
            String url = isCluster ? ins.getString("dburl") : res.get(HOST) + ":" + res.get(PORT);
            res.put(URL, url);
            break;
        }
        // Added even when no "sys" instance matched; in that case the result holds only these
        // tenant-level fields.
        res.put("clusterName", Instance.getClusterName());
        res.put("tenantCode", tenantCode);
        String datacenterid = prop.getString("datacenterid");
        // accountId is set only when the tenant has a non-empty datacenterid.
        if (StringUtils.isNotEmpty(datacenterid)) {
            res.put("accountId", datacenterid);
        }
        return res;
    }

    /**
     * 初始化数据库
     */
    public static void init() {
        SqlHelper database = new SqlHelper();

        // check runs a real query through this helper, so it serves as the connectivity test
        // before any DDL runs.
        check(database);

        // Both flags are captured while the first connection is open; they are still needed after
        // close and setWriteable.
        boolean needCreateDB = database.isNeedCreateDB();
        boolean needCreateTB = database.isNeedCreateTB();
        database.close();
        database.setWriteable();

        // The target name is saved before setInstance below replaces it, so the create statement
        // and the table step can still use it.
        String instance = database.getInstance();

        if (needCreateDB) {
            // 执行建库，需要先连默认实例
            LOGGER.info(String.format(ResourcesManager.getPromptWord("执行建库，目标实例：%s", "MCInitDBHelper_0"), instance));
            String defaultInstance = StringUtils.getEmpty();
            // For PG the database is created from ConfigHelper.PG_INSTANCE_DEFAULT; for other
            // types the instance is set to empty.
            if (MCDBType.PG == database.getType()) {
                defaultInstance = ConfigHelper.PG_INSTANCE_DEFAULT;
            }
            database.setInstance(defaultInstance);
            try {
                database.execute("create database " + instance);
            } catch (Exception e) {
                // A failed create is wrapped in MCInitException and rethrown, so the table step is
                // never attempted.
                throw new MCInitException(String.format(ResourcesManager.getPromptWord("建库失败：%s", "MCInitDBHelper_13"), e.getMessage()), e);
            }
        }

        if (needCreateTB) {
            // 建库完，切回目标实例
            LOGGER.info(String.format(ResourcesManager.getPromptWord("执行建表，目标实例：%s", "MCInitDBHelper_1"), instance));
            try {
            	database.exeSqlFile(instance);
            } catch (Exception e) {
                throw new MCInitException(String.format(ResourcesManager.getPromptWord("建表失败：%s", "MCInitDBHelper_2"), e.getMessage()), e);
            }
        }
    }

    /**
     * 保存数据库相关配置
     */
    public static void save() {
        SqlHelper database = new SqlHelper();
        try {
            // All writes below share this one connection, so the final commit or rollback covers
            // them together.
            database.connect(false, true);
            saveDbConnection(database);
            JSONObject cfs = new JSONObject();
            // The service URL from the cached "doUrl" region is saved twice: as the self-config
            // "mcserviceurl" and as the common config "mc.server.url".
            JSONObject data = ConfigHelper.getCache("doUrl");
            String url = data.getString("mcserviceurl");
            cfs.put("mcserviceurl", url);
            cfs.put(NAME, database.getInstance());
            cfs.put(CONNECTION, String.valueOf(CONNECTION_ID_DEFAULT));
            // cfs goes to the MQ and Redis helpers before saveSelfConfigs, so anything they add to
            // it is saved in the same pass.
            MCInitMQHelper.save(cfs);
            MCInitRedisHelper.save(cfs);
            saveSelfConfigs(database, cfs);
            Map<String, String> commonConfigs = new HashMap<>();
            commonConfigs.put("mc.server.url", url);
            updateCommonConfigs(database, commonConfigs);
            database.commit();
        } catch (MCInitException e) {
            database.rollback();
            throw e;
        } finally {
            database.close();
        }
    }

    /**
     * 测试数据库连通性
     */
    public static void check(SqlHelper database) {

        // 查询语句作为出口打通测试
        JSONObject json = getSelfConfigs(database, "mcserviceurl");
        assert !json.isEmpty();
    }


    /**
     * 设置输入数据库字段
     */
    static void setFieldDict() {
        // These labels are what setData names when the matching keys are empty.
        MCInitAllHelper.FIELD_DICT.put(TYPE, ResourcesManager.getPromptWord("数据库类型", "MCInitDBHelper_6"));
        MCInitAllHelper.FIELD_DICT.put(HOST, ResourcesManager.getPromptWord("数据库地址", "MCInitDBHelper_7"));
        MCInitAllHelper.FIELD_DICT.put(PORT, ResourcesManager.getPromptWord("数据库端口", "MCInitDBHelper_8"));
        MCInitAllHelper.FIELD_DICT.put(INSTANCE, ResourcesManager.getPromptWord("数据库实例", "MCInitDBHelper_9"));
        MCInitAllHelper.FIELD_DICT.put(USER, ResourcesManager.getPromptWord("数据库用户", "MCInitDBHelper_10"));
        MCInitAllHelper.FIELD_DICT.put(PWD, ResourcesManager.getPromptWord("数据库密码", "MCInitDBHelper_11"));
    }

    /**
     * 保存数据库连接
     */
    private static void saveDbConnection(SqlHelper database) {
        MCDBType type = database.getType();

        // One timestamp serves as both the create time and the modify time.
        String now = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        // The encrypted password from the helper is stored, not the plain input.
        String psd = database.getEncryptedPassword();
        // More than one comma-separated address means a cluster, e.g. "a:1433,b:1433" gives
        // isCluster true and the value "1".
        String[] urls = database.getOriginUrls().split(",");
        boolean isCluster = urls.length > 1;
        String isClusterValue = isCluster ? "1" : "0";

        List<JSONObject> dbs = database.query(String.format("select fip from t_mc_dbconnection where FID = %s",
                CONNECTION_ID_DEFAULT));
        // The instance name is stored only for DB types that require it; otherwise finstancename
        // is empty.
        String schema = type.mustInputInstance() ? database.getInstance() : StringUtils.getEmpty();
        // The FID 1 row and its zh_CN name row are inserted only when absent; an existing row is
        // left as is unless lightweightdeploy is set.
        if (dbs.isEmpty()) {
            String sql = String.format(
                    "insert into t_mc_dbconnection(FID, fnumber, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fdbtype, fip, fport, fusername, fpassword, finstancename) "
                            + "values(%s, 'mc_DB', 'C', 1, 1, '1', {ts'%s'}, {ts'%s'}, 1, '%s', '%s', %s, '%s', '%s', '%s')",
                    CONNECTION_ID_DEFAULT, now, now, type.getType(), database.getHost(), database.getPort(), database.getUsername(), psd, schema);
            database.update(sql);
            sql = String.format(
                    "insert into t_mc_dbconnection_l(FPKID, FID, FLocaleID, fname) values(%s, %s, 'zh_CN', 'mc_DB')",
                    CONNECTION_ID_DEFAULT, CONNECTION_ID_DEFAULT);
            database.update(sql);
        }
        // 轻量化部署时，更新已有连接信息
        if (Boolean.parseBoolean(System.getProperty("lightweightdeploy"))) {
            String sql = String.format("update t_mc_dbconnection set fenable = '1', fmodifytime = {ts'%s'}, fdbtype = '%s', fip = '%s', fport = %s, fusername = '%s', fpassword = '%s', finstancename = '%s' where FID = %s",
                    now, type.getType(), database.getHost(), database.getPort(), database.getUsername(), psd, schema, CONNECTION_ID_DEFAULT);
            database.update(sql);
        }
        // 涉及一个update操作和一个delete，insert操作，进行try-catch
        try {
            String sql = String.format("update t_mc_dbconnection set fiscluster = '%s' where fid = %s", isClusterValue, CONNECTION_ID_DEFAULT);
            database.update(sql);
            // A single-address setup stops after setting the flag and leaves the URL table alone.
            if (!isCluster) {
                return;
            }
            sql = String.format("delete from t_mc_dbconnection_urls where fid = %s", CONNECTION_ID_DEFAULT);
            database.update(sql);
            for (int i = 0; i < urls.length; i++) {
                String[] ipPort = urls[i].split(MCInitAllHelper.URL_SEP);
                String ip = ipPort[0];
                int port = Integer.parseInt(ipPort[1]);
                int index = i + 1;
                sql = String.format(
                        "insert into t_mc_dbconnection_urls(FID, FEntryId, FSeq, fip, fport) values(%s, %s, %s, '%s', %s)",
                        CONNECTION_ID_DEFAULT, index, index, ip, port);
                database.update(sql);
            }
        } catch (Exception e) {
            LOGGER.error(ResourcesManager.getPromptWord("集群模式信息更新失败，当前MC可能为旧版本。", "MCInitDBHelper_12"), e);
        }
    }

    /**
     * 获取自定义配置项
     *
     * @return 自定义配置值
     */
    static JSONObject getSelfConfigs(SqlHelper database, String... keys) {
        // A two-step lookup: t_mc_selfconf_l maps each key to an fid, then t_mc_selfconf maps each
        // fid to its value.
        JSONObject res = new JSONObject();
        List<String> keyList = new ArrayList<>(keys.length);
        for (String key : keys) {
            // Each key is quoted for the IN list, e.g. mcserviceurl becomes 'mcserviceurl'.
            keyList.add(String.format("'%s'", key));
        }
        String sql = String.format("select fkey, fid from t_mc_selfconf_l where fkey in (%s)", String.join(",",
                keyList));
        List<JSONObject> results = database.query(sql);
        Map<String, Long> confIds = new HashMap<>(results.size());
        for (JSONObject rs : results) {
            confIds.put(rs.getString("fkey"), rs.getLong("fid"));
        }
        // If none of the keys exist, an empty object is returned.
        if (confIds.isEmpty()) {
            return res;
        }
        // The list's toString brackets are stripped to form the IN list, e.g. [101, 202] becomes
        // "101, 202".
        String valueStr = confIds.values().toString().replaceAll("[\\[\\]]", StringUtils.getEmpty());
        sql = String.format("select fid, fvalue from t_mc_selfconf where fid in (%s)", valueStr);
        results = database.query(sql);
        Map<Long, String> confValues = new HashMap<>(results.size());
        for (JSONObject rs : results) {
            confValues.put(rs.getLong("fid"), rs.getString("fvalue"));
        }
        // A key whose fid has no value row is mapped to null.
        confIds.forEach((k, v) -> res.put(k, confValues.get(v)));
        return res;
    }

    /**
     * 保存自定义配置项
     *
     * @param configs 自定义配置项
     */
    private static void saveSelfConfigs(SqlHelper database, JSONObject configs) {
        List<String> keyList = new ArrayList<>(configs.size());
        for (String key : configs.keySet()) {
            keyList.add(String.format("'%s'", key));
        }
        String sql = String.format("select fkey, fid from t_mc_selfconf_l where fkey in (%s)", String.join(",",
                keyList));
        List<JSONObject> results = database.query(sql);
        // 存在键，则更新
        for (JSONObject rs : results) {
            String key = rs.getString("fkey");
            database.update(String.format("update t_mc_selfconf set fvalue = '%s' where fid = %s", configs.remove(key),
                    rs.get("fid")));
        }
        // If every key already existed, there is nothing to insert.
        if (configs.isEmpty()) {
            return;
        }
        // 不存在的键，新增进库
        List<String> selfConfValues = new ArrayList<>();
        List<String> selfConfLValues = new ArrayList<>();
        configs.forEach((k, v) -> {
            // Each new key gets an fid from randomNumber(15), shared by its value row and its key
            // row, plus an FPKID from randomWord(12).
            long fid = Long.parseLong(StringUtils.randomNumber(15));
            String pkId = StringUtils.randomWord(12);
            selfConfValues.add(String.format("(%s, '%s')", fid, v));
            selfConfLValues.add(String.format("('%s', %s, 'zh_CN', '%s')", pkId, fid, k));
        });
        // All value rows are inserted before any key rows.
        for (String value : selfConfValues) {
            database.update(String.format("insert into t_mc_selfconf(FID, fvalue) values %s", value));
        }
        for (String value : selfConfLValues) {
            database.update(String.format("insert into t_mc_selfconf_l(FPKID, FID, FLocaleID, fkey) values %s", value));
        }
    }

    /**
     * 更新公共配置项
     *
     * @param configs 公共配置项
     */
    private static void updateCommonConfigs(SqlHelper database, Map<String, String> configs) {
        // Only rows whose fnumber already exists are updated; a missing key adds no row.
        for (Map.Entry<String, String> e : configs.entrySet()) {
            database.update(String.format("update t_mc_commonconf set fvalue='%s' where fnumber='%s'", e.getValue(), e.getKey()));
        }
    }
}
