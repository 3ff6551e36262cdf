/*
 * Shared string constants for quality-check settings: item field keys, database, table and
 * partition targets, computed metric names, MySQL connection settings and data source kinds.
 */
package com.mob.constants

object QcConstants {

  val TYPE = "type"
  val FIELD = "field"
  val FIELDS = "fields"
  val FILE = "file"
  val PROJECT = "project"
  val CLUSTER = "cluster"
  val BUSINESS = "business"
  val DATABASE = "database"
  val TABLE = "table"
  val PARTITION = "partition"
  val FRACTION = "fraction"
  val PERCENTILE = "percentile"
  val FIELD_NAME = "fieldName"
  val CAL_ITEMS = "calItems"
  /**
   * Metric names are in snake_case, while the setting keys above are in camelCase.
   */
  val BLANKS_COUNT = "blanks_count"
  val ENTRIES_COUNT = "entries_count"
  val UNIQUE_COUNT = "unique_count"
  val MISSING_RATE = "missing_rate"
  val INDICATOR = "indicator"
  val SUM = "sum"
  val MAX = "max"
  val MIN = "min"
  val TOP = "top"
  val STDDEV = "stddev"
  val MEAN = "mean"


  val URL = "url"
  val USER = "user"
  val PASSWORD = "password"
  /**
   * Dotted property-style keys, separate from the bare url, user and password names above.
   */
  val CONF_MYSQL_URL = "conf.mysql.url"
  val CONF_MYSQL_USER = "conf.mysql.user"
  val CONF_MYSQL_PASSWORD = "conf.mysql.password"
  /**
   * A driver class name, not a lookup key.
   */
  val JDBC_DRIVER = "com.mysql.jdbc.Driver"

  val FILE_TYPE = "fileType"
  val FILE_PATH = "filePath"
  val PRIMARY_KEY = "primaryKey"

  /**
   * Data source kinds, written in lowercase.
   */
  val HIVE = "hive"
  val HDFS = "hdfs"
  val LOCAL = "local"
}
