/*
 * Defines the field names for the service URL and login settings, and validates the optional SSO
 * plugin by checking that its class can be loaded.
 */
package kd.bos.mc.init.helper;

import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

/**
 * 其他初始化辅助模块
 *
 */
public class MCInitOtherHelper {
    public static final String REGION_URL = "doUrl";

    public static final String MC_SERVICE_URL = "mcserviceurl";

    public static final String LOGIN_USER_TYPE = "usersourcetype";

    public static final String LOGIN_SSO_PLUGIN = "ssoplugin";

    public static final String LOGIN_CONFIG_ENABLE = "mc_init_sso";

    /**
     * Required field; the sso plugin is listed separately as optional.
     */
    public static final String[] PARAMS = {MC_SERVICE_URL};

    public static final String[] OPTIONAL_PARAMS = {LOGIN_SSO_PLUGIN};

    /**
     * 检查指定配置信息
     *
     * @param k 字段
     * @param v 值
     */
    static void check(String k, String v) {
        // An empty value is accepted for every key; only the sso plugin key is checked further.
        if (StringUtils.isEmpty(v)) {
            return;
        }

        if (LOGIN_SSO_PLUGIN.equals(k)) {
            try {
                // Loading the class by name shows the plugin is on the classpath; any exception
                // becomes an MCInitException naming the class.
                Class.forName(v);
            } catch (Exception e) {
                throw new MCInitException(String.format(
                        ResourcesManager.getPromptWord("未找到第三方认证插件：%s", "MCInitOtherHelper_0"), v), e);
            }
        }
    }

    /**
     * 初始化其他字典
     */
    static void setFieldDict() {
        MCInitAllHelper.FIELD_DICT.put(MC_SERVICE_URL, ResourcesManager.getPromptWord(
                "服务访问地址", "MCInitOtherHelper_1"));
        MCInitAllHelper.FIELD_DICT.put(LOGIN_SSO_PLUGIN, ResourcesManager.getPromptWord(
                "登录认证插件", "MCInitOtherHelper_2"));
    }
}
