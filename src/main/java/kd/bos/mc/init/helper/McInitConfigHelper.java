/*
 * Reads the per-tenant data kept in the configuration center and writes the full initial
 * configuration there. deploy builds one map of node paths to values and asks each middleware
 * helper to add its entries from the page caches. It then adds the shared settings that point at
 * the configuration center itself, sends the whole map in a single commit and reinitializes the
 * local configuration client. getTenantData parses the tenant's JSON array entry and is shared by
 * getDCSettings and repairClusterDataSource. repairClusterDataSource rewrites the stored instance
 * list when a database host string lists several addresses.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.MCAddress;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.init.utils.InitDeploySender;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

/**
 * 配置中心相关操作的辅助功能模块
 *
 */
public class McInitConfigHelper {

    private static final Log LOGGER = LogFactory.getLog(McInitConfigHelper.class);

    /**
     * 获取指定租户数据中心设置
     *
     * @param tenantCode 租户标识
     * @param keys       配置项
     * @return 配置内容
     */
    public static JSONObject getDCSettings(String tenantCode, String... keys) {
        // Keys absent from the tenant data map to null in the result, so an unknown tenant gives
        // all-null values.
        JSONObject prop = getTenantData(tenantCode);

        JSONObject res = new JSONObject();
        for (String key : keys) {
            res.put(key, prop.get(key));
        }
        return res;
    }

    /**
     * 获取租户JSON中的具体数据
     */
    static JSONObject getTenantData(String tenantCode) {
        // Tenant data is stored as a JSON array under "mc.tenant.<code>.data", and only its first
        // object is used. A missing value, an empty array or a null first element yields a new
        // empty object.
        String dbKey = String.format("mc.tenant.%s.data", tenantCode);

        String zkValue = ConfigHelper.getData(ConfigHelper.getCommonPropPath(dbKey));
        if (StringUtils.isEmpty(zkValue)) {
            return new JSONObject();
        }

        JSONArray tenantData = JSONArray.parseArray(zkValue);
        if (tenantData.isEmpty()) {
            return new JSONObject();
        }
        JSONObject prop = tenantData.getJSONObject(0);
        if (Objects.isNull(prop)) {
            return new JSONObject();
        }

        return prop;
    }

    /**
     * 部署初始化配置信息
     *
     * @param settings 部署信息
     */
    public static void deploy(JSONObject settings) {
        SqlHelper database = new SqlHelper();
        String configUrl = ConfigHelper.getUrl();
        Map<String, String> kv = new HashMap<>();

        JSONObject urlCache = ConfigHelper.getCache(MCInitOtherHelper.REGION_URL);

        String accountId = settings.getString("accountId");
        if (StringUtils.isEmpty(accountId)) {
            // Without an account id, a random numeric id of DC_ID_LENGTH digits is generated.
            accountId = StringUtils.randomNumber(ConfigHelper.DC_ID_LENGTH);
        }

        String tenantCode = settings.getString("tenantCode");

        String key = String.format("mc.tenant.%s.data", tenantCode);
        // The tenant value is built from the database settings, the account id and the sso plugin
        // class cached in the url region.
        String value = ConfigHelper.getDBValue(database, accountId,
                urlCache.getString(MCInitOtherHelper.LOGIN_SSO_PLUGIN));

        kv.put(ConfigHelper.getCommonPropPath(key), value);
        // 同步写入本地系统属性
        System.setProperty(key, value);

        // Each helper adds its own nodes to kv from its cache region before anything is sent.
        MCInitMQHelper.deploy(kv);
        MCInitRedisHelper.deploy(kv);
        MCInitESHelper.deploy(kv);
        MCInitFileServerHelper.deploy(kv);

        // dubbo注册中心、调度及ID服务都使用配置中心地址
        kv.put(ConfigHelper.getCommonVarPath("dubbo.zookeeper.ip_port"), configUrl);
        kv.put(ConfigHelper.getCommonVarPath("Schedule.zk.server.ip_port"), configUrl);
        // The ID service stores its state under the configuration center address, with clusterName
        // and appName left as placeholders.
        String idBuilder = "IDService.store.path=/{{clusterName}}/runtime/{{appName}}/idService/store\n" +
                "IDService.store.zookeeper=" + configUrl + "\nIDService.worker=2\n";
        kv.put(ConfigHelper.getCommonPropPath("IDService.properties"), idBuilder);

        String domainUrl = SystemProperties.getWithEnv("domain.contextUrl");
        if (StringUtils.isNotEmpty(domainUrl)) {
            kv.put(ConfigHelper.getCommonPropPath("domain.contextUrl"), domainUrl);
        }

        kv.put(ConfigHelper.getCommonPropPath("bos.ca.properties"), tenantCode + "_enableUseCA=false");
        kv.put(ConfigHelper.getCommonPropPath("imageServer.url"), "http://127.0.0.1:8100/fileserver");
        // Writes an empty value to the mservice and web property roots.
        kv.put(ConfigHelper.getMservicePropPath(StringUtils.getEmpty()), StringUtils.getEmpty());
        kv.put(ConfigHelper.getWebPropPath(StringUtils.getEmpty()), StringUtils.getEmpty());

        InitDeploySender sender = new InitDeploySender();
        // With auto-commit off, setData only queues entries, so all of them go out in the single
        // commit below.
        sender.setAutoCommit(false);
        for (Map.Entry<String, String> e : kv.entrySet()) {

            String node = e.getKey();
            String deployValue = e.getValue();
            // Null values, such as a variable missing from a helper's cache, are skipped with a
            // warning; empty strings are still written.
            if (Objects.isNull(deployValue)) {
                LOGGER.warn("Ignored deployData: {}, value not exists.", node);
                continue;
            }
            sender.setData(node, deployValue);
        }
        try {
            sender.commit();
        } catch (Exception e) {
            throw new MCInitException(String.format(ResourcesManager.getPromptWord(
                    "配置中心事务提交失败：%s", "McInitConfigHelper_0"), e.getMessage()), e);
        } finally {
            try {
                // The sender is always shut down, and a shutdown failure cannot hide a commit
                // error.
                sender.shutdown();
            } catch (Exception e) {
                // do nothing
            }
        }

        // 重新初始化，刷新本地配置缓存
        try {
            ConfigurationFactory.reinit();
        } catch (Throwable e) {
            // 只忽略与mservice相关的异常
            if (e.getMessage() == null || !e.getMessage().contains("mservice")) {
                // A null message counts as unrelated to mservice and is rethrown.
                throw e;
            }
        }
    }

    /**
     * 修复常规模式变集群的从库数据
     */
    public static void repairClusterDataSource() {
        RequestContext rc = RequestContext.get();
        if (Objects.isNull(rc)) {
            // 没有请求上下文时跳过
            return;
        }

        String tenantCode = rc.getTenantId();

        JSONObject prop = getTenantData(tenantCode);
        JSONArray instances = prop.getJSONArray("instancelist");
        if (Objects.isNull(instances)) {
            return;
        }

        // The system instance is the one whose routekey equals MC_ROUTE_KEY; without it nothing is
        // changed.
        JSONObject sys = null;
        for (Object it : instances) {
            JSONObject ins = (JSONObject) it;
            if (ins.getString("routekey").equals(MCInitDBHelper.MC_ROUTE_KEY)) {
                sys = ins;
                break;
            }
        }
        if (Objects.isNull(sys)) {
            return;
        }

        // A missing isCluster flag counts as not clustered.
        Boolean isCluster = sys.getBoolean("isCluster");
        if (Objects.nonNull(isCluster) && isCluster) {
            // 已经是集群模式
            return;
        }

        try {
            String host = sys.getString("dbip");
            if (!host.contains(":")) {
                // 不含':'时不按集群处理
                return;
            }

            List<MCAddress> addresses = MCAddress.convert(host);
            if (addresses.size() == 1) {
                // 单个地址无需修复
                return;
            }

            String dbUrl = MCAddress.toString(addresses);

            for (Object it : instances) {
                JSONObject ins = (JSONObject) it;
                // Every instance, not only the system one, is marked clustered and given the url
                // rebuilt from the parsed addresses; isCluster is stored as the string "true".
                ins.put("isCluster", Boolean.TRUE.toString());
                ins.put("dburl", dbUrl);
            }

            prop.put("instancelist", instances);

            String key = String.format("mc.tenant.%s.data", tenantCode);
            // The object is wrapped back into a one-element array to match the format
            // getTenantData reads, then sent and mirrored into the system properties.
            String value = JSONObject.toJSONString(Collections.singletonList(prop));

            InitDeploySender.create().setData(ConfigHelper.getCommonPropPath(key), value);
            System.setProperty(key, value);
        } catch (Exception e) {
            // 修复失败只记录日志
            LOGGER.warn("Repair cluster config error: " + e.getMessage());
        }
    }
}
