-- The database store of RemoteFile: one row a node, and the parts of the files in
-- remote_file_part_0 ... remote_file_part_<FilePartDataTables-1>.
CREATE TABLE IF NOT EXISTS remote_file (
    id CHAR(16) NOT NULL,
    file_parent_path VARCHAR(512) NOT NULL,
    file_name VARCHAR(255) NOT NULL,
    file_kind VARCHAR(8) NOT NULL,
    link_target VARCHAR(4096),
    file_size BIGINT NOT NULL DEFAULT 0,
    modify_time DATETIME(3),
    part_table INT NOT NULL DEFAULT -1,
    writing_at DATETIME(3),
    last_operate VARCHAR(16) NOT NULL,
    last_operate_time DATETIME(3),
    source_hostname VARCHAR(255),
    PRIMARY KEY (id),
    UNIQUE KEY remote_file_path (file_parent_path, file_name)
);
CREATE TABLE IF NOT EXISTS remote_file_part_{index} (
    file_id CHAR(16) NOT NULL,
    part_index INT NOT NULL,
    part_data LONGBLOB NOT NULL,
    PRIMARY KEY (file_id, part_index)
);
