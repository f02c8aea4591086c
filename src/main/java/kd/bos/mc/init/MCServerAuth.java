/*
 * Guards initialization with the stored database password and a lockout counter. doAuth compares
 * the Base64-decoded submitted password with the decrypted stored one. A failure increases a count
 * kept under a key derived from the settings; a success overwrites that entry with an encrypted
 * token, stored both through ConfigHelper and in the session. checkAuthenticated later requires
 * the session token to equal the stored one and to decrypt to the current password, and
 * invalidAuthentication removes the stored entry. When no settings exist, both checks are skipped.
 */
package kd.bos.mc.init;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.lang.ResourcesManager;
import kd.bos.util.StringUtils;

class MCServerAuth
{
    /**
     * Error code attached to failures from checkAuthenticated.
     */
    private static final String CODE_INVALID = "400";

    /**
     * 连续密码认证错误最大次数
     */
    private static final int MAX_AUTH_TIMES = 5;

    static String doAuth(HttpServletRequest request)
    {
        JSONObject settings = MCInitDBHelper.get(request);
        if (settings.isEmpty()) {
            return ResourcesManager.getPromptWord("未初始化MC，无需认证。", "MCServerAuth_0");
        }

        // 认证计数
        String tokenKey = getTokenKey(settings);
        // Checked before the password is read, so once locked even a correct password is refused
        // until the stored entry is removed or overwritten.
        if (getAuthTimes(tokenKey) >= MAX_AUTH_TIMES) {
            throw new MCInitException(ResourcesManager.getPromptWord("身份认证已锁定，请联系管理员。", "MCServerAuth_1"));
        }

        // 获取密码
        String dbPsd = request.getParameter("dbpassword");
        if (StringUtils.isEmpty(dbPsd)) {
            dbPsd = MCServerApi.getRequestData(request).getString("dbpassword");
        }

        if (StringUtils.isEmpty(dbPsd)) {
            throw new MCInitException(ResourcesManager.getPromptWord("请输入数据库密码。", "MCServerAuth_2"));
        }

        // 解码密码并解密
        byte[] psd = Base64.getDecoder().decode(dbPsd);
        // The client sends the password Base64-encoded. Malformed text makes decode throw above,
        // before any attempt is counted.
        String pdFromZK = settings.getString("dbpassword");
        String pdDecrypted = Encrypters.decode(pdFromZK);
        // Compared as bytes in the platform default charset.
        if (!Arrays.equals(psd, pdDecrypted.getBytes())) {
            // 认证失败计数
            int authTimes = getAuthTimes(tokenKey) + 1;
            // Example: with 3 stored failures, this attempt stores 4 and reports 1 chance left; at
            // 4 it stores 5 and throws the locked message.
            ConfigHelper.setMCInitToken(tokenKey, String.valueOf(authTimes));

            if (authTimes >= MAX_AUTH_TIMES) {
                throw new MCInitException(ResourcesManager.getPromptWord("身份认证已锁定，请联系管理员。", "MCServerAuth_1"));
            }

            int restChances = MAX_AUTH_TIMES - authTimes;
            throw new MCInitException(
                String.format(ResourcesManager.getPromptWord("数据库密码错误，请重试(仍可尝试 %s 次)。", "MCServerAuth_3"),
                    restChances));
        }

        // The token is the encrypted password, so checkAuthenticated can decrypt it. Writing it
        // replaces the failure count, which getAuthTimes reads as 0 when the token is not numeric.
        String token = Encrypters.encode(new String(psd));
        ConfigHelper.setMCInitToken(tokenKey, token);
        // 认证只对当前会话有效
        request.getSession().setAttribute(tokenKey, token);

        // 清零
        Arrays.fill(psd, (byte)0);

        // Clears ConfigHelper's cache, the same call doSetting makes after publishing.
        ConfigHelper.removeCache();
        return ResourcesManager.getPromptWord("认证成功。", "MCServerAuth_4");
    }

    static void checkAuthenticated(HttpServletRequest request)
    {
        // 若未初始化，无需认证
        JSONObject settings = MCInitDBHelper.get(request);
        if (settings.isEmpty()) {
            return;
        }

        // 未认证
        String tokenKey = getTokenKey(settings);
        String token = ConfigHelper.getMCInitToken(tokenKey);
        // The stored token and this session's copy must both exist and match. Authenticating from
        // another session, or a later failed attempt that writes a count, makes this session
        // unauthenticated.
        if (StringUtils.isEmpty(token) || !token.equals(request.getSession().getAttribute(tokenKey))) {
            throw new MCInitException(CODE_INVALID, ResourcesManager.getPromptWord("当前操作需要认证", "MCServerAuth_5"));
        }

        String pwdFromZK = settings.getString("dbpassword");
        // Also rejects a token whose decrypted password differs from the stored one.
        if (!Encrypters.decode(pwdFromZK).equals(Encrypters.decode(token))) {
            throw new MCInitException(CODE_INVALID, ResourcesManager.getPromptWord("当前操作需要认证", "MCServerAuth_5"));
        }
    }

    /**
     * The entry holds either a failure count or a token after success. Empty or non-numeric
     * content counts as zero failures.
     */
    private static int getAuthTimes(String tokenKey)
    {
        String token = ConfigHelper.getMCInitToken(tokenKey);
        if (StringUtils.isEmpty(token) || !StringUtils.isNumeric(token)) {
            return 0;
        }

        return Integer.parseInt(token);
    }

    static void invalidAuthentication(JSONObject settings)
    {
        if (settings.isEmpty()) {
            return;
        }

        String tokenKey = getTokenKey(settings);
        ConfigHelper.removeMCInitToken(tokenKey);
    }

    /**
     * 将sql配置做base64编码，去掉特殊字符后取末尾16位，作key
     * 
     * @param sets sql配置
     * @return tokenKey
     */
    private static String getTokenKey(JSONObject sets)
    {
        // The key depends on the whole settings JSON, so changing any setting gives a new key with
        // a fresh counter and no token.
        String src = sets.toJSONString();
        String encodedText = Base64.getEncoder().encodeToString(src.getBytes()).replaceAll("[\\\\/=]+",
            StringUtils.getEmpty());
        return encodedText.substring(encodedText.length() - 16);
    }
}
