/*
 * Adds to the caller's map a file server properties template and default values for each
 * placeholder it uses.
 */
package kd.bos.mc.init.helper;

import java.util.Map;

import kd.bos.mc.init.utils.ConfigHelper;

class MCInitFileServerHelper {

    private static final String HOST_DEFAULT = "127.0.0.1";

    private static final int PORT_DEFAULT = 8100;

    static void deploy(Map<String, String> kv) {
        // Each double-brace placeholder here matches one of the four variable keys written below.
        String conf = "attachmentServer.tcpUrl={{attachmentServer.ip}}:{{attachmentServer.tcpport}}\n" +
                "attachmentServer.url=http://{{attachmentServer.ip}}:{{attachmentServer.httpport}}/fileserver\n" +
                "attachment.fileserver=http://{{attachment.fileserver.ip_port}}/attachment/download.do?path=/\n" +
                "fileserver=http://{{attachmentServer.ip}}:{{attachmentServer.httpport}}/fileserver";
        // Map.put replaces any value already stored under these keys.
        kv.put(ConfigHelper.getCommonPropPath("attachmentServer.properties"), conf);
        String port = String.valueOf(PORT_DEFAULT);
        kv.put(ConfigHelper.getCommonVarPath("attachmentServer.ip"), HOST_DEFAULT);
        kv.put(ConfigHelper.getCommonVarPath("attachmentServer.httpport"), port);
        kv.put(ConfigHelper.getCommonVarPath("attachmentServer.tcpport"), port);
        kv.put(ConfigHelper.getCommonVarPath("attachment.fileserver.ip_port"), HOST_DEFAULT + ":" + port);
    }
}
