/*
 * Wraps a StringRedisTemplate for three kinds of access: plain string values with a time to live
 * in seconds, whole hashes read and written in one call, and deletion of every key that matches a
 * pattern.
 */
package cn.ps1.aolai.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis Service
 *
 */
@Service
public class RedisService {

	@Autowired
	private StringRedisTemplate redis;

	public String get(String key) {
		return redis.opsForValue().get(key);
	}

	public void set(String key, String value, long seconds) {
		redis.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
	}

	/**
	 * @return the hash, or null when there is no such hash
	 */
	public Map<String, String> hmget(String key) {
		Map<String, String> map = redis.<String, String>opsForHash().entries(key);
		// Redis gives an empty map for a key that does not exist, so emptiness is turned into null
		// for callers.
		return map.isEmpty() ? null : map;
	}

	public void hmset(String key, Map<String, String> map, long seconds) {
		redis.opsForHash().putAll(key, map);
		// The expiry is set after putAll, so an existing hash gets its fields merged and a fresh
		// time to live.
		redis.expire(key, seconds, TimeUnit.SECONDS);
	}

	public void delKeys(String pattern) {
		// The pattern is matched across the whole keyspace; for example, "m.*" removes every
		// cached meta key.
		redis.delete(redis.keys(pattern));
	}

	public void setActionRole(String key, Map<String, String> actMap) {
		// Deleting first makes the hash hold exactly actMap rather than a merge. Unlike hmset, no
		// expiry is set here.
		redis.delete(key);
		redis.opsForHash().putAll(key, actMap);
	}
}
