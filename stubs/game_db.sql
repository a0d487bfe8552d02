-- Stand-in for the game server's databases: only the tables and columns that the reports read.
CREATE DATABASE IF NOT EXISTS games_kp;
CREATE TABLE IF NOT EXISTS games_kp.user_info (create_time DATETIME, up_time DATETIME, guide_step INT, exp BIGINT);
CREATE TABLE IF NOT EXISTS games_kp.sys_map_activity (id BIGINT PRIMARY KEY, chapter_id INT, start_time DATETIME);
CREATE TABLE IF NOT EXISTS games_kp.rec_user_activity_chapter (activity_id BIGINT, chapter_id INT, up_time DATETIME);
CREATE TABLE IF NOT EXISTS games_kp.rec_user_info (invited_id BIGINT);
CREATE TABLE IF NOT EXISTS games_kp.user_top_info (term_id BIGINT);

-- The game logs to one table per day, <name>_log_yyyy_MM_dd; these are their templates.
CREATE DATABASE IF NOT EXISTS lyz_log;
CREATE TABLE IF NOT EXISTS lyz_log.player_log (char_id BIGINT, reason INT);
CREATE TABLE IF NOT EXISTS lyz_log.gem_log (char_id BIGINT, reason INT);
CREATE TABLE IF NOT EXISTS lyz_log.stamina_log (char_id BIGINT, reason INT);
CREATE TABLE IF NOT EXISTS lyz_log.energy_log (char_id BIGINT, reason INT);
CREATE TABLE IF NOT EXISTS lyz_log.money_log (char_id BIGINT, add_gold BIGINT);

-- CALL lyz_log.create_day_tables('2026_12_15') creates that day's log tables.
DELIMITER //
CREATE OR REPLACE PROCEDURE lyz_log.create_day_tables(day VARCHAR(10))
BEGIN
  FOR t IN (SELECT table_name AS name FROM information_schema.tables
            WHERE table_schema = 'lyz_log' AND table_name LIKE '%\_log') DO
    EXECUTE IMMEDIATE CONCAT('CREATE TABLE IF NOT EXISTS lyz_log.', t.name, '_', day, ' LIKE lyz_log.', t.name);
  END FOR;
END//
DELIMITER ;
