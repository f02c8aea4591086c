/*
 * Reads and writes initialization settings in the configuration center through the shared
 * InitDeploySender, building each key from one of the sender's deploy paths. Token and cache
 * entries sit under the common variable path when the deploy type is nacos and under the runtime
 * path otherwise. The cache is one Base64-encoded JSON object stored under a single derived key,
 * with one sub-object per info type. setCache reads that whole object, replaces one entry and
 * writes it back. getTenantData builds the data-center JSON by repeating one database connection
 * description for every route key.
 */
package kd.bos.mc.init.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

/**
 * 配置工具类
 *
 */
public class ConfigHelper {
    public static final int DC_ID_LENGTH = 18;
    public static final String PG_INSTANCE_DEFAULT = "postgres";

    /**
     * Source text for the cache storage key; getInfoKey stores under its Base64 form, not under
     * this text.
     */
    private static final String KEY_CACHE_CONF = "mc.init.cache";

    public static final int CONNECTION_TIMEOUT = 3000;

    //数据中心实例的路由键
    private static final String[] ROUTE_KEYS = new String[]{"utdata", "demo", "unittest", "data", "main", "qing",
            "sys", "basedata", "base", "inte", "sbd", "permission", "dev", "open",
            "ide", "tpl", "bosext", "kdesign", "wfs", "wf", "wftask", "workflow", "log", "sys.meta"};

    private static final Log LOGGER = LogFactory.getLog(ConfigHelper.class);

    /**
     * accountId must be a decimal long, or Long.parseLong throws NumberFormatException; it becomes
     * the datacenterid of the tenant data.
     */
    public static String getDBValue(SqlHelper db, String accountId, String ssoPlugin) {
        MCDBType mcDbType = db.getType();
        return ConfigHelper.getTenantData(mcDbType.getType(), mcDbType.getType4Login(),
                db.getOriginUrls(), db.getHost(), db.getPort(), db.getUsername(), db.getEncryptedPassword(),
                db.getInstance(), Long.parseLong(accountId), ssoPlugin);
    }

    public static String getData(String key) {
        return getData(key, StringUtils.getEmpty());
    }

    /**
     * A stored empty value is treated the same as a missing key, so callers cannot tell the two
     * apart.
     */
    public static String getData(String key, String defaultValue) {
        String value = InitDeploySender.create().getData(key);
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    public static String getUrl() {
        return System.getProperty("configUrl");
    }

    public static String getCommonVarPath(String key) {
        return getKeyPath(InitDeploySender.create().getCommonVarPath(), key);
    }

    public static String getCommonPropPath(String key) {
        return getKeyPath(InitDeploySender.create().getCommonPropPath(), key);
    }

    public static String getMservicePropPath(String key) {
        return getKeyPath(InitDeploySender.create().getMServicePropPath(), key);
    }

    public static String getWebPropPath(String key) {
        return getKeyPath(InitDeploySender.create().getWebPropPath(), key);
    }

    /**
     * An empty or null key gives the base path minus its last character, e.g. 'a/b/' becomes
     * 'a/b'; otherwise the key is appended directly with no separator added.
     */
    private static String getKeyPath(String mcDeployPath, String key) {
        return StringUtils.isEmpty(key) ? mcDeployPath.substring(0, mcDeployPath.length() - 1) : mcDeployPath + key;
    }

    /**
     * getDeployType lower-cases its result, so a deploy type reported as 'NACOS' also selects the
     * common variable path.
     */
    private static String getMCInitTokenPath(String key) {
        InitDeploySender sender = InitDeploySender.create();
        if ("nacos".equals(sender.getDeployType())) {
            return getKeyPath(sender.getCommonVarPath(), key);
        } else {
            return getKeyPath(sender.getRuntimePath(), key);
        }
    }

    public static String getMCInitToken(String tokenKey) {
        return InitDeploySender.create().getData(getMCInitTokenPath(tokenKey));
    }

    public static void setMCInitToken(String tokenKey, String pwdEncrypted) {
        InitDeploySender.create().setData(getMCInitTokenPath(tokenKey), pwdEncrypted);
    }

    public static void removeMCInitToken(String tokenKey) {
        InitDeploySender.create().delete(getMCInitTokenPath(tokenKey));
    }

    /**
     * Returns a new empty object when nothing is stored or the requested type is absent, so
     * callers can put into the result without null checks; an empty infoType returns the whole
     * decoded object.
     */
    public static JSONObject getCache(String infoType) {
        String cacheKey = getInfoKey();
        String encryptedJson = ConfigHelper.getData(cacheKey);
        LOGGER.info(String.format("Key: %s, CacheInfo: %s", cacheKey, encryptedJson));
        if (StringUtils.isEmpty(encryptedJson)) {
            return new JSONObject();
        }

        String json = new String(Base64.getDecoder().decode(encryptedJson));
        JSONObject info = JSONObject.parseObject(json);

        if (StringUtils.isEmpty(infoType)) {
            return info;
        }

        if (Objects.isNull(info.get(infoType))) {
            return new JSONObject();
        }
        return info.getJSONObject(infoType);
    }
    /**
     * Entries for other info types are kept, because the whole object is loaded first with an
     * empty type and only infoType's entry is replaced before writing back.
     */
    public static void setCache(String infoType, JSONObject data) {
        JSONObject info = getCache(StringUtils.getEmpty());
        info.put(infoType, data);

        //info json 保存前进行 Base64 编码
        String s = Base64.getEncoder().encodeToString(info.toJSONString().getBytes());

        InitDeploySender.create().setData(getInfoKey(), s);
    }

    public static void removeCache() {
        InitDeploySender.create().delete(getInfoKey());
    }

    private static String getInfoKey() {
        //取缓存键 Base64 编码（去除 \ / =）后的末 16 位作为存储键
        String encodedKey = Base64.getEncoder().encodeToString(KEY_CACHE_CONF.getBytes())
                .replaceAll("[\\\\/=]+", StringUtils.getEmpty());
        // The input is a constant, so this key is the same on every call and getCache, setCache
        // and removeCache all reach one entry.
        String key = encodedKey.substring(encodedKey.length() - 16);
        return ConfigHelper.getMCInitTokenPath(key);
    }

    public static String getTenantData(String mcDbType, int type4Login, String urls, String ip, int port, String user, String pd, String instance,
        long dcId, String ssoPlugin) {
        // Counts the non-empty comma-separated entries: 'h1:1,h2:2' gives 2 and a cluster, while
        // 'h1:1,' gives 1 and no cluster.
        boolean isCluster = Arrays.stream(urls.split(",")).filter(StringUtils::isNotEmpty).count() > 1;
        String userSourceType = "[2]";
        // A non-empty ssoPlugin adds source type 3; otherwise ssoPlugin is stored as empty instead
        // of null.
        if (StringUtils.isNotEmpty(ssoPlugin)) {
            userSourceType = "[2,3]";
        } else {
            ssoPlugin = StringUtils.getEmpty();
        }
        JSONObject json = new JSONObject();
        json.put("eid", StringUtils.getEmpty());
        json.put("yzjorgno", StringUtils.getEmpty());
        json.put("yzjurl", StringUtils.getEmpty());
        json.put("yzjweb", StringUtils.getEmpty());
        json.put("productversion", StringUtils.getEmpty());
        json.put("keyfile", StringUtils.getEmpty());
        json.put("isdefault", Boolean.TRUE);
        json.put("version", "1.0");
        json.put("datacentername", ResourcesManager.getPromptWord("租户管理中心", "ZKHelper_0"));
        json.put("datacenternumber", "mc-dc");
        json.put("mcdbtype", mcDbType);
        json.put("datacenterid", String.valueOf(dcId));
        json.put("ssoplugin", ssoPlugin);
        json.put("usersourcetype", userSourceType);

        // Every route key gets the same connection entry, differing only in routekey.
        JSONArray instanceList = new JSONArray(ROUTE_KEYS.length);
        for (String k : ROUTE_KEYS) {
            JSONObject ins = new JSONObject();
            ins.put("isCluster", String.valueOf(isCluster));
            ins.put("dburl", urls);
            ins.put("dbport", String.valueOf(port));
            ins.put("routekey", k);
            ins.put("readonly", "0");
            ins.put("loadfactor", 0);
            ins.put("dbpassword", pd);
            ins.put("dbuser", user);
            ins.put("dbinsatnce", instance);
            ins.put("dbip", ip);
            ins.put("dbtype", String.valueOf(type4Login));
            instanceList.add(ins);
        }
        json.put("instancelist", instanceList);

        // The result is a JSON array holding just the one data-center object.
        return JSONObject.toJSONString(Collections.singletonList(json));
    }

}
