/*
 * Runs QcTool.main end to end, with a JSON argument or a properties file path. Field jobs and file
 * checks write to MariaDB, and the tests read those rows back under a project name made unique by
 * a nanosecond suffix. Further tests check what is logged for the arguments and which exceptions
 * bad arguments raise.
 */
package com.mob.job

import java.io.{File, StringWriter}
import java.net.URI
import java.nio.file.{Files, Path, Paths}

import com.mob.QcTestSupport
import com.mob.QcTestSupport._
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.WriterAppender
import org.apache.logging.log4j.core.layout.PatternLayout
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class QcToolTest {

  /**
   * Adds up the sizes of the regular files under dir, skipping the .crc checksum files the Hadoop
   * local file system writes next to data. The total is compared with the size column.
   */
  private def dataSize(dir: Path): Long =
    Files.walk(dir).iterator().asScala.filter(p => Files.isRegularFile(p) && !p.toString.endsWith(".crc")).map(Files.size).sum

  @Test def fieldJobWritesOneRowPerFieldOfThePartition(): Unit = {
    tables
    val project = QcTestSupport.project("field")
    QcTool.main(Array(
      s"""{"type":"field","project":"$project","cluster":"c","business":"b","database":"qct","table":"people","partition":"dt='d1'",
         |"fields":[{"fieldName":"score","calItems":["blanks_count","entries_count","unique_count","missing_rate","mean","stddev","max","min","percentile4"]},
         |{"fieldName":"name","calItems":["blanks_count","entries_count","unique_count","top1"]}]}""".stripMargin))
    val rows = QcTestSupport.rows("rp_qc_field", project).map(r => r("field_name") -> r).toMap
    assertEquals(Set("score", "name"), rows.keySet)
    val score = rows("score")
    // The null score counts as one blank and one of five unique values; missing_rate is 1 / 5 =
    // 0.2.
    assertEquals(List("c", "b", "qct", "people", "dt='d1'", "double", "抽样：100%", "1", "5", "5", "0.2"),
      List("cluster", "business_name", "database", "table", "partition", "field_type", "desc",
        "blanks_count", "entries_count", "unique_count", "missing_rate").map(score))
    // scores 3, 5, 7, 9 (the null is blank, partition d2 is left out): quartiles at positions 0.25, 1.5, 2.75
    val stddev = math.sqrt((9.0 + 1 + 1 + 9) / 4)
    // The quartiles interpolate between neighbours: 3 + 0.25 × 2 = 3.5, 5 + 0.5 × 2 = 6.0, and 7 +
    // 0.75 × 2 = 8.5.
    assertEquals(s"""[{"mean":"6.0"},{"stddev":"$stddev"},{"max":"9.0"},{"min":"3.0"},{"percentile4":"3.5,6.0,8.5"}]""",
      score("indicator"))
    val name = rows("name")
    // The null name again counts as a blank and as one of four unique values, and missing_rate is
    // null because it was not requested.
    assertEquals(List("string", "1", "5", "4", null), List("field_type", "blanks_count", "entries_count", "unique_count", "missing_rate").map(name))
    assertEquals("""[{"top1":"[{\"ann\":2}]"}]""", name("indicator"))
  }

  @Test def hiveFileCheckCountsRowsAndNullKeysAndMeasuresTheDataFile(): Unit = {
    tables
    val project = QcTestSupport.project("hive")
    QcTool.main(Array(s"""{"type":"file","fileType":"hive","database":"qct","table":"people","partition":"dt='d1'","primaryKey":"name","project":"$project","cluster":"c","business":"b"}"""))
    // The pattern Seq(row) throws a MatchError unless exactly one row was written for the project.
    val Seq(row) = rows("rp_qc_file", project)
    // check_failed_count 1 matches the one null name among the five primary keys.
    assertEquals(List("hive", "qct", "people", "dt='d1'", "name", "1", "5", "0", "1"),
      List("file_type", "database", "table", "partition", "primary_key", "is_exist", "row_count", "is_pk_check", "check_failed_count").map(row))
    // file_path is a URI to the table directory, not the partition, and size covers every data
    // file under it, including those of partition d2.
    val dataFile = Paths.get(URI.create(row("file_path")))
    assertTrue(dataFile.endsWith(Paths.get("qct.db", "people")))
    assertEquals(dataSize(dataFile).toString, row("size"))
    assertNotNull(row("file_updated_time"))
  }

  @Test def fieldJobLeavesTextOutOfNumericItemsAndTakesPercentilesOverAllFiles(): Unit = {
    tables
    val project = QcTestSupport.project("text")
    QcTool.main(Array(s"""{"type":"field","project":"$project","cluster":"c","business":"b","database":"qct","table":"t3",
         |"fields":[{"fieldName":"s","calItems":["entries_count","mean","max","min","percentile2"]}]}""".stripMargin))
    // The n/a row still counts as an entry, so the count is 4, while numeric items see only 1, 3
    // and 4.
    val Seq(row) = rows("rp_qc_field", project)
    // 1, 3 and 4 count, n/a is text; the median is that of all three, not of each file's medians
    assertEquals(List("4", s"""[{"mean":"${8.0 / 3}"},{"max":"4.0"},{"min":"1.0"},{"percentile2":"3.0"}]"""),
      List("entries_count", "indicator").map(row))
  }

  @Test def hiveFileCheckOfAFileTableMeasuresAllItsDataFilesOrNone(): Unit = {
    tables
    val project = QcTestSupport.project("parquet")
    // Both checks share one project, so each row is found by its table column.
    def check(table: String): Map[String, String] = {
      QcTool.main(Array(s"""{"type":"file","fileType":"hive","database":"qct","table":"$table","primaryKey":"id","project":"$project","cluster":"c","business":"b"}"""))
      rows("rp_qc_file", project).find(_("table") == table).get
    }
    val pq = check("pq")
    // Three data files give three rows, and the null id is the one failed key check.
    assertEquals(List("1", "3", "0", "1"), List("is_exist", "row_count", "is_pk_check", "check_failed_count").map(pq))
    val dir = Paths.get(URI.create(pq("file_path")))
    assertTrue(dir.endsWith(Paths.get("qct.db", "pq")))
    assertEquals(dataSize(dir).toString, pq("size"))
    // A table with no data files reports no path, is_exist 0 and zero rows and size.
    assertEquals(List(null, "0", "0", "0", null), List("file_path", "is_exist", "row_count", "size", "file_updated_time").map(check("pq_empty")))
  }

  @Test def localAndHdfsFileChecksTellWhetherThePathExists(): Unit = {
    val project = QcTestSupport.project("path")
    val file = File.createTempFile("qc_", ".txt")
    file.deleteOnExit()
    Files.write(file.toPath, "hello qc\n".getBytes("UTF-8"))
    val missing = "file:" + file.getPath + ".missing"
    def check(fileType: String, path: String): Unit =
      QcTool.main(Array(s"""{"type":"file","fileType":"$fileType","filePath":"$path","project":"$project","cluster":"c","business":"b"}"""))
    // The text hello qc with its newline is 9 bytes. The hdfs check uses a file: path that does
    // not exist, so is_exist is 0. Hive-only columns such as database and row_count stay null.
    check("local", file.getPath)
    check("hdfs", missing)
    val rows = QcTestSupport.rows("rp_qc_file", project).map(r => r("file_type") -> r).toMap
    assertEquals(List(file.getPath, "1", "9", null, null), List("file_path", "is_exist", "size", "database", "row_count").map(rows("local")))
    assertNotNull(rows("local")("file_updated_time"))
    assertEquals(List(missing, "0", "0", null), List("file_path", "is_exist", "size", "file_updated_time").map(rows("hdfs")))
  }

  @Test def propertiesFileArgumentUsesConfPropertiesForMysql(): Unit = {
    tables
    val project = QcTestSupport.project("props")
    val props: Path = Files.createTempFile("qc_", ".properties")
    // The fields value is JSON holding commas, yet it must reach the job as JSON and not be split
    // into a list.
    Files.write(props, List("type=field", s"project=$project", "cluster=c", "business=b", "database=qct", "table=people",
      """fields=[{"fieldName":"id","calItems":["entries_count","min","max"]}]""").asJava)
    QcTool.main(Array(props.toString))
    val Seq(row) = rows("rp_qc_field", project)
    // No partition is given, so all six ids across d1 and d2 count, and min and max are printed as
    // doubles.
    assertEquals(List("id", "integer", null, "6", """[{"min":"1.0"},{"max":"6.0"}]"""),
      List("field_name", "field_type", "partition", "entries_count", "indicator").map(row))
  }

  @Test def inlinePasswordIsNotLogged(): Unit = {
    val out = new StringWriter()
    // Attaches a writer appender to QcTool's logger at INFO, so the logged arguments can be
    // searched.
    val appender = WriterAppender.createAppender(PatternLayout.createDefaultLayout(), null, out, "qc-test", false, true)
    appender.start()
    val logger = LoggerContext.getContext(false).getLogger(QcTool.getClass.getName)
    val level = logger.getLevel
    logger.addAppender(appender)
    logger.setLevel(Level.INFO)
    // Type none matches no job and throws a MatchError, but only after the arguments have been
    // logged. The finally block restores the logger so that later tests see their old level and
    // appenders.
    try assertThrows(classOf[MatchError], () => QcTool.main(Array("""{"type":"none","user":"qc","password":"s3cret"}""")))
    finally {
      logger.removeAppender(appender)
      logger.setLevel(level)
    }
    assertTrue(out.toString, out.toString.contains(""""user":"qc""""))
    assertFalse(out.toString, out.toString.contains("s3cret"))
  }

  @Test def badArgumentsFail(): Unit = {
    // No argument raises IllegalArgumentException, while an unknown type raises MatchError.
    assertThrows(classOf[IllegalArgumentException], () => QcTool.main(Array()))
    assertThrows(classOf[MatchError], () => QcTool.main(Array("""{"type":"table"}""")))
  }
}
