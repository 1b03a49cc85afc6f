-- PostgreSQL schema of the navigation database.
CREATE TABLE IF NOT EXISTS video_track (
    id                 serial PRIMARY KEY,
    providing_video_id integer NOT NULL,
    lon                double precision NOT NULL,
    lat                double precision NOT NULL,
    tele_time          timestamp
);
