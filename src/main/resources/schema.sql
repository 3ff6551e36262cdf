-- Schema of the MySQL side: the rows written by FieldsHandler / FieldsHandler_Quickly (rp_qc_field)
-- and FileHandler (rp_qc_file). All columns are nullable: the hdfs/local file insert leaves half out.
CREATE DATABASE IF NOT EXISTS mob_qc_sys DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS mob_qc_sys.rp_qc_field (
  application_id VARCHAR(255),
  project_name VARCHAR(255),
  cluster VARCHAR(255),
  business_name VARCHAR(255),
  `database` VARCHAR(255),
  `table` VARCHAR(255),
  `partition` VARCHAR(1024),
  field_name VARCHAR(255),
  field_type VARCHAR(255),
  `desc` VARCHAR(255),
  blanks_count BIGINT,
  entries_count BIGINT,
  unique_count BIGINT,
  missing_rate VARCHAR(64),
  indicator LONGTEXT
);

CREATE TABLE IF NOT EXISTS mob_qc_sys.rp_qc_file (
  application_id VARCHAR(255),
  project_name VARCHAR(255),
  cluster VARCHAR(255),
  business_name VARCHAR(255),
  `database` VARCHAR(255),
  `table` VARCHAR(255),
  `partition` VARCHAR(1024),
  file_type VARCHAR(32),
  file_path VARCHAR(4096),
  is_exist TINYINT,
  file_updated_time DATETIME,
  row_count BIGINT,
  size BIGINT,
  primary_key VARCHAR(255),
  is_pk_check TINYINT,
  check_failed_count BIGINT
);
