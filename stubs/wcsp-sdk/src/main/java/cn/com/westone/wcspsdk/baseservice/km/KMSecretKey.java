/*
 * Stand-in for the WCSP platform SDK's handle of a created key.
 */
package cn.com.westone.wcspsdk.baseservice.km;

public class KMSecretKey implements AutoCloseable {

    private final String keyId;

    KMSecretKey(String keyId) {
        this.keyId = keyId;
    }

    public String keyId() {
        return keyId;
    }

    @Override
    public void close() {
    }
}
