// Stand-in for the platform's kd.bos.login.utils.LoginUtils.
package kd.bos.login.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginUtils {

    private static final String KD_COOKIE = "MCSESSIONID";

    public static String getLoginResponse(String code, String msg) {
        JSONObject res = new JSONObject();
        res.put("errorcode", code);
        res.put("description", msg);
        return res.toJSONString();
    }

    public static void outputString(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(html);
    }

    /** The value of the session cookie, or null. */
    public static String getKDCookieValue(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (KD_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** MC runs alone, without the services it is set up for: system property mc.single.mode. */
    public static boolean isMCSingleMode() {
        return Boolean.getBoolean("mc.single.mode");
    }
}
