/*
 * Runs each field handler's execute on JSON parameters and checks the text it prints to the
 * console. The Quickly handler instead prints nothing checked here and is verified through the
 * rows it saves under a fresh project. Every run first forces the lazy tables value, so the Hive
 * tables exist before a handler queries them.
 */
package com.mob.handler

import com.alibaba.fastjson.{JSON, JSONObject}
import com.mob.QcTestSupport
import com.mob.QcTestSupport._
import org.junit.Assert._
import org.junit.Test

/**
 * The earlier field handlers on qct.t2 (c1 x, y, x, z; v 1, 2, 3, 6): mean 3.0, population stddev
 * sqrt(14 / 4), c1 top1 x with 2. Fields are read under "field". On qct.t3 (s 1, n/a, 3, 4 in two
 * files) the text is left out: mean 8 / 3, median 3.
 */
class EarlierHandlersTest {

  /**
   * The deviations of 1, 2, 3 and 6 from the mean 3 are -2, -1, 0 and 3. Their squares sum to 4 +
   * 1 + 0 + 9 = 14.
   */
  private val stddev = math.sqrt(14.0 / 4).toString

  /**
   * The project defaults to p, because only the Quickly test reads rows back and it needs a unique
   * name.
   */
  private def params(table: String, fields: String, project: String = "p"): JSONObject =
    JSON.parseObject(s"""{"project":"$project","cluster":"c","business":"b","database":"qct","table":"$table","field":[$fields]}""")

  /**
   * Touching tables creates the Hive tables once per JVM; printed captures everything the handler
   * writes to Console.
   */
  private def run(execute: JSONObject => Unit, fields: String, table: String = "t2"): String = {
    tables
    printed(execute(params(table, fields)))
  }

  /**
   * The mean of 1, 3 and 4 is 8 / 3. The handlers print it after the label sum, as they do with
   * 3.0 for t2.
   */
  private val mean3 = s"sum -> ${8.0 / 3}"

  /**
   * Only substrings are checked, and a failure message shows the whole output.
   */
  private def assertPrints(out: String, parts: String*): Unit =
    parts.foreach(p => assertTrue(s"missing $p in\n$out", out.contains(p)))

  /**
   * c1:3 is the unique count of x, y and z.
   */
  @Test def good(): Unit = {
    assertPrints(
      run(FieldsHandler_Good.execute, """{"fieldName":"v","calItems":["entries_count","mean","stddev"]},{"fieldName":"c1","calItems":["unique_count"]}"""),
      "c1:3", "entries_count -> 4", "sum -> 3.0", s"stddev -> $stddev")
    assertPrints(run(FieldsHandler_Good.execute, """{"fieldName":"s","calItems":["mean","stddev"]}""", "t3"), mean3, "stddev -> ")
  }

  @Test def quicklySavesARowPerField(): Unit = {
    tables
    val project = QcTestSupport.project("quickly")
    FieldsHandler_Quickly.execute(params("t2", """{"fieldName":"v","calItems":["blanks_count","entries_count","missing_rate","mean","stddev","percentile2"]},
      |{"fieldName":"c1","calItems":["unique_count","missing_rate","top1"]}""".stripMargin, project))
    // Rows are keyed by field_name. The unique_count of v is null because it was not asked for,
    // and percentile2 2.5 is the midpoint of 2 and 3.
    val rows = QcTestSupport.rows("rp_qc_field", project).map(r => r("field_name") -> r).toMap
    assertEquals(List("double", "0", "4", null, "0.0", s"""[{"mean":"3.0"},{"stddev":"$stddev"},{"percentile2":"2.5"}]"""),
      List("field_type", "blanks_count", "entries_count", "unique_count", "missing_rate", "indicator").map(rows("v")))
    // c1 asks for the missing rate without the two counts it is made of
    assertEquals(List("3", "0.0", """[{"top1":"[{\"x\":2}]"}]"""), List("unique_count", "missing_rate", "indicator").map(rows("c1")))
  }

  /**
   * This handler prints entries_count as a double, 4.0.
   */
  @Test def tmpRunsBothPassesWithoutFieldC1Top10(): Unit = {
    assertPrints(
      run(FieldsHandler_Tmp.execute, """{"fieldName":"v","calItems":["entries_count","mean","stddev"]},{"fieldName":"c1","calItems":["top1"]}"""),
      "entries_count -> 4.0", "mean -> 3.0", s"stddev -> $stddev", "top1 -> (x,2)")
    // score has a null; name has 4 values (one blank) for 5 slots; max is not computed here
    val p = params("people", """{"fieldName":"score","calItems":["mean","stddev","max"]},{"fieldName":"name","calItems":["top5"]}""")
    p.put("partition", "dt=d1")
    val out = printed(FieldsHandler_Tmp.execute(p))
    // On d1 the scores 3, 5, 7 and 9 have mean 6. Their squared deviations are 9, 1, 1 and 9,
    // giving sqrt(20 / 4) = sqrt(5).
    assertPrints(out, "mean -> 6.0", s"stddev -> ${math.sqrt(5)}", "max -> null", "(ann,2)")
    // Empty top-5 places must not be printed with a count of -1.
    assertFalse(out, out.contains(",-1)"))
  }

  @Test def one(): Unit = assertPrints(
    run(FieldsHandler_one.execute, """{"fieldName":"v","calItems":["entries_count","mean","max"]},{"fieldName":"c1","calItems":["blanks_count","top1"]}"""),
    "entries_count -> 4", "mean -> 3.0", "max -> null", "blanks_count -> 0", "x -> 2")

  /**
   * For t3 the median of 1, 3 and 4 is 3.0, and the text n/a is ignored.
   */
  @Test def percentile2(): Unit = {
    assertPrints(
      run(FieldsHandler_percentile_2.execute, """{"fieldName":"v","calItems":["mean","stddev","percentile2"]},{"fieldName":"c1","calItems":["top1"]}"""),
      """[{"c1":[{"x":2}]}]""", "sum -> 3.0", s"stddev -> $stddev", "percentile2 -> 2.5")
    // percentiles without any stddev
    assertPrints(run(FieldsHandler_percentile_2.execute, """{"fieldName":"s","calItems":["mean","percentile2"]}""", "t3"), mean3, "percentile2 -> 3.0")
  }

  /**
   * The partition dt=d1 keeps the score of 100.0 from d2 out of the mean.
   */
  @Test def tmp2(): Unit = {
    tables
    val p = params("people", """{"fieldName":"score","calItems":["mean","stddev"]},{"fieldName":"name","calItems":["top1"]}""")
    p.put("partition", "dt=d1")
    assertPrints(printed(FieldsHandler_tmp2.execute(p)),
      "mean -> 6.0", s"Map(score -> ${math.sqrt(5)})", """[{"name":[{"ann":2}]}]""")
    // c1 has 3 values for 5 slots; max is not computed here
    val out = run(FieldsHandler_tmp2.execute, """{"fieldName":"v","calItems":["max"]},{"fieldName":"c1","calItems":["top5"]}""")
    assertPrints(out, """[{"c1":[{"x":2},""", "max -> null")
    // c1 has only x, y and z, so two of the five places stay empty and must not show -1.
    assertFalse(out, out.contains(":-1"))
  }

  @Test def topn(): Unit = assertPrints(
    run(FieldsHandler_topn.execute, """{"fieldName":"v","calItems":["mean","stddev"]},{"fieldName":"c1","calItems":["unique_count","top1"]}"""),
    "c1:3", """[{"c1":[{"x":2}]}]""", "sum -> 3.0", s"stddev -> $stddev")
}
