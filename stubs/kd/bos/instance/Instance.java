// Stand-in for the platform's kd.bos.instance.Instance.
package kd.bos.instance;

public class Instance {

    /** The cluster this server belongs to: system property clusterName. */
    public static String getClusterName() {
        return System.getProperty("clusterName");
    }
}
