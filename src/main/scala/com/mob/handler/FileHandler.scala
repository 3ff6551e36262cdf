/*
 * Runs a data-quality check on a Hive table, an HDFS path or a local path described by a JSON
 * parameter object, and records the outcome as one row in a MySQL table. execute opens a Spark
 * session. For Hive it counts rows and null primary keys with accumulators, finds the directory
 * holding the table's files and measures it; for the two path types it only measures the given
 * path. getDirLength reports existence, total byte size and modification time through the Hadoop
 * file system. saveToMysql builds an insert whose column list depends on the file type and binds
 * the values by position.
 */
package com.mob.handler

import java.sql.DriverManager
import java.util.Date

import com.alibaba.fastjson.JSONObject
import com.mob.conf.ConfigurationManager
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.time.FastDateFormat
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.sql.Row
import org.slf4j.LoggerFactory

object FileHandler {
  private[this] val logger = LoggerFactory.getLogger(FileHandler.getClass)

  /**
   * The file type must equal one of the three constants; any other value ends in a MatchError
   * before anything is written, and the Spark session is still stopped.
   */
  def execute(params: JSONObject): Unit = {

    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)

    val fileType = params.getString(QcConstants.FILE_TYPE)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)
    val primaryKey = params.getString(QcConstants.PRIMARY_KEY)

    val filePath = params.getString(QcConstants.FILE_PATH)

    val spark = SparkUtils.createSpark("qc_fields")
    try {
      val sc = spark.sparkContext
      val appId = sc.applicationId

      fileType match {
        case QcConstants.HIVE =>
          // Accumulators are added to on executors, and their values are read on the driver only
          // after the foreachPartition action has finished.
          val row_sum = sc.longAccumulator("qc_file_sum")
          val pk_check = sc.longAccumulator("qc_file_pk_check")

          // The partition parameter is placed verbatim after where, so it must be a complete SQL
          // condition; blank means the whole table is scanned.
          val partitionClause = if (StringUtils.isNotBlank(partition)) {
            s" where $partition "
          } else {
            ""
          }

          // Only the primary key column is selected, since both counts need nothing else.
          val data = spark.sql(
            s"""select $primaryKey
               |from $database.$table
               |$partitionClause""".stripMargin)
          //获取行数和主键是否为空的记录数
          data.foreachPartition((it: Iterator[Row]) => {
            while (it.hasNext) {
              // Counted before next() so every row adds exactly one; the null test looks only at
              // column 0, the primary key.
              row_sum.add(1L)
              val row = it.next()
              if (row.get(0) == null) {
                pk_check.add(1L)
              }
            }
          })

          // A Hive table gives its location; a table read as files gives each data file, which are
          // measured together by the directory that holds them all. With no data file there is none.
          val inputFiles = data.inputFiles
          val hdfsFilePath = if (inputFiles.length > 1) {
            // Longest common prefix of all file names, cut back to its last slash: for
            // .../t/p=1/part-00 and .../t/p=1/part-01 the prefix .../t/p=1/part-0 becomes
            // .../t/p=1.
            inputFiles.reduce((a, b) => a.zip(b).takeWhile(c => c._1 == c._2).map(_._1).mkString).replaceAll("/[^/]*$", "")
          } else inputFiles.headOption.orNull
          println(hdfsFilePath)
          val (isExist, fileLength, modificationTime) =
            // With no input files the path is null, so the row records a missing file with size 0
            // and no time.
            if (hdfsFilePath == null) (false, 0L, null) else getDirLength(sc, hdfsFilePath)
          println(s"fileLength:$fileLength")
          println(s"modificationTime:$modificationTime")
          println(s"row_sum:${row_sum.value}")
          println(s"pk_check:${pk_check.value}")

          saveToMysql(params, appId, hdfsFilePath, isExist, fileLength, modificationTime, row_sum.value, pk_check.value)
        case QcConstants.HDFS =>
          val (isExist, fileLength, modificationTime) = getDirLength(sc, filePath)
          println(s"fileLength:$fileLength")
          println(s"modificationTime:$modificationTime")

          saveToMysql(params, appId, filePath, isExist, fileLength, modificationTime, null, null)
        case QcConstants.LOCAL =>
          val (isExist, fileLength, modificationTime) = getDirLength(sc, filePath)
          println(s"fileLength:$fileLength")
          println(s"modificationTime:$modificationTime")

          saveToMysql(params, appId, filePath, isExist, fileLength, modificationTime, null, null)
      }
    } finally {
      spark.stop()
    }
  }

  /**
   * The counts are boxed so the path types can pass null; they are bound only in the Hive insert.
   */
  def saveToMysql(params: JSONObject, appId: String, hdfsFilePath: String, isExist: Boolean, fileLength: Long, modificationTime: Date, row_sum: java.lang.Long, check_failed_count: java.lang.Long): Unit = {

    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)

    val fileType = params.getString(QcConstants.FILE_TYPE)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)
    val primaryKey = params.getString(QcConstants.PRIMARY_KEY)

    val filePath = params.getString(QcConstants.FILE_PATH)

    // Non-blank connection settings in params take precedence over the configured MySQL defaults;
    // user and password follow the same rule.
    val url = if (StringUtils.isNotBlank(params.getString(QcConstants.URL))) {
      params.getString(QcConstants.URL)
    } else {
      ConfigurationManager.getString(QcConstants.CONF_MYSQL_URL)
    }

    val user = if (StringUtils.isNotBlank(params.getString(QcConstants.USER))) {
      params.getString(QcConstants.USER)
    } else {
      ConfigurationManager.getString(QcConstants.CONF_MYSQL_USER)
    }

    val password = if (StringUtils.isNotBlank(params.getString(QcConstants.PASSWORD))) {
      params.getString(QcConstants.PASSWORD)
    } else {
      ConfigurationManager.getString(QcConstants.CONF_MYSQL_PASSWORD)
    }

    // A missing time stays null and is written as SQL NULL.
    val modificationTimeStr = if (modificationTime == null) {
      null
    } else {
      FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(modificationTime)
    }

    // is_pk_check is "1" only when no primary key was null; for example, 3 null keys give "0" and
    // a failure count of "3".
    val (sql, values) =
      fileType match {
        case QcConstants.HIVE =>
          val partitionValue: String = if (StringUtils.isNotBlank(partition)) {
            partition
          } else {
            null
          }
          (s"""insert into mob_qc_sys.rp_qc_file(
             |application_id,project_name,cluster,business_name,`database`,`table`,`partition`,`file_type`,`file_path`,
             |`is_exist`,file_updated_time,`row_count`,`size`,`primary_key`,`is_pk_check`,`check_failed_count`
             |)
             |values(
             |?, ?, ?, ?, ?, ?, ?, ?, ?,
             |?, ?, ?, ?, ?, ?, ?
             |)""".stripMargin,
            Seq[Any](appId, project, cluster, business, database, table, partitionValue, fileType, hdfsFilePath,
              if (isExist) "1" else "0", modificationTimeStr, row_sum, fileLength, primaryKey,
              if (check_failed_count == 0) "1" else "0", String.valueOf(check_failed_count)))
        // Path types store the filePath parameter as given and leave out the table, partition, row
        // count and key columns.
        case QcConstants.HDFS | QcConstants.LOCAL =>
          (s"""insert into mob_qc_sys.rp_qc_file(
           |application_id,project_name,cluster,business_name,`file_type`,`file_path`,`is_exist`,file_updated_time,`size`
           |)
           |values(
           |?, ?, ?, ?, ?, ?, ?, ?, ?
           |)""".stripMargin,
            Seq[Any](appId, project, cluster, business, fileType, filePath,
              if (isExist) "1" else "0", modificationTimeStr, fileLength))
      }

    logger.info(s"mysql_sql:$sql")

    // Loads the configured driver class so DriverManager can resolve the URL.
    Class.forName(QcConstants.JDBC_DRIVER)
    val conn = DriverManager.getConnection(url, user, password)
    try {
      val stat = conn.prepareStatement(sql)
      // JDBC parameters are 1-based, so value i binds to placeholder i + 1; the value order must
      // match the column list.
      values.zipWithIndex.foreach { case (v, i) =>
        stat.setObject(i + 1, v.asInstanceOf[AnyRef])
      }
      stat.execute()
      stat.close()
    } finally {
      // Closing here also runs when the insert throws.
      conn.close()
    }
  }

  def getDirLength(sc: SparkContext, filePath: String): (Boolean, Long, Date) = {
    val conf = sc.hadoopConfiguration
    val path = new Path(filePath)
    // The path's scheme selects the file system; a path without one uses the default from the
    // Hadoop configuration.
    val fs = path.getFileSystem(conf)
    var isExist = true
    var size = 0L
    var date: Date = null
    try {
      // The summary length is the total bytes of all files under the path, recursively, while the
      // time is that of the path itself.
      val summary = fs.getContentSummary(path)
      val status = fs.getFileStatus(path)
      val time = status.getModificationTime
      date = new Date(time)
      size = summary.getLength
    } catch {
      // Only a missing path is caught, yielding (false, 0, null); other IO errors propagate to
      // execute.
      case ex: java.io.FileNotFoundException =>
        isExist = false
    }
    (isExist, size, date)
  }
}
