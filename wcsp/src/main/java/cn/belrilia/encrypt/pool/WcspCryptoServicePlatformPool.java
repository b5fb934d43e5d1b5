/*
 * Keeps a commons-pool2 GenericObjectPool of CryptoServicePlatform objects, sized from a
 * WcspEncryptContext. A caller borrows a platform, uses it, and hands it back through returnObject
 * with a health flag. A healthy platform goes back to the idle set. An unhealthy one is
 * invalidated, so a later borrow creates a fresh platform on the context's work dir. close shuts
 * the whole pool down.
 */
package cn.belrilia.encrypt.pool;

import cn.belrilia.encrypt.context.WcspEncryptContext;
import cn.com.westone.wcspsdk.CryptoServicePlatform;

import java.time.Duration;

import lombok.Getter;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * CryptoServicePlatform 对象池
 */
public class WcspCryptoServicePlatformPool {

    /**
     * Kept so that EncryptUtils reads keyId from the same context the pool was sized from.
     */
    @Getter
    private final WcspEncryptContext context;

    private final GenericObjectPool<CryptoServicePlatform> pool;

    public WcspCryptoServicePlatformPool(WcspEncryptContext context) {
        this.context = context;
        GenericObjectPoolConfig<CryptoServicePlatform> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(context.getPoolMaxTotal());
        config.setMaxIdle(context.getPoolMaxIdle());
        config.setMinIdle(context.getPoolMinIdle());
        // When all maxTotal objects are out, borrowObject blocks up to this long and then fails;
        // the properties default is 5000 ms.
        config.setMaxWait(Duration.ofMillis(context.getPoolMaxWaitMillis()));
        this.pool = new GenericObjectPool<>(new BasePooledObjectFactory<>() {
            @Override
            public CryptoServicePlatform create() {
                // Runs lazily, only when a borrow finds no idle platform and fewer than maxTotal
                // exist.
                return new CryptoServicePlatform(context.getWorkDir());
            }

            @Override
            public PooledObject<CryptoServicePlatform> wrap(CryptoServicePlatform platform) {
                return new DefaultPooledObject<>(platform);
            }
        }, config);
    }

    public CryptoServicePlatform borrowObject() throws Exception {
        return pool.borrowObject();
    }

    /**
     * 归还平台对象，不健康的对象直接销毁
     */
    public void returnObject(CryptoServicePlatform platform, boolean healthy) {
        if (healthy) {
            pool.returnObject(platform);
            return;
        }
        try {
            // Destroys the platform and removes it from the pool, which frees its slot for a newly
            // created one.
            pool.invalidateObject(platform);
        } catch (Exception e) {
            // Wraps the checked failure in an unchecked exception, so returnObject declares no
            // throws clause.
            throw new IllegalStateException("销毁平台对象失败", e);
        }
    }

    public void close() {
        pool.close();
    }
}
