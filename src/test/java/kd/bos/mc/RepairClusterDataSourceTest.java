/*
 * Calls McInitConfigHelper.repairClusterDataSource directly on tenant data published under
 * mc.tenant.mc.data. Before each test the key is deleted and MCRequestUtils.handleSession is given
 * an empty mock request, so the helper runs within a request. publish builds the data with
 * ConfigHelper.getTenantData and sets isCluster on each instance. instances reads back what the
 * repair left.
 */
package kd.bos.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.init.helper.McInitConfigHelper;
import kd.bos.mc.init.utils.ConfigHelper;
import kd.bos.mc.init.utils.InitDeploySender;
import kd.bos.mc.init.utils.MCRequestUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** McInitConfigHelper.repairClusterDataSource, called within a request of tenant mc. */
class RepairClusterDataSourceTest {

    private static final String KEY = ConfigHelper.getCommonPropPath("mc.tenant.mc.data");

    @BeforeEach
    void requestContext() {
        InitDeploySender.create().delete(KEY);
        MCRequestUtils.handleSession(new MockHttpServletRequest());
    }

    /** Publishes tenant data whose instances have the given dbip and isCluster (none when null). */
    private static void publish(String dbip, String isCluster) {
        // getTenantData returns a JSON array, and only the instance list of its first entry is
        // changed.
        JSONArray data = JSONArray.parseArray(
            ConfigHelper.getTenantData("mysql", 2, "", dbip, 3306, "mc", "pw", "mcdb", 1L, null));
        for (Object ins : data.getJSONObject(0).getJSONArray("instancelist")) {
            ((JSONObject)ins).put("isCluster", isCluster);
        }
        InitDeploySender.create().setData(KEY, data.toJSONString());
    }

    private static JSONArray instances() {
        return JSONArray.parseArray(ConfigHelper.getData(KEY)).getJSONObject(0).getJSONArray("instancelist");
    }

    @Test
    void twoAddressesMakeEveryInstanceCluster() {
        // Two addresses joined by ; mark every instance as cluster. Their dburl becomes the same
        // addresses joined by a comma.
        publish("127.0.0.1:3306;127.0.0.1:3307", null);
        McInitConfigHelper.repairClusterDataSource();
        for (Object ins : instances()) {
            assertEquals("true", ((JSONObject)ins).getString("isCluster"));
            assertEquals("127.0.0.1:3306,127.0.0.1:3307", ((JSONObject)ins).getString("dburl"));
        }
    }

    @Test
    void oneAddressOrClusterAlreadyIsLeftAlone() {
        // A single address gets no isCluster value.
        publish("127.0.0.1:3306", null);
        McInitConfigHelper.repairClusterDataSource();
        assertEquals(null, instances().getJSONObject(0).get("isCluster"));

        // An instance already marked cluster is left as is, so its dburl stays empty.
        publish("127.0.0.1:3306,127.0.0.1:3307", "true");
        McInitConfigHelper.repairClusterDataSource();
        assertEquals("", instances().getJSONObject(0).getString("dburl"));
    }
}
