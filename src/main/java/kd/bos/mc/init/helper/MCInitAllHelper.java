/*
 * Gathers and checks the request input for the initialization pages, and names missing fields by
 * their display labels. When this class first loads, the static block calls each area helper's
 * setFieldDict; the DB and ES helpers put their field-key-to-label pairs into FIELD_DICT. getData
 * copies the request parameters into a JSON object. It skips the "conf" and "type" selectors,
 * Base64-decodes any parameter whose name contains "password", and runs each value through
 * MCInitOtherHelper.check. getType returns the "conf" selector, and setData moves the chosen keys
 * into a target object or rejects the input.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

public class MCInitAllHelper {

    /**
     * Package-private separators for the other helpers. MCInitDBHelper uses URL_SEP to split
     * "host:port" entries, and MCInitESHelper uses ENTER_SEP and PARAM_SEP to split lines and
     * key=value pairs.
     */
    static final String URL_SEP = ":";
    static final String PWD_SEP = "/";
    static final String ENTER_SEP = "\n";
    static final String PARAM_SEP = "=";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_CONF_TYPE = "conf";

    private static final Log LOGGER = LogFactory.getLog(MCInitAllHelper.class);

    /**
     * Field key to localized label, filled from the static block below and read by setData to
     * build its error text.
     */
    static final Map<String, String> FIELD_DICT = new HashMap<>();

    static {
        MCInitOtherHelper.setFieldDict();
        MCInitDBHelper.setFieldDict();
        MCInitMQHelper.setFieldDict();
        MCInitRedisHelper.setFieldDict();
        MCInitESHelper.setFieldDict();
    }

    /**
     * 从request中取数据
     * @param request 请求
     * @return 数据
     */
    public static JSONObject getData(HttpServletRequest request) {
        JSONObject data = new JSONObject();
        Enumeration<String> params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String name = params.nextElement();
            if (PARAM_CONF_TYPE.equals(name) || PARAM_TYPE.equals(name)) {
                continue;
            }
            // Decoding comes before check, so the check and the stored data both see the plain
            // value, not the Base64 form.
            String val = getDecodedData(name, request.getParameter(name));
            MCInitOtherHelper.check(name, val);
            data.put(name, val);
        }
        return data;
    }

    /**
     * 获取配置类型
     * @param request 请求
     * @return 配置类型
     */
    public static String getType(HttpServletRequest request) {
        // An empty or absent "conf" parameter fails at once with an MCInitException rather than
        // returning an empty type.
        String type = request.getParameter(PARAM_CONF_TYPE);
        if (StringUtils.isEmpty(type)) {
            throw new MCInitException(ResourcesManager.getPromptWord("未指定配置数据类型。", "MCInitAllHelper_0"));
        }
        return type;
    }

    public static void setData(JSONObject data, JSONObject params, String... keys) {
        // Defaults mustInput to true, so every listed key is required.
        setData(data, params, true, keys);
    }

    /**
     * 检查keys并设置字段，如果检查不通过，则抛异常
     *
     * @param data
     * @param params
     * @param mustInput
     * @param keys
     * @throws MCInitException
     */
    public static void setData(JSONObject data, JSONObject params, boolean mustInput, String... keys) {
        // Collects every empty required key, so one exception reports all of them instead of only
        // the first.
        List<String> invalidKeys = new ArrayList<>(keys.length);
        for (String key : keys) {
            String val = params.getString(key);
            // For example, with keys dbhost and dbport, dbport empty and mustInput true, dbhost is
            // copied and the exception lists the label for dbport. With mustInput false, empty
            // keys are skipped and left out of data.
            if (StringUtils.isEmpty(val)) {
                if (mustInput) {
                    invalidKeys.add(key);
                }
                continue;
            }
            data.put(key, val);
        }
        if (invalidKeys.isEmpty()) {
            return;
        }
        // A key with no FIELD_DICT entry maps to null, which the joining collector prints as
        // "null".
        throw new MCInitException(
                String.format(ResourcesManager.getPromptWord("存在参数为空：%s", "MCInitAllHelper_1"),
                        invalidKeys.stream().map(FIELD_DICT::get).collect(Collectors.joining(", "))));
    }

    /**
     * Any key containing "password" is decoded with the platform default charset. Text that is not
     * valid Base64 makes the decoder throw IllegalArgumentException. Other values pass through
     * unchanged.
     */
    public static String getDecodedData(String k, String v) {
        if (k.contains("password")) {
            return new String(Base64.getDecoder().decode(v));
        }
        return v;
    }

}
