/*
 * Stand-in for the WCSP crypto service platform SDK (not served by any registry).
 * A platform here is a local key store: each SM4 key lives as a hex file named by its key id in the work dir.
 */
package cn.com.westone.wcspsdk;

import cn.hutool.core.util.HexUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CryptoServicePlatform {

    private final Path keyDir;

    public CryptoServicePlatform(String workDir) {
        this.keyDir = Paths.get(workDir, "keys");
    }

    public void saveKey(String keyId, byte[] key) throws IOException {
        Files.createDirectories(keyDir);
        Files.write(keyDir.resolve(keyId), HexUtil.encodeHexStr(key).getBytes(StandardCharsets.US_ASCII));
    }

    public byte[] loadKey(String keyId) throws IOException {
        Path file = keyDir.resolve(String.valueOf(keyId));
        if (!Files.isRegularFile(file)) {
            throw new IOException("unknown key id: " + keyId);
        }
        return HexUtil.decodeHex(Files.readString(file, StandardCharsets.US_ASCII).trim());
    }
}
