/*
 * Runs the whole initialization in one request. It checks the database password, reads the JSON
 * body and decodes every value with MCInitAllHelper. Then, for URL, database, MQ, Redis and ES in
 * that order, it copies that component's parameters into one shared JSONObject and passes it to
 * MCServerProxy.doNext for checking and caching. Finally it publishes through
 * MCServerProxy.doSetting. The first step that throws stops the remaining steps.
 */
package kd.bos.mc.init;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import kd.bos.login.http.KDHttpServletRequestWrapper;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.helper.MCInitAllHelper;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.helper.MCInitESHelper;
import kd.bos.mc.init.helper.MCInitMQHelper;
import kd.bos.mc.init.helper.MCInitOtherHelper;
import kd.bos.mc.init.helper.MCInitRedisHelper;
import kd.bos.mc.lang.ResourcesManager;

import org.apache.commons.io.IOUtils;

class MCServerApi
{
    static void doApi(HttpServletRequest request) throws MCInitException
    {
        // 1.校验数据库密码
        MCServerAuth.doAuth(request);

        JSONObject params = getRequestData(request);
        // Values are replaced while keySet is being iterated. This is valid because put on an
        // existing key does not change the set of keys.
        for (String k : params.keySet()) {
            params.put(k, MCInitAllHelper.getDecodedData(k, params.getString(k)));
        }

        // 2.校验各组件配置
        // URL
        JSONObject info = MCServerProxy.doUrl(request);
        // The URL step starts from the cached or SSO values returned by doUrl. The required
        // parameters are laid over them, then the optional ones through the overload taking false.
        MCInitAllHelper.setData(info, params, MCInitOtherHelper.PARAMS);
        MCInitAllHelper.setData(info, params, false, MCInitOtherHelper.OPTIONAL_PARAMS);
        MCServerProxy.doNext("doUrl", info);
        // info is reused for every step and cleared between steps, so each doNext call receives
        // only that component's keys.
        info.clear();

        // database
        MCInitAllHelper.setData(info, params, MCInitDBHelper.PARAMS);
        MCServerProxy.doNext("doDatabase", info);
        info.clear();

        // mq
        MCInitAllHelper.setData(info, params, MCInitMQHelper.PARAMS);
        MCServerProxy.doNext("doMq", info);
        info.clear();

        // redis
        MCInitAllHelper.setData(info, params, MCInitRedisHelper.PARAMS);
        MCServerProxy.doNext("doRedis", info);
        info.clear();

        // es
        MCInitAllHelper.setData(info, params, MCInitESHelper.PARAMS);
        // ES is the last step, so info is not cleared afterwards.
        MCServerProxy.doNext("doEs", info);

        // 3.发布最终配置
        MCServerProxy.doSetting(request);
    }

    static JSONObject getRequestData(HttpServletRequest request)
    {
        try {
            // The cast means any request that is not a KDHttpServletRequestWrapper fails here, and
            // the catch reports it as an MCInitException carrying the exception's message.
            String json = IOUtils.toString(((KDHttpServletRequestWrapper) request).getReader());
            JSONObject data = JSONObject.parseObject(json);
            // 空请求体按无参数处理
            return Objects.isNull(data) ? new JSONObject() : data;
        } catch (Exception ex) {
            throw new MCInitException(
                String.format(ResourcesManager.getPromptWord("接口获取参数失败：%s", "MCServerApi_0"),
                    ex.getMessage()),
                ex);
        }
    }
}
