// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return kd.bos.util.StringUtils.isNotEmpty(s);
    }
}
