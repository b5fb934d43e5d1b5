/*
 * Looks up the RedissonClient bean in the Spring context through Hutool's SpringUtil on every
 * call.
 */
package cn.belrilia.framework.redis.utils;

import cn.hutool.extra.spring.SpringUtil;

import org.redisson.api.RedissonClient;

/**
 * Redis 工具
 */
public class RedisUtils {

    private RedisUtils() {
    }

    /**
     * 获取 Spring 容器中的 RedissonClient
     */
    public static RedissonClient getClient() {
        return SpringUtil.getBean(RedissonClient.class);
    }
}
