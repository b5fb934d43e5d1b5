CREATE TABLE IF NOT EXISTS encryption_config
(
    id            BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    database_name VARCHAR(64) NOT NULL,
    table_name    VARCHAR(64) NOT NULL,
    id_column     VARCHAR(64) NOT NULL,
    data_column   VARCHAR(64) NOT NULL,
    id_type       VARCHAR(16),
    enabled       BOOLEAN     NOT NULL DEFAULT TRUE
);
