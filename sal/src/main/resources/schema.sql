CREATE TABLE IF NOT EXISTS behavior_conf (
    id INT PRIMARY KEY,
    context_fields VARCHAR(1024),
    `system` TINYINT DEFAULT 0,
    remark VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS op_conf (
    id INT PRIMARY KEY,
    context_fields VARCHAR(1024),
    `system` TINYINT DEFAULT 0,
    remark VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS activity_graph (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL,
    permanent TINYINT DEFAULT 0,
    priority TINYINT DEFAULT 0,
    begin_time DATETIME,
    end_time DATETIME,
    activity_effective_period BIGINT,
    repeatable TINYINT DEFAULT 0,
    activity_mode TINYINT DEFAULT 0,
    trigger_behaviors VARCHAR(1024),
    graph_status TINYINT DEFAULT 1,
    act_content TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_biz (biz_id)
);

CREATE TABLE IF NOT EXISTS graph_behavior (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT,
    graph_id BIGINT,
    conf_id INT,
    KEY idx_graph (graph_id)
);

CREATE TABLE IF NOT EXISTS activity (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT,
    graph_id BIGINT,
    object_id VARCHAR(128),
    priority INT DEFAULT 0,
    act_status TINYINT,
    trigger_behaviors VARCHAR(1024),
    time_trigger TINYINT DEFAULT 0,
    time_out DATETIME,
    expire_time DATETIME,
    act_content TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_biz (biz_id),
    KEY idx_graph_object (graph_id, object_id)
);

CREATE TABLE IF NOT EXISTS activity_back (
    id BIGINT PRIMARY KEY,
    biz_id BIGINT,
    graph_id BIGINT,
    object_id VARCHAR(128),
    priority INT DEFAULT 0,
    act_status TINYINT,
    trigger_behaviors VARCHAR(1024),
    time_trigger TINYINT DEFAULT 0,
    time_out DATETIME,
    expire_time DATETIME,
    act_content TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_graph_object (graph_id, object_id)
);

CREATE TABLE IF NOT EXISTS behavior_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT,
    conf_id INT,
    object_id VARCHAR(128),
    behavior_time DATETIME,
    behavior_context TEXT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS behavior_match (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT,
    record_id BIGINT,
    conf_id INT,
    object_id VARCHAR(128),
    graph_id BIGINT,
    activity_id BIGINT,
    from_id INT,
    to_id INT,
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_activity (activity_id)
);

CREATE TABLE IF NOT EXISTS op_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT,
    graph_id BIGINT,
    activity_id BIGINT,
    node_id INT,
    object_id VARCHAR(128),
    behavior_id BIGINT,
    behavior_conf_id INT,
    conf_id INT,
    op_context TEXT,
    op_status TINYINT DEFAULT 0,
    op_day INT,
    error_msg VARCHAR(1024),
    create_time DATETIME DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY idx_graph_day (biz_id, graph_id, op_day)
);
