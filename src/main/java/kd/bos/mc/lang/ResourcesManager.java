/*
 * Looks up localized prompt text in per-language properties files under kd/bos/mc/lang on the
 * class path, falling back to the caller's description. The three files are read once, at class
 * initialization, into a map that is not modified afterwards. A missing or unreadable file yields
 * empty Properties, so lookups for that language return the description.
 */
package kd.bos.mc.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ResourcesManager {
    private static final Log logger = LogFactory.getLog(ResourcesManager.class);
    private static final ResourcesManager INSTANCE = new ResourcesManager();
    private static final Map<Lang, Properties> PROMPT_DICT = new HashMap<>();

    static {
        Lang[] langs = new Lang[]{ Lang.zh_CN, Lang.zh_TW,Lang.en_US};
        for (Lang lang : langs) {
            PROMPT_DICT.put(lang, tryLoadLangResource(lang));
        }

    }


    public static String getPromptWord(String description, String resourceId) {
        Lang lang = Lang.zh_CN;
        RequestContext requestContext = RequestContext.get();
        if (requestContext != null && requestContext.getLang() != null) {
            lang = requestContext.getLang();
        }

        // Any Lang other than the three loaded finds null here and returns description.
        Properties p = PROMPT_DICT.get(lang);
        return p == null ? description : p.getProperty(resourceId, description);
    }

    private static Properties tryLoadLangResource(Lang lang) {
        String file = "kd/bos/mc/lang/" + lang.toString() + ".properties";

        try (InputStream inputStream = INSTANCE.getClass().getClassLoader().getResourceAsStream(file)) {
            // A missing file throws here. The catch below logs it and returns empty Properties.
            Objects.requireNonNull(inputStream, "not such properties file : " + file);
            Properties properties = new Properties();
            // No charset is given, so the file is decoded with the JVM default charset.
            try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                properties.load(reader);
            }
            return properties;
        } catch (Throwable throwable) {
            logger.error("try load lang resource error. lang type: " + lang, throwable);
            return new Properties();
        }
    }

}
