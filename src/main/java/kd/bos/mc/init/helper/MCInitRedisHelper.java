/*
 * Reads, checks, deploys and saves the Redis connection settings used during initialization. Redis
 * is kept as a mode plus one url string in which an optional password follows the first '/'.
 * getDisplayUrl splits that string into url and password for the page, and getEncryptedUrl joins
 * them back, encoding the password, for deploy and save. get() parses the first line of the
 * deployed redis.properties and falls back to the variables when placeholders remain, while
 * get(SqlHelper) reads stored columns. check dispatches on the mode to a single-client or a
 * cluster round trip.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.MCAddress;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

public class MCInitRedisHelper {

    public static final String REGION = "doRedis";
    private static final String MODEL = "redismodel";
    private static final String URL = "redisurl";
    private static final String PWD = "redispassword";
    private static final String HOST = "redishost";
    private static final String PORT = "redisport";

    private static final String MODEL_CLUSTER = "cluster";

    /**
     * Fields the page submits; host and port are only read back from the database.
     */
    public static final String[] PARAMS = {MODEL, URL, PWD};
    private static final Log LOGGER = LogFactory.getLog(MCInitRedisHelper.class);

    /**
     * 从配置中心获取Redis配置
     *
     * @return Redis配置
     */
    public static JSONObject get() {
        JSONObject res = new JSONObject();

        String model = StringUtils.getEmpty();
        String redisUrl = StringUtils.getEmpty();
        String redisProp = ConfigHelper.getData(ConfigHelper.getCommonPropPath("redis.properties"));
        if (StringUtils.isNotEmpty(redisProp)) {
            // 只取第一组
            String param = redisProp.split("\n")[0];
            int idx = param.indexOf("=");
            String redisUrlWithModel = param.substring(idx + 1);
            idx = redisUrlWithModel.indexOf(":");
            model = redisUrlWithModel.substring(0, idx);
            redisUrl = redisUrlWithModel.substring(idx + 1);
        }

        // 为空或仍是{{}}占位符时，从变量配置中读取
        if (StringUtils.isEmpty(redisUrl) || redisUrl.contains("{{")) {
            try {
                redisUrl = ConfigHelper.getData(ConfigHelper.getCommonVarPath("redis.serversForCache.ip_port"));
            } catch (Exception e) {
                // Read failures are only logged; the url then keeps its placeholder or empty
                // value.
                LOGGER.warn("get redis.serversForCache.ip_port from zk error: " + e.getMessage());
            }
        }
        if (StringUtils.isEmpty(model) || model.contains("{{")) {
            try {
                model = ConfigHelper.getData(ConfigHelper.getCommonVarPath("redis.session.mode"));
            } catch (Exception e) {
                LOGGER.warn("get redis.session.mode from zk error: " + e.getMessage());
            }
        }
        getDisplayUrl(res, redisUrl);
        // The mode is added only when a url was found, so an empty result means no Redis settings
        // exist.
        if (!res.isEmpty()) {
            res.put(MODEL, model);
        }

        return res;
    }

    /**
     * 从数据库获取Redis配置
     *
     * @param database 数据库辅助类
     * @return Redis配置
     */
    public static JSONObject get(SqlHelper database) {
        JSONObject res = MCInitDBHelper.getSelfConfigs(database, MODEL, URL, HOST, PORT);

        String host = res.getString(HOST);
        // Separate host and port columns, when present, replace any stored url with "host:port".
        if (StringUtils.isNotEmpty(host)) {
            res.put(URL, host + ":" + res.get(PORT));
        }

        // 跟前端对齐，如果包含/则拆分
        if (Objects.nonNull(res.get(URL))) {
            getDisplayUrl(res, res.getString(URL));
        }
        return res;
    }

    /**
     * 部署Redis文件
     *
     * @param kv 部署内容
     */
    static void deploy(Map<String, String> kv) {
        // Redis
        kv.put(ConfigHelper.getCommonPropPath("redis.properties"), "redis.serversForCache={{redis.session.mode}}:{{redis.serversForCache.ip_port}}\n" +
                "redis.serversForSession={{redis.session.mode}}:{{redis.serversForSession.ip_port}}\n" +
                "redis.pool.maxTotal=200\n" +
                "redis.defaulttimeout=28800");

        JSONObject cache = ConfigHelper.getCache(REGION);

        // Both the cache and session servers receive the same url with the encoded password
        // appended, while the properties template above refers to them only by placeholder.
        String url = getEncryptedUrl(cache);

        kv.put(ConfigHelper.getCommonVarPath("redis.session.mode"), cache.getString(MODEL));
        kv.put(ConfigHelper.getCommonVarPath("redis.serversForCache.ip_port"), url);
        kv.put(ConfigHelper.getCommonVarPath("redis.serversForSession.ip_port"), url);
    }

    /**
     * 保存Redis配置
     *
     * @param cfs Redis配置
     */
    static void save(JSONObject cfs) {
        JSONObject cache = ConfigHelper.getCache(REGION);

        // Only the mode and the joined url are stored; the password travels inside the url after
        // '/'.
        cfs.put(MODEL, cache.getString(MODEL));
        cfs.put(URL, getEncryptedUrl(cache));
    }

    /**
     * URL合并处理为展开显示
     *
     * @param res 配置
     * @param url url内容
     */
    private static void getDisplayUrl(JSONObject res, String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        // Splits at the first '/', e.g. "h:6379/p1" gives url "h:6379" and password "p1". Without
        // '/', the whole string is the url and any password already in res is left as it was.
        int idx = url.indexOf("/");
        if (idx == -1) {
            res.put(URL, url);
        } else {
            res.put(URL, url.substring(0, idx));
            res.put(PWD, url.substring(idx + 1));
        }
    }

    private static String getEncryptedUrl(JSONObject redis) {
        String url = redis.getString(URL);
        String pwd = redis.getString(PWD);
        if (StringUtils.isNotEmpty(pwd)) {
            // Already encrypted passwords are not encoded again, so a value read back and saved
            // unchanged keeps one layer of encoding. An empty password leaves the url without a
            // '/' suffix.
            if (!Encrypters.isEncrypted(pwd)) {
                pwd = Encrypters.encode(pwd);
            }
            url += "/" + pwd;
        }
        return url;
    }

    /**
     * 检查Redis连接信息
     *
     * @param data Redis信息
     */
    public static void check(JSONObject data) {
        if (LoginUtils.isMCSingleMode()) {
            // skip ins
            return;
        }

        String redisUrl = data.getString(URL);
        String pwd = data.getString(PWD);

        try {
            String model = data.getString(MODEL);
            // Only the exact mode "cluster" uses JedisCluster; any other mode, including null,
            // goes to checkSingle, where it becomes the url prefix.
            if (MODEL_CLUSTER.equals(model)) {
                checkCluster(redisUrl, pwd);
            } else {
                checkSingle(model, redisUrl, pwd);
            }
        } catch (Exception e) {
            // Errors from either path are reported as one localized message carrying the cause's
            // text.
            throw new MCInitException(String.format(ResourcesManager.getPromptWord("Redis连接失败：%s",
                    "MCInitRedisHelper_0"), e.getMessage()), e);
        }
    }

    private static void checkSingle(String model, String url, String pwd) {
        if (StringUtils.isNotEmpty(pwd)) {
            // The password is decoded and appended after '/', and the mode is prefixed, e.g. mode
            // m, url h:6379 and password p give "m:h:6379/" followed by the decoded p.
            url += "/" + Encrypters.decode(pwd);
        }
        String wholeUrl = model + ":" + url;
        JedisClient client = null;

        try {
            client = RedisFactory.getJedisClient(wholeUrl);

            // A set followed by a delete of the key "redisurl" proves write access without leaving
            // the key behind; the client is closed in every case.
            client.set(URL, url);
            client.del(URL);
        } finally {
            if (Objects.nonNull(client)) {
                client.close();
            }
        }
    }

    private static void checkCluster(String url, String pwd) throws Exception {
        List<MCAddress> addresses = MCAddress.convert(url);
        // Each parsed address becomes one seed node, and the set drops duplicates.
        Set<HostAndPort> nodes = new HashSet<>(addresses.size());

        for (MCAddress adr : addresses) {
            nodes.add(new HostAndPort(adr.getHost(), adr.getPort()));
        }

        JedisCluster client = null;

        try {
            // With a password, the cluster uses a 2000 ms connection timeout, a 1000 ms socket
            // timeout, up to 5 attempts and a default pool. The password is passed as given,
            // without decoding.
            client = StringUtils.isEmpty(pwd)
                    ? new JedisCluster(nodes)
                    : new JedisCluster(nodes, 2000, 1000, 5, pwd, new JedisPoolConfig());

            client.set(URL, url);
            client.del(URL);
        } finally {
            if (Objects.nonNull(client)) {
                client.close();
            }
        }
    }

    /**
     * 初始化Redis字典
     */
    static void setFieldDict() {
        // Labels for the three submitted fields, keyed like PARAMS.
        MCInitAllHelper.FIELD_DICT.put(MODEL, ResourcesManager.getPromptWord(
                "Redis模式", "MCInitRedisHelper_1"));
        MCInitAllHelper.FIELD_DICT.put(URL, ResourcesManager.getPromptWord(
                "Redis地址", "MCInitRedisHelper_2"));
        MCInitAllHelper.FIELD_DICT.put(PWD, ResourcesManager.getPromptWord(
                "Redis密码", "MCInitRedisHelper_3"));
    }
}
