// Stand-in for the platform's kd.bos.redis.RedisFactory: connects to the node that a
// "model:host:port[/password]" address names.
package kd.bos.redis;

import redis.clients.jedis.Jedis;

public class RedisFactory {

    private static final int TIMEOUT = 3000;

    public static JedisClient getJedisClient(String url) {
        String address = url.substring(url.indexOf(':') + 1);
        String password = null;
        int idx = address.indexOf('/');
        if (idx != -1) {
            password = address.substring(idx + 1);
            address = address.substring(0, idx);
        }
        idx = address.lastIndexOf(':');
        Jedis jedis = new Jedis(address.substring(0, idx), Integer.parseInt(address.substring(idx + 1)), TIMEOUT);
        if (password != null) {
            try {
                jedis.auth(password);
            } catch (RuntimeException e) {
                jedis.close();
                throw e;
            }
        }
        return new JedisClient(jedis);
    }
}
