// Stand-in for the platform's kd.bos.redis.JedisClient: a client of one Redis node.
package kd.bos.redis;

import redis.clients.jedis.Jedis;

public class JedisClient {

    private final Jedis jedis;

    JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public String set(String key, String value) {
        return jedis.set(key, value);
    }

    public Long del(String key) {
        return jedis.del(key);
    }

    public void close() {
        jedis.close();
    }
}
