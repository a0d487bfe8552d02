-- The report tables that UserDataAction and UserDataStatic fill; their columns follow the order of
-- the reports' REPLACE statements.
CREATE DATABASE IF NOT EXISTS games_kp_gm_server;

CREATE TABLE IF NOT EXISTS games_kp_gm_server.daily_data (
  day DATE PRIMARY KEY,
  exclude_repeat_login BIGINT,
  new_login BIGINT,
  new_login_with_name BIGINT,
  second_login_rate DOUBLE,
  new_login_not_loading BIGINT,
  new_login_no_name BIGINT,
  new_login_no_name_rate DOUBLE,
  total_login BIGINT,
  last_day_relogin BIGINT
);

CREATE TABLE IF NOT EXISTS games_kp_gm_server.daily_data_action (
  day DATE PRIMARY KEY,
  exclude_repeat_login BIGINT,
  arena BIGINT,
  senior_arena BIGINT,
  map2009 BIGINT,
  map2002 BIGINT,
  map2003 BIGINT,
  map2004_12 BIGINT,
  map2004_18 BIGINT,
  map2004_21 BIGINT,
  stamina_potion_sales BIGINT,
  stamina_potion_buyers BIGINT,
  stamina_drops BIGINT,
  energy_potion_sales BIGINT,
  energy_potion_buyers BIGINT,
  energy_drops BIGINT,
  bag BIGINT,
  invite BIGINT,
  money_produce BIGINT,
  money_consume BIGINT
);
