/*
 * Moves the ES monitoring and log-address settings between config files and the form. get parses
 * monitor.properties line by line and reads two common var entries into the form keys. deploy
 * takes the cached "doEs" values and puts the properties text and both var values into the
 * caller's path-to-content map. setFieldDict registers the labels that MCInitAllHelper.setData
 * reports.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

public class MCInitESHelper {

    public static final String REGION = "doEs";

    private static final String URL = "esurl";
    private static final String USERNAME = "esusername";
    private static final String PWD = "espassword";
    private static final String LOG_ES = "logesurl";
    private static final String LOG_KAFKA = "logkafkaurl";

    /**
     * Input keys for this region; MCInitAllHelper.setData checks these against the labels added in
     * setFieldDict.
     */
    public static final String[] PARAMS = {URL, USERNAME, PWD, LOG_ES, LOG_KAFKA};

    /**
     * 获取ES数据，用于渲染配置数据
     *
     * @return ES数据
     */
    public static JSONObject get() {
        JSONObject res = new JSONObject();
        String monitorProp = ConfigHelper.getData(ConfigHelper.getCommonPropPath("monitor.properties"));
        if (StringUtils.isNotEmpty(monitorProp)) {
            for (String prop : monitorProp.split(MCInitAllHelper.ENTER_SEP)) {
                // The limit of 2 keeps any '=' inside a value, e.g. "monitor.es.password=a=b"
                // gives the value "a=b". Lines without '=' are skipped, and unknown keys are
                // ignored.
                String[] keyValue = prop.split(MCInitAllHelper.PARAM_SEP, 2);
                if (keyValue.length < 2) {
                    continue;
                }
                String key = keyValue[0];
                String value = keyValue[1];
                if ("monitor.es.url".equals(key)) {
                    res.put(URL, value);
                } else if ("monitor.es.user".equals(key)) {
                    res.put(USERNAME, value);
                } else if ("monitor.es.password".equals(key)) {
                    res.put(PWD, value);
                }
            }
        }
        // The log addresses are read even when monitor.properties is empty or absent.
        res.put(LOG_ES, ConfigHelper.getData(ConfigHelper.getCommonVarPath("log.es.ip_port")));
        res.put(LOG_KAFKA, ConfigHelper.getData(ConfigHelper.getCommonVarPath("log.kafka.ip_port")));
        return res;
    }

    /**
     * 设置配置文件，用于配置数据写入文件
     * @param kv 配置数据
     */
    static void deploy(Map<String, String> kv) {
        JSONObject data = ConfigHelper.getCache(REGION);
        // The ES user and password are each written twice, also as monitor.user and
        // monitor.password. A missing cached value formats as "null".
        String conf = String.format(
                "monitor.es.url=%s\n" +
                        "monitor.es.user=%s\n" +
                        "monitor.es.password=%s\n" +
                        "monitor.user=%s\n" +
                        "monitor.password=%s",
                data.get(URL),
                data.get(USERNAME),
                data.get(PWD),
                data.get(USERNAME),
                data.get(PWD)
        );
        // Nothing is written to disk here; each entry only goes into kv, keyed by its target path.
        kv.put(ConfigHelper.getCommonPropPath("monitor.properties"), conf);
        kv.put(ConfigHelper.getCommonVarPath("log.es.ip_port"), data.getString(LOG_ES));
        kv.put(ConfigHelper.getCommonVarPath("log.kafka.ip_port"), data.getString(LOG_KAFKA));
    }


    /**
     * 设置输入ES字段
     */
    static void setFieldDict() {
        MCInitAllHelper.FIELD_DICT.put(URL, ResourcesManager.getPromptWord("ES地址", "MCInitESHelper_0"));
        MCInitAllHelper.FIELD_DICT.put(USERNAME, ResourcesManager.getPromptWord("ES用户名", "MCInitESHelper_1"));
        MCInitAllHelper.FIELD_DICT.put(PWD, ResourcesManager.getPromptWord("ES密码", "MCInitESHelper_2"));
        MCInitAllHelper.FIELD_DICT.put(LOG_ES, ResourcesManager.getPromptWord("ES日志服务地址", "MCInitESHelper_3"));
        MCInitAllHelper.FIELD_DICT.put(LOG_KAFKA, ResourcesManager.getPromptWord("Kafka日志服务地址", "MCInitESHelper_4"));
    }
}
