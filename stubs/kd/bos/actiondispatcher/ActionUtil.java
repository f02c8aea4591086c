// Stand-in for the platform's kd.bos.actiondispatcher.ActionUtil.
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ActionUtil {

    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().write(json);
    }
}
