/*
 * Opens one RocksDB database in a directory, creating the directory and the database when they are
 * missing, and holds the handle until close. stringToBytes is the UTF-8 key encoding that readers
 * of the store use.
 */
package cn.belrilia.encrypt.spring.properties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.Getter;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * RocksDB 本地存储
 */
@Getter
public class RocksDBConfig {

    private final RocksDB rocksDB;

    public RocksDBConfig(String dataDir) {
        // The native library has to be loaded before any other RocksDB call.
        RocksDB.loadLibrary();
        try (Options options = new Options().setCreateIfMissing(true)) {
            Files.createDirectories(Paths.get(dataDir));
            this.rocksDB = RocksDB.open(options, dataDir);
        } catch (IOException | RocksDBException e) {
            // Both a directory failure and an open failure surface as one unchecked exception that
            // names the directory.
            throw new IllegalStateException("打开 RocksDB 失败: " + dataDir, e);
        }
    }

    public static byte[] stringToBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public void close() {
        rocksDB.close();
    }
}
