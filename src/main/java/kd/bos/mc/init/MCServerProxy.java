/*
 * Supplies and stores the settings behind each initialization step. Step getters return cached
 * values from ConfigHelper first, then values from the matching helper's configuration, and for MQ
 * and Redis finally values read from the database. doNext checks a step's data and caches it,
 * except database data, which is only checked. doConfirm merges the cached steps. doSetting
 * initializes and saves the database settings, deploys them with the tenant code, revokes
 * authentication and clears the cache, and writes an audit row only after all of that has
 * succeeded.
 */
package kd.bos.mc.init;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.helper.MCInitESHelper;
import kd.bos.mc.init.helper.MCInitMQHelper;
import kd.bos.mc.init.helper.MCInitRedisHelper;
import kd.bos.mc.init.helper.McInitConfigHelper;
import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

class MCServerProxy
{
    private static final Log LOGGER = LogFactory.getLog(MCServerProxy.class);

    static JSONObject doUrl(HttpServletRequest request)
    {
        JSONObject res = ConfigHelper.getCache("doUrl");
        // Boolean.getBoolean is true only when the JVM system property mc_init_sso equals "true".
        // In that case the tenant's SSO user-source settings fill an empty cache result.
        if (res.isEmpty() && Boolean.getBoolean("mc_init_sso")) {
            res.putAll(McInitConfigHelper.getDCSettings(RevProxyUtil.getTenantCode(request),
                "usersourcetype", "ssoplugin"));
        }
        return res;
    }

    static JSONObject doDatabase(HttpServletRequest request)
    {
        JSONObject res = ConfigHelper.getCache("doDatabase");
        if (res.isEmpty()) {
            res = MCInitDBHelper.get(request);
        }

        // 脱敏
        res.remove("dbpassword");
        return res;
    }

    /**
     * 测试数据库可用性
     *
     * @param data 数据库配置
     * @throws MCInitException 库不可用
     */
    static void doTestDatabase(JSONObject data) throws MCInitException
    {
        // 检查数据库连接
        SqlHelper database = new SqlHelper(data);
        // check receives a helper marked for testing the connection.
        database.setTestConnection(true);
        MCInitDBHelper.check(database);
    }

    /**
     * The first non-empty source wins: cache, then configuration, then a query through a default
     * SqlHelper.
     */
    static JSONObject doMq()
    {
        // 1.内存获取值
        JSONObject res = ConfigHelper.getCache("doMq");
        if (!res.isEmpty()) {
            return res;
        }

        // 2.配置获取值
        res = MCInitMQHelper.get();
        if (!res.isEmpty()) {
            return res;
        }

        // 3.db获取值
        return MCInitMQHelper.get(new SqlHelper());
    }

    static JSONObject doRedis()
    {
        // 1.内存获取值
        JSONObject res = ConfigHelper.getCache("doRedis");
        if (!res.isEmpty()) {
            return res;
        }

        // 2.配置获取值
        res = MCInitRedisHelper.get();
        if (!res.isEmpty()) {
            return res;
        }

        // 3.db获取值
        return MCInitRedisHelper.get(new SqlHelper());
    }

    static JSONObject doEs()
    {
        // 1.内存获取值
        JSONObject res = ConfigHelper.getCache("doEs");
        if (!res.isEmpty()) {
            return res;
        }

        // 2.配置获取值
        res = MCInitESHelper.get();
        if (!res.isEmpty()) {
            return res;
        }

        // 3.无配置返回空
        return new JSONObject();
    }

    static void doNext(String type, JSONObject data)
    {
        // Database data is checked through a connection but not cached. URL and ES data are cached
        // without a check here.
        boolean isDatabase = "doDatabase".equals(type);
        if (isDatabase) {
            // 检查数据库配置
            MCInitDBHelper.check(new SqlHelper(data));
        }

        if ("doMq".equals(type)) {
            // 检查mq配置
            MCInitMQHelper.check(data);
        } else if ("doRedis".equals(type)) {
            // 检查redis配置
            MCInitRedisHelper.check(data);
        }

        if (!isDatabase) {
            // 缓存配置
            ConfigHelper.setCache(type, data);
        }
    }

    static JSONObject doConfirm()
    {
        JSONObject info = ConfigHelper.getCache(StringUtils.getEmpty());
        JSONObject res = new JSONObject();
        // Only JSONObject values are merged. Where steps share a key, the step iterated later
        // overwrites the earlier one.
        for (Map.Entry<String, Object> e : info.entrySet()) {
            if (!(e.getValue() instanceof JSONObject)) {
                continue;
            }

            JSONObject cnf = (JSONObject)e.getValue();
            res.putAll(cnf);
        }

        return res;
    }

    /**
     * 发布 mc 配置
     *
     * @param request http request
     * @throws MCInitException if exception happened
     */
    static void doSetting(HttpServletRequest request) throws MCInitException
    {
        // Becomes true only after every step has completed, so a failure anywhere skips the audit
        // in finally.
        boolean success = false;
        String tenantCode = RevProxyUtil.getTenantCode(request);
        try {
            // 1.初始化
            MCInitDBHelper.init();

            // 2.保存数据库配置信息
            MCInitDBHelper.save();

            // 3.读取数据库配置，发布配置，下线认证
            JSONObject settings = MCInitDBHelper.get(request);
            // The tenant code is added before deploying so it is published with the settings.
            settings.put("tenantCode", tenantCode);
            McInitConfigHelper.deploy(settings);
            MCServerAuth.invalidAuthentication(settings);

            // 清除缓存
            ConfigHelper.removeCache();
            success = true;
        } catch (Throwable e) {
            // Any Throwable, including errors, is rethrown as MCInitException with the tenant code
            // in its message and the original as cause.
            throw new MCInitException(
                String.format(ResourcesManager.getPromptWord("(tenantCode=%s)MC配置发布失败：%s", "MCServerProxy_0"),
                    tenantCode, e.getMessage()),
                e);
        } finally {
            if (success) {
                // doAudit catches its own failures, so an audit problem never fails a publish that
                // has succeeded.
                doAudit(request);
            }
        }
    }

    private static void doAudit(HttpServletRequest request)
    {
        long currentId = 0L;
        try {
            JSONObject src = MCInitDBHelper.get(request);
            if (src.isEmpty()) {
                return;
            }

            // 日志ID取100000以上的最大值递增
            SqlHelper db = new SqlHelper(src, false);
            // The new ID is the largest existing ID below 999999, with 100000 as the floor, plus
            // one. Existing 100004 and 100007 give 100008; no rows give 100001.
            String sql = "SELECT FID FROM T_MC_AUDIT_LOG WHERE FID < 999999;";
            List<JSONObject> auditIds = db.query(sql);
            currentId = 100000;
            for (JSONObject audit : auditIds) {
                long id = audit.getLongValue("fid");
                if (id > currentId) {
                    currentId = id;
                }
            }

            sql = "INSERT T_MC_AUDIT_LOG(FID, FUSERID, FMODIFYBILLNO, FBIZOBJNAME, FMODIFYBILLID, FOPDATE, FOPNAME, FOPDESC, FMODIFYCONTENT, FBIZOBJNUMBER) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // currentId += 1 both supplies the new ID and updates the value the catch block logs.
            Object[] params = new Object[] {currentId += 1, 1, "mc",
                ResourcesManager.getPromptWord("MC初始化", "MCServerProxy_1"), 0, new Date(), "edit",
                StringUtils.getEmpty(),
                ResourcesManager.getPromptWord("MC自身配置发布到ZK，并修改部分预制数据", "MCServerProxy_2"),
                "mc_selfconf_entity"};
            db.execute(sql, params);
        } catch (Throwable e) {
            // Only the message is logged, not the stack trace.
            LOGGER.error(String.format("Get mc init audit log(currentId = %s) error: %s.", currentId, e.getMessage()));
        }
    }
}
