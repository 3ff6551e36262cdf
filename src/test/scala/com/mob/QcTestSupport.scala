package com.mob

import java.io.ByteArrayOutputStream
import java.sql.DriverManager

import com.mob.conf.ConfigurationManager
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils

import scala.collection.mutable.ArrayBuffer

/**
 * Test helpers: Hive tables in Spark's local metastore (surefire sets -Dlocal=1 and runs in
 * target/), the rows the jobs write to MariaDB, and what a handler prints.
 */
object QcTestSupport {

  def hive(statements: String*): Unit = {
    val spark = SparkUtils.createSpark("qc_test")
    try statements.foreach(spark.sql) finally spark.stop()
  }

  /**
   * qct.people: partition d1 holds score 3, 5, 7, null, 9 and name ann, bob, ann, null, cid.
   * qct.t3: string s 1, n/a in one data file, 3, 4 in another. qct.pq: parquet, three data files;
   * qct.pq_empty: parquet, none.
   */
  lazy val tables: Unit = hive(
    "create database if not exists qct",
    "drop table if exists qct.people",
    "create table qct.people(id int, score double, name string) partitioned by (dt string)",
    "insert into qct.people partition(dt='d1') values (1,3.0,'ann'),(2,5.0,'bob'),(3,7.0,'ann'),(4,null,null),(5,9.0,'cid')",
    "insert into qct.people partition(dt='d2') values (6,100.0,'zed')",
    "drop table if exists qct.t2",
    "create table qct.t2(c1 string, v double)",
    "insert into qct.t2 values ('x',1.0),('y',2.0),('x',3.0),('z',6.0)",
    "drop table if exists qct.t3",
    "create table qct.t3(s string)",
    "insert into qct.t3 values ('1'),('n/a')",
    "insert into qct.t3 values ('3'),('4')",
    "drop table if exists qct.pq",
    "create table qct.pq(id int) using parquet",
    "insert into qct.pq values (1)",
    "insert into qct.pq values (null)",
    "insert into qct.pq values (2)",
    "drop table if exists qct.pq_empty",
    "create table qct.pq_empty(id int) using parquet")

  def project(name: String): String = s"$name-${System.nanoTime}"

  /** The rows of mob_qc_sys.rp_qc_field or rp_qc_file written under a project, each column as a string. */
  def rows(table: String, project: String): Seq[Map[String, String]] = {
    val conn = DriverManager.getConnection(ConfigurationManager.getString(QcConstants.CONF_MYSQL_URL),
      ConfigurationManager.getString(QcConstants.CONF_MYSQL_USER), ConfigurationManager.getString(QcConstants.CONF_MYSQL_PASSWORD))
    try {
      val stat = conn.prepareStatement(s"select * from mob_qc_sys.$table where project_name = ?")
      stat.setString(1, project)
      val rs = stat.executeQuery()
      val meta = rs.getMetaData
      val result = ArrayBuffer[Map[String, String]]()
      while (rs.next()) {
        result += (1 to meta.getColumnCount).map(i => meta.getColumnLabel(i) -> rs.getString(i)).toMap
      }
      result
    } finally conn.close()
  }

  def printed(run: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(run)
    out.toString("UTF-8")
  }
}
