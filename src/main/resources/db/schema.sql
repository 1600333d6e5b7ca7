-- Schema of the insights backend for MariaDB. Every statement can run again on an existing database.

-- spring-session JDBC
CREATE TABLE IF NOT EXISTS SPRING_SESSION (
    PRIMARY_ID CHAR(36) NOT NULL,
    SESSION_ID CHAR(36) NOT NULL,
    CREATION_TIME BIGINT NOT NULL,
    LAST_ACCESS_TIME BIGINT NOT NULL,
    MAX_INACTIVE_INTERVAL INT NOT NULL,
    EXPIRY_TIME BIGINT NOT NULL,
    PRINCIPAL_NAME VARCHAR(100),
    CONSTRAINT SPRING_SESSION_PK PRIMARY KEY (PRIMARY_ID),
    UNIQUE INDEX SPRING_SESSION_IX1 (SESSION_ID),
    INDEX SPRING_SESSION_IX2 (EXPIRY_TIME),
    INDEX SPRING_SESSION_IX3 (PRINCIPAL_NAME)
) ENGINE=InnoDB ROW_FORMAT=DYNAMIC;

CREATE TABLE IF NOT EXISTS SPRING_SESSION_ATTRIBUTES (
    SESSION_PRIMARY_ID CHAR(36) NOT NULL,
    ATTRIBUTE_NAME VARCHAR(200) NOT NULL,
    ATTRIBUTE_BYTES BLOB NOT NULL,
    CONSTRAINT SPRING_SESSION_ATTRIBUTES_PK PRIMARY KEY (SESSION_PRIMARY_ID, ATTRIBUTE_NAME),
    CONSTRAINT SPRING_SESSION_ATTRIBUTES_FK FOREIGN KEY (SESSION_PRIMARY_ID) REFERENCES SPRING_SESSION(PRIMARY_ID) ON DELETE CASCADE
) ENGINE=InnoDB ROW_FORMAT=DYNAMIC;

-- db-scheduler
CREATE TABLE IF NOT EXISTS scheduled_tasks (
    task_name VARCHAR(100) NOT NULL,
    task_instance VARCHAR(100) NOT NULL,
    task_data BLOB,
    execution_time TIMESTAMP(6) NOT NULL,
    picked BOOLEAN NOT NULL,
    picked_by VARCHAR(50),
    last_success TIMESTAMP(6) NULL,
    last_failure TIMESTAMP(6) NULL,
    consecutive_failures INT,
    last_heartbeat TIMESTAMP(6) NULL,
    version BIGINT NOT NULL,
    priority SMALLINT,
    PRIMARY KEY (task_name, task_instance),
    INDEX execution_time_idx (execution_time),
    INDEX last_heartbeat_idx (last_heartbeat),
    INDEX priority_execution_time_idx (priority, execution_time)
);

-- usage statistics (OrgUsageDumpMigrator, UniqueLabelRepository)
CREATE TABLE IF NOT EXISTS org_usage (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    org_id VARCHAR(36) NOT NULL,
    product VARCHAR(255) NOT NULL,
    metric VARCHAR(255) NOT NULL,
    protocol VARCHAR(255),
    context VARCHAR(255),
    ts DATETIME NOT NULL,
    count BIGINT NOT NULL,
    labels JSON,
    labels_hash VARCHAR(64) NOT NULL DEFAULT '',
    enclosing_product_name VARCHAR(255),
    enclosing_product_version VARCHAR(255),
    source_ip VARCHAR(64),
    license_id UUID,
    run_id VARCHAR(255),
    os_name VARCHAR(255),
    os_version VARCHAR(255),
    os_arch VARCHAR(255),
    java_version VARCHAR(255),
    java_vendor VARCHAR(255),
    executor VARCHAR(255),
    UNIQUE KEY org_usage_uk (org_id, product, metric, protocol, context, ts, labels_hash)
);

CREATE TABLE IF NOT EXISTS org_usage_daily_stats (
    org_id VARCHAR(36) NOT NULL,
    usage_date DATE NOT NULL,
    metric VARCHAR(255) NOT NULL,
    count BIGINT NOT NULL,
    protocol VARCHAR(64) NOT NULL,
    labels JSON,
    labels_hash VARCHAR(64) NOT NULL DEFAULT '',
    PRIMARY KEY (org_id, usage_date, metric, protocol, labels_hash)
);

CREATE TABLE IF NOT EXISTS org_usage_daily_counts (
    org_id VARCHAR(36) NOT NULL,
    usage_date DATE NOT NULL,
    total_count BIGINT NOT NULL,
    PRIMARY KEY (org_id, usage_date)
);

CREATE TABLE IF NOT EXISTS org_usage_daily_cumulative_total (
    org_id VARCHAR(36) NOT NULL,
    usage_date DATE NOT NULL,
    metric VARCHAR(255) NOT NULL,
    cumulative_count BIGINT NOT NULL,
    labels JSON,
    labels_hash VARCHAR(64) NOT NULL DEFAULT '',
    PRIMARY KEY (org_id, usage_date, metric, labels_hash)
);

CREATE TABLE IF NOT EXISTS unique_labels (
    label VARCHAR(255) NOT NULL,
    org_id VARCHAR(36) NOT NULL,
    last_seen TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (label, org_id)
);
