/*
 * Builds the request context for a session from an HTTP request. The global session id comes from
 * the login cookie, the user is fixed to id 1 named admin, and the language comes from the lang
 * parameter or defaults to zh_CN. The tenant is the tenantnumber of the first entry in the JSON
 * array stored under the mc.tenant.ids common property, and the account id comes from
 * MCInitDBHelper, defaulting to '0'.
 */
package kd.bos.mc.init.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContextCreator;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * RequestContextCreator 工具类
 *
 */
public class MCRequestUtils {
    private static final String TENANT_DEFAULT = "mc";
    private static final Log LOGGER = LogFactory.getLog(MCRequestUtils.class);

    public static void handleSession(HttpServletRequest request) {
        //获取全局会话 Cookie
        String globalSessionId = LoginUtils.getKDCookieValue(request);
        SessionInfo si = new SessionInfo();
        // A failure to set the session id is only logged, so the context is still created.
        try {
            si.setGloableSessionId(globalSessionId);
        } catch (Throwable e) {
            LOGGER.warn("Invoke setGloableSessionId error.", e);
        }


        si.setUserId("1");
        si.setUserName("admin");
        si.setUserType("1");
        si.setLoginIP(NetAddressUtils.getRemoteHost(request));
        String lang = request.getParameter("lang");
        String langTag = StringUtils.isNotEmpty(lang) ? Lang.from(lang).toString() : Lang.zh_CN.toString();
        si.setLanguage(langTag);

        String tenant = TENANT_DEFAULT;
        String path = ConfigHelper.getCommonPropPath("mc.tenant.ids");
        try {
            String data = InitDeploySender.create().getData(path);
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(data)) {
                // Only the first array element is read; a read failure or an element that is not
                // an object is caught below and leaves the default tenant mc.
                JSONObject tenantInfo = (JSONObject) JSONArray.parseArray(data).get(0);
                tenant = tenantInfo.getString("tenantnumber");
            }
        } catch (Exception e) {
            LOGGER.warn("Get current tenant error.", e);
        }
        si.setTenantId(tenant);

        JSONObject accountInfo = MCInitDBHelper.get(request);
        si.setAccountId((String)accountInfo.getOrDefault("accountId", "0"));
        RequestContextCreator.createForOnlySesssion(globalSessionId, si, null);
    }
}
