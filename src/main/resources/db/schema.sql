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

-- Tables of the JPA entities
CREATE TABLE IF NOT EXISTS build_test_data (created_ts datetime(6) not null, id bigint not null auto_increment, service_id bigint not null, updated_ts datetime(6) not null, license_id uuid, metadata_json TEXT, ralraro_config_json TEXT, source_ip varchar(255), test_data_json TEXT, primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS central_repo (build_ts datetime(6), central_repo_build_id bigint, id bigint not null auto_increment, branch varchar(255), org_id varchar(255), repo_id varchar(255), repo_name varchar(255), repo_url varchar(255), primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS central_repo_build (build_ts datetime(6), id bigint not null auto_increment, branch_name varchar(255), org_id varchar(255), published_by TEXT, repo_id varchar(255), repo_name varchar(255), repo_url varchar(255), report_data LONGTEXT, primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS central_repo_specification (central_repo_id bigint, id bigint not null auto_increment, spec_id varchar(255), spec_path varchar(255), type varchar(255), primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS central_repo_specification_operation (response_code integer, central_repo_specification_id bigint, id bigint not null auto_increment, async_action varchar(255), async_channel varchar(255), async_operation varchar(255), graphql_operation_name varchar(255), graphql_operation_type varchar(255), grpc_package_name varchar(255), grpc_rpc varchar(255), grpc_service varchar(255), method varchar(255), operation_key varchar(255), path varchar(255), request_content_type varchar(255), type varchar(255), primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS license (rate_limit integer, created_at datetime(6), end_date datetime(6), revoked_at datetime(6), start_date datetime(6), id uuid not null, generated_by varchar(255) not null, insights_server_url varchar(255), labels JSON, license_text LONGTEXT, licensee varchar(255), org_id varchar(255) not null, revoked_by varchar(255), license_type enum ('ENTERPRISE'), user_type enum ('INDIVIDUAL','SERVICE_ACCOUNT'), primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS license_code (created_at datetime(6), expired_at datetime(6), id bigint not null auto_increment, used_at datetime(6), license_id uuid, code varchar(255), labels JSON, org_id varchar(255) not null, user_id varchar(255) not null, primary key (id), unique (code, user_id, org_id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS org_invite_token (email_sent bit, used bit, expires_at datetime(6), invited_by_id varchar(255), org_id varchar(255), token varchar(255) not null, user_id varchar(255), primary key (token)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS org_license_config (ci_daily_run_limit integer not null, individual_rate_limit integer not null, seats_count integer not null, default_license_validity_duration_ms bigint not null, id bigint not null auto_increment, license_expiry_date datetime(6) not null, refresh_every_ms bigint not null, refresh_interval_duration_ms bigint not null, ci_daily_run_notification_threshold_percentages JSON, organization_id varchar(255) not null, seats_count_notification_threshold_percentages JSON, license_type enum ('ENTERPRISE') not null, primary key (id), unique (organization_id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS org_usage_dump (count bigint, id bigint not null auto_increment, ts datetime(6), license_id uuid, context varchar(255), enclosing_product_name varchar(255), enclosing_product_version varchar(255), executor varchar(255), java_vendor varchar(255), java_version varchar(255), labels JSON, metric varchar(255), org_id varchar(255), os_arch varchar(255), os_name varchar(255), os_version varchar(255), product varchar(255), protocol varchar(255), run_id varchar(255), source_ip varchar(255), primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS organization (max_missed_endpoints_threshold integer, min_coverage_threshold integer, created_ts datetime(6), updated_ts datetime(6), created_by varchar(255), id varchar(255) not null, name varchar(255), primary key (id), unique (name)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS organization_email_domain (id integer not null auto_increment, created_ts datetime(6) not null, domain_name varchar(255) not null, organization_id varchar(255) not null, primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS password_reset_token (email_sent bit, used bit, expires_at datetime(6), token varchar(255) not null, user_id varchar(255), primary key (token)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS service (build_ts datetime(6), id bigint not null auto_increment, service_build_id bigint, branch_name varchar(255), org_id varchar(255), ralraro_config_path varchar(255), repo_id varchar(255), repo_name varchar(255), repo_url varchar(255), primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS service_build (build_ts datetime(6), created_ts datetime(6) DEFAULT CURRENT_TIMESTAMP(6), id bigint not null auto_increment, updated_ts datetime(6) DEFAULT CURRENT_TIMESTAMP(6) ON UPDATE CURRENT_TIMESTAMP(6), license_id uuid, api_coverage_report_data LONGTEXT, branch_name varchar(255), metadata_json TEXT, org_id varchar(255), published_by TEXT, ralraro_config_json TEXT, repo_id varchar(255), repo_name varchar(255), repo_url varchar(255), source_ip varchar(255), stub_usage_report_data LONGTEXT, primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS service_specification (id bigint not null auto_increment, service_id bigint, mode varchar(255), protocol varchar(255), spec_branch varchar(255), spec_id varchar(255), spec_path varchar(255), spec_repo_url varchar(255), spec_type varchar(255), primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS service_specification_operation (count integer, response_code integer, id bigint not null auto_increment, service_specification_id bigint, async_action varchar(255), async_channel varchar(255), async_operation varchar(255), coverage_status varchar(255), graphql_operation_name varchar(255), graphql_operation_type varchar(255), grpc_package_name varchar(255), grpc_rpc varchar(255), grpc_service varchar(255), method varchar(255), operation_key varchar(255), path varchar(255), request_content_type varchar(255), type varchar(255), primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS sso_config (enabled bit, id integer not null auto_increment, created_ts datetime(6), updated_ts datetime(6), sso_type varchar(31) not null, idp_entity_id varchar(255), metadata_url varchar(255), organization_id varchar(255), sp_entity_id varchar(255), certificate longtext, primary key (id)) engine=InnoDB;
CREATE TABLE IF NOT EXISTS user (last_login_at datetime(6), email varchar(255), id varchar(255) not null, org_id varchar(255), password varchar(255), role enum ('ORG_ADMIN','SUPER_ADMIN','USER'), primary key (id)) engine=InnoDB;
