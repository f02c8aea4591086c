/*
 * Collects, validates and deploys the message queue connection settings used during
 * initialization. Settings come either from the configuration center or from the database, and
 * both readers return the same keys plus a combined "host:port" url field that the page edits.
 * When the page submits, the values sit in the "doMq" cache region. deploy turns them into
 * configuration-center entries and save turns them into database fields. Both, like check, first
 * call setIpAndPort so that host and port are re-derived from the url field. check proves the
 * settings by opening a RabbitMQ connection and round-tripping a test queue.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MQUtils;
import kd.bos.mc.init.MCAddress;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

/**
 * 消息队列初始化辅助模块
 *
 */
public class MCInitMQHelper {
    /**
     * Cache region name shared by deploy and save; it is public so other init code can address the
     * same region.
     */
    public static final String REGION = "doMq";
    private static final String TYPE = "mqtype";
    private static final String HOST = "mqhost";
    private static final String PORT = "mqport";
    private static final String USER = "mquser";
    private static final String PWD = "mqpassword";
    private static final String V_HOST = "mqvhost";
    /** 数据库中保存的地址，与主机地址保持一致 */
    private static final String IP = "mqip";
    /** 页面中传递的完整地址，后台解析出主机和端口 */
    private static final String URL = "mqurl";
    /**
     * Fields the page submits; the derived mqip and mqurl keys are not in this list.
     */
    public static final String[] PARAMS = {TYPE, HOST, PORT, USER, PWD, V_HOST};

    private static final String TYPE_DEFAULT = "rabbitmq";

    /**
     * 从配置中心获取MQ配置
     *
     * @return MQ配置
     */
    public static JSONObject get() {
        JSONObject res = new JSONObject();

        // The ip variable decides whether MQ is configured at all: when it is empty, an empty
        // object is returned and no other variable is read. The password is never read here.
        String host = ConfigHelper.getData(ConfigHelper.getCommonVarPath("mq.server.ip"));

        if (StringUtils.isEmpty(host)) {
            return res;
        }

        // A missing type falls back to rabbitmq, the only type that check actually tests.
        res.put(TYPE, ConfigHelper.getData(ConfigHelper.getCommonVarPath("mq.server.type"), TYPE_DEFAULT));
        res.put(HOST, host);
        res.put(PORT, ConfigHelper.getData(ConfigHelper.getCommonVarPath("mq.server.port")));
        res.put(USER, ConfigHelper.getData(ConfigHelper.getCommonVarPath("mq.server.user")));
        res.put(V_HOST, ConfigHelper.getData(ConfigHelper.getCommonVarPath("mq.server.vhost")));
        // Builds the url the page shows, e.g. host h and port 5672 give "h:5672"; a missing port
        // is concatenated as "null".
        res.put(URL, res.get(HOST) + ":" + res.get(PORT));

        return res;
    }

    /**
     * 从数据库获取MQ配置
     *
     * @param database sql辅助对象
     * @return MQ配置
     */
    public static JSONObject get(SqlHelper database) {
        JSONObject res = MCInitDBHelper.getSelfConfigs(database, TYPE, IP, HOST, PORT, USER, V_HOST);

        // Rows that carry only mqip fall back to it for the host, so the url below still gets a
        // host part.
        if (StringUtils.isEmpty(res.getString(HOST))) {
            res.put(HOST, res.get(IP));
        }
        res.put(URL, res.get(HOST) + ":" + res.get(PORT));

        return res;
    }

    /**
     * 部署MQ配置
     *
     * @param kv 待部署配置
     */
    static void deploy(Map<String, String> kv) {
        // MQ
        kv.put(ConfigHelper.getCommonPropPath("mq.server"), "type={{mq.server.type}}\n" +
                "host={{mq.server.ip}}\n" +
                "port={{mq.server.port}}\n" +
                "user={{mq.server.user}}\n" +
                "password={{mq.server.password}}\n" +
                "vhost={{mq.server.vhost}}");

        // The cache holds what the page submitted. setIpAndPort must run before the reads below so
        // that host and port come from the edited url.
        JSONObject cache = ConfigHelper.getCache(REGION);
        setIpAndPort(cache);

        kv.put(ConfigHelper.getCommonVarPath("mq.server.type"), cache.getString(TYPE));
        kv.put(ConfigHelper.getCommonVarPath("mq.server.ip"), cache.getString(HOST));
        kv.put(ConfigHelper.getCommonVarPath("mq.server.port"), cache.getString(PORT));
        kv.put(ConfigHelper.getCommonVarPath("mq.server.user"), cache.getString(USER));
        // Only the password is stored encoded; the other variables are written as plain strings.
        kv.put(ConfigHelper.getCommonVarPath("mq.server.password"), Encrypters.encode(cache.getString(PWD)));
        kv.put(ConfigHelper.getCommonVarPath("mq.server.vhost"), cache.getString(V_HOST));
    }

    /**
     * 保存MQ配置
     *
     * @param cfs 待保存配置
     */
    static void save(JSONObject cfs) {
        JSONObject cache = ConfigHelper.getCache(REGION);
        setIpAndPort(cache);
        // Copies every cached entry as it is, then mirrors the parsed host into mqip so the stored
        // ip and host stay equal.
        cfs.putAll(cache);
        cfs.put(IP, cache.get(HOST));
    }

    /**
     * 检查MQ配置
     *
     * @param data 配置信息
     */
    public static void check(JSONObject data) {
        if (LoginUtils.isMCSingleMode()) {
            // skip ins
            return;
        }

        String mqType = data.getString(TYPE);

        // Any type other than rabbitmq, including null, passes without a connection test.
        if (!TYPE_DEFAULT.equals(mqType)) {
            return;
        }

        Connection conn = null;
        Channel channel = null;

        try {
            // 从完整地址中解析出host和port
            setIpAndPort(data);
            // The port string goes through Integer.parseInt, so a missing or non-numeric port ends
            // in the catch below as an MCInitException.
            conn = MQUtils.getConnection(
                    data.getString(HOST),
                    Integer.parseInt(data.getString(PORT)),
                    data.getString(V_HOST),
                    data.getString(USER),
                    data.getString(PWD),
                    ConfigHelper.CONNECTION_TIMEOUT);

            String queueName = "mc.test";
            channel = conn.createChannel();
            // Declares a non-durable, non-exclusive, non-auto-delete queue, publishes one message
            // through the default exchange (routing key equals the queue name) and deletes the
            // queue. Success shows the user can declare, publish and delete on that vhost.
            channel.queueDeclare(queueName, false, false, false, null);
            String test = "test for mc initialize";
            channel.basicPublish("", queueName, null, test.getBytes());
            channel.queueDelete(queueName);
        } catch (Exception e) {
            // Every failure, from url parsing through the queue test, is reported as one localized
            // message carrying the cause's text.
            throw new MCInitException(String.format(ResourcesManager.getPromptWord(
                    "MQ连接失败：%s", "MCInitMQHelper_0"), e.getMessage()), e);
        } finally {
            // The channel is closed before its connection, and close errors are swallowed so they
            // cannot replace an exception already thrown.
            if (null != channel) {
                try {
                    channel.close();
                } catch (Exception ignore) {
                }
            }

            if (null != conn) {
                try {
                    conn.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * 保存时需要获取到url结构
     */
    private static void setIpAndPort(JSONObject data) {
        // With no url, the existing host and port are kept unchanged.
        String urls = data.getString(URL);
        if (StringUtils.isEmpty(urls)) {
            return;
        }
        try {
            List<MCAddress> addresses = MCAddress.convert(urls);
            // Only the first parsed address is kept; further addresses are dropped, and an empty
            // list throws here and is reported as a format error.
            MCAddress mcAddress = addresses.get(0);
            data.put(HOST, mcAddress.getHost());
            data.put(PORT, mcAddress.getPort());
        } catch (Exception e) {
            throw new MCInitException(String.format(
                    ResourcesManager.getPromptWord("服务地址格式有误：%s", "SqlHelper_3"), urls), e);
        }
    }

    /**
     * 初始化MQ字典
     */
    static void setFieldDict() {
        // Registers a localized label for each submitted field in the shared FIELD_DICT, keyed by
        // the same names as PARAMS.
        MCInitAllHelper.FIELD_DICT.put(TYPE, ResourcesManager.getPromptWord(
                "MQ类型", "MCInitMQHelper_2"));
        MCInitAllHelper.FIELD_DICT.put(HOST, ResourcesManager.getPromptWord(
                "MQ地址", "MCInitMQHelper_3"));
        MCInitAllHelper.FIELD_DICT.put(PORT, ResourcesManager.getPromptWord(
                "MQ端口", "MCInitMQHelper_4"));
        MCInitAllHelper.FIELD_DICT.put(USER, ResourcesManager.getPromptWord(
                "MQ用户", "MCInitMQHelper_5"));
        MCInitAllHelper.FIELD_DICT.put(PWD, ResourcesManager.getPromptWord(
                "MQ密码", "MCInitMQHelper_6"));
        MCInitAllHelper.FIELD_DICT.put(V_HOST, ResourcesManager.getPromptWord(
                "MQ虚拟主机", "MCInitMQHelper_7"));
    }
}
