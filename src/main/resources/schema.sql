-- PostgreSQL schema of the main (archive) database. Statuses and types are stored by name.
CREATE TABLE IF NOT EXISTS providing_video (
    id           serial PRIMARY KEY,
    reg_num      varchar(64),
    loading_date varchar(32),
    user_id      integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS video_card (
    id                 serial PRIMARY KEY,
    providing_video_id integer NOT NULL,
    date_begin         timestamp,
    date_end           timestamp
);

CREATE TABLE IF NOT EXISTS video_storage (
    id                   serial PRIMARY KEY,
    storage              varchar(1024) NOT NULL,
    free_space           bigint NOT NULL DEFAULT 0,
    used_space           bigint NOT NULL DEFAULT 0,
    total_space          bigint NOT NULL DEFAULT 0,
    last_write           timestamp,
    last_access          timestamp,
    is_lock              boolean NOT NULL DEFAULT false,
    is_cartridge_archive boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS video_file (
    id                 serial PRIMARY KEY,
    providing_video_id integer NOT NULL,
    storage_id         integer NOT NULL DEFAULT 0,
    video              varchar(2048),
    size_file          bigint NOT NULL DEFAULT 0,
    date_begin         timestamp,
    date_end           timestamp,
    date_write         timestamp,
    last_read          timestamp
);

CREATE TABLE IF NOT EXISTS video_archive_operation (
    id                  serial PRIMARY KEY,
    video_file_id       integer NOT NULL,
    type                varchar(16) NOT NULL,
    status              varchar(32) NOT NULL,
    user_id             integer NOT NULL DEFAULT 0,
    full_path           varchar(2048),
    oper_date           timestamp,
    selected_storage_id integer NOT NULL DEFAULT 0,
    msg                 text
);

-- the log holds copies of operations: id is the logged operation's id, log_id keys the log
CREATE TABLE IF NOT EXISTS video_archive_log (
    log_id serial PRIMARY KEY,
    LIKE video_archive_operation
);

CREATE TABLE IF NOT EXISTS video_file_remove_info (
    id                 serial PRIMARY KEY,
    video_file_id      integer NOT NULL,
    providing_video_id integer NOT NULL,
    reg_num            varchar(64),
    storage_id         integer NOT NULL DEFAULT 0,
    video              varchar(2048),
    size_file          bigint NOT NULL DEFAULT 0,
    user_id            integer NOT NULL DEFAULT 0,
    remove_date        timestamp
);
