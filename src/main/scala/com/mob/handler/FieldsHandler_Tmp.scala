/*
 * Runs a field-level data quality check on one table in Spark. It reads the database, table and
 * partition spec plus a list of fields with the statistics wanted for each, builds a SQL query and
 * scans the cached result twice. The first scan fills per-field accumulators for blank and entry
 * counts, averages and first-stage top-N data. The driver then reads those totals to seed the
 * second-stage top-N and standard deviation accumulators, which the second scan fills. Both result
 * sets are printed to stdout, and the Spark session is stopped whether or not an error occurs.
 */
package com.mob.handler

import com.alibaba.fastjson.JSONObject
import com.mob.accumulator.{AvgAccumulator, StddevAccumulator, TopNAccumulatorStep1, TopNAccumulatorStep2}
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.util.DoubleAccumulator
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._

/**
  * 字段数据质量分析
  */
object FieldsHandler_Tmp {

  private[this] val logger = LoggerFactory.getLogger(getClass)

  /**
    * 执行字段数据质量分析
    */
  def execute(params: JSONObject) = {

    // 1 解析参数（表名、字段名、分析的值等）
    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)

    // 2 定义累加器（每列创建一个累加器，统计字段对应的分析的值）
    val spark = SparkUtils.createSpark("qc_fields")
    // The try covers everything after the session is created, so spark.stop in finally runs even
    // when parsing, SQL or a pass throws.
    try {
      val sc = spark.sparkContext

      // Builds field name -> (calculation item -> accumulator) on the driver, because accumulators
      // must be created and registered before the tasks that use them are launched. A duplicated
      // field name or item keeps only its last entry, because both levels end in toMap.
      val fieldAcc = params.getJSONArray(QcConstants.FIELD).map(field => {
        // 解析对应字段、待分析的值
        val m = field.asInstanceOf[JSONObject]
        val fieldName = m.getString(QcConstants.FIELD_NAME)
        val calItems = m.getJSONArray(QcConstants.CAL_ITEMS).map(x => x.toString).toArray

        // 创建待分析值得累加器
        val accTuple = calItems.map(calItem => {
          // Items this handler does not compute (percentiles, max, ...) get no accumulator; the
          // passes skip them and the output shows null.
          val acc: AnyRef = calItem match {
            // Double accumulators made through the SparkContext are registered under the given
            // name as they are created.
            case QcConstants.BLANKS_COUNT => sc.doubleAccumulator(s"qc_fields_blanks_$fieldName")
            case QcConstants.ENTRIES_COUNT => sc.doubleAccumulator(s"qc_fields_entries_$fieldName")
            case QcConstants.UNIQUE_COUNT => sc.doubleAccumulator(s"qc_fields_unique_$fieldName")
            case QcConstants.MISSING_RATE => null
            case a if a.startsWith(QcConstants.TOP) => {
              // N is the text after the first TOP. It is only used in
              // names here, and step 2 parses it with toInt.
              val n = a.substring(a.indexOf(QcConstants.TOP) + QcConstants.TOP.length)
              val step1 = new TopNAccumulatorStep1
              sc.register(step1, s"qc_fields_top${n}_step1_$fieldName")
              step1
            }
            // When both STDDEV and MEAN are requested, each item gets its own AvgAccumulator, and
            // the first pass feeds both the same values.
            case QcConstants.STDDEV | QcConstants.MEAN => {
              val avgAcc = new AvgAccumulator
              sc.register(avgAcc, s"qc_fields_sum_$fieldName")
              avgAcc
            }
            case _ => null
          }
          (calItem, acc)
        }).toMap

        (fieldName, accTuple)
      }).toMap

      // 3 加载数据（加载需要进行质量分析的字段）
      val partitionClause = if (partition == null) {
        ""
      } else {
        // For example "a=1/ /b='x'" drops the blank piece and gives " and `a` = '1' and `b` =
        // 'x'".
        val conditions = partition.split("/")
          .map(_.trim)
          .filter(p => StringUtils.isNotBlank(p))
          .map(partitionCondition)
        // A spec made only of slashes or spaces adds no condition.
        if (conditions.nonEmpty) {
          s" and ${conditions.mkString(" and ")}"
        } else {
          ""
        }
      }

      // where 1=1 lets the partition clause, which starts with " and", be appended or left empty
      // without changing the rest of the query.
      val sql =
        s"""select *
           |from ${quoteIdentifier(database)}.${quoteIdentifier(table)}
           |where 1=1
           |$partitionClause
           |
         """.stripMargin
      logger.info(sql)
      // Cached because two separate actions scan this data; without it the query would run again
      // for the second pass.
      val data = spark.sql(sql).cache()
      // Every column of the table is read, but only columns named in the params update any
      // accumulator.
      val fieldNames = data.schema.fieldNames

      // 4 遍历数据进行质量分析
      data.rdd.foreach(row => {
        val fieldAndValue = row.getValuesMap[AnyRef](fieldNames)
        fieldAndValue.foreach(x => {
          val field = x._1
          val value = x._2

          // Each value is converted once to the string that every check below uses.
          val newValue = SparkUtils.getNewValueWithJson(value)

          // Columns that are not listed in the params map to null and are skipped.
          val map = fieldAcc.getOrElse(field, null)
          if (map != null) {
            map.foreach(y => {
              val calItem = y._1
              calItem match {
                case QcConstants.BLANKS_COUNT => {
                  if (StringUtils.isBlank(newValue)) {
                    y._2.asInstanceOf[DoubleAccumulator].add(1)
                  }
                }
                // ENTRIES_COUNT adds one for every row, including rows whose value is blank.
                case QcConstants.ENTRIES_COUNT => y._2.asInstanceOf[DoubleAccumulator].add(1)
                case QcConstants.UNIQUE_COUNT => {}
                case QcConstants.MISSING_RATE => {}
                case a if a.startsWith(QcConstants.TOP) => {
                  y._2.asInstanceOf[TopNAccumulatorStep1].add(newValue)
                }
                case QcConstants.STDDEV | QcConstants.MEAN => {
                  // Blank and non-numeric values are left out of the mean.
                  if (SparkUtils.isDouble(newValue))
                    y._2.asInstanceOf[AvgAccumulator].add(newValue.toDouble)
                }
                case _ =>
              }
            })
          }
        })
      })

      // 6 步骤二操作
      val fieldAccStep2 = params.getJSONArray(QcConstants.FIELD).map(field => {
        // 解析对应字段、待分析的值
        val m = field.asInstanceOf[JSONObject]
        val fieldName = m.getString(QcConstants.FIELD_NAME)
        val calItems = m.getJSONArray(QcConstants.CAL_ITEMS).map(x => x.toString).toArray

        // 创建待分析值得累加器
        val accTuple = calItems.map(calItem => {
          // Only TOP and STDDEV have a second stage; every other item maps to null here.
          val acc: AnyRef = calItem match {
            case a if a.startsWith(QcConstants.TOP) => {
              // Reads the step-one value on the driver, which holds the full totals only because
              // the first foreach has already finished.
              val step1AccMap = fieldAcc(fieldName)
              val value = step1AccMap(a)
                .asInstanceOf[TopNAccumulatorStep1].value
              val n = a.substring(a.indexOf(QcConstants.TOP) + QcConstants.TOP.length)
              // The N suffix is converted with toInt only here, so a non-numeric suffix throws
              // NumberFormatException on the driver before the second pass.
              val step2 = new TopNAccumulatorStep2(n.toInt, value)
              sc.register(step2, s"qc_fields_top${n}_step2_$fieldName")
              step2
            }
            case QcConstants.STDDEV => {
              val step1AccMap = fieldAcc(fieldName)
              // STDDEV had its own AvgAccumulator in step one, so its mean comes from that entry
              // and not from MEAN.
              val avgAcc = step1AccMap(QcConstants.STDDEV)
                .asInstanceOf[AvgAccumulator]
              // The step-one mean is passed to the constructor as a fixed value before any row of
              // the second pass is seen.
              val stddevAcc = new StddevAccumulator(avgAcc.value)
              sc.register(stddevAcc, s"qc_fields_sum_$fieldName")
              stddevAcc
            }
            case _ => null
          }
          (calItem, acc)
        }).toMap

        (fieldName, accTuple)
      }).toMap

      // 7 遍历数据进行质量分析
      data.foreach(row => {
        // The second pass loops over fieldAcc but takes TOP and STDDEV accumulators from
        // fieldAccStep2; both maps come from the same FIELD array, so their keys match.
        val fieldAndValue = row.getValuesMap[AnyRef](fieldNames)
        fieldAndValue.foreach(x => {
          val field = x._1
          val value = x._2

          val newValue = SparkUtils.getNewValueWithJson(value)

          val map = fieldAcc.getOrElse(field, null)
          if (map != null) {
            map.foreach(y => {
              val calItem = y._1
              calItem match {
                case QcConstants.BLANKS_COUNT =>
                case QcConstants.ENTRIES_COUNT =>
                case QcConstants.UNIQUE_COUNT => {}
                case QcConstants.MISSING_RATE => {}
                case a if a.startsWith(QcConstants.TOP) => {
                  val step2Acc = fieldAccStep2(field).getOrElse(calItem, null)
                    .asInstanceOf[TopNAccumulatorStep2]
                  step2Acc.add(newValue)
                }
                case QcConstants.STDDEV => {
                  val stddevAcc = fieldAccStep2(field).getOrElse(QcConstants.STDDEV, null)
                    .asInstanceOf[StddevAccumulator]
                  // Uses the same isDouble filter as the mean, so both stages see exactly the same
                  // set of values.
                  if (SparkUtils.isDouble(newValue)) stddevAcc.add(newValue.toDouble)
                }
                case _ =>
              }
            })
          }
        })
      })

      // 8 结果数据输出（累加器中的数据）
      println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + fieldAcc.map(f => {
        val field = f._1
        f._2.map(t => {
          val calItem = t._1
          // Prints the step-one results per field. STDDEV has no printable value at this stage and
          // falls into the "null" case, as do items that have no accumulator.
          val value = calItem match {
            case QcConstants.BLANKS_COUNT => t._2.asInstanceOf[DoubleAccumulator].value
            case QcConstants.ENTRIES_COUNT => t._2.asInstanceOf[DoubleAccumulator].value
            case QcConstants.UNIQUE_COUNT => {}
            case QcConstants.MISSING_RATE => {}
            case a if a.startsWith(QcConstants.TOP) => t._2.asInstanceOf[TopNAccumulatorStep1].value
            case QcConstants.MEAN => t._2.asInstanceOf[AvgAccumulator].value
            case _ => "null"
          }
          (calItem, value.toString)
        })
      }))

      // Prints the second-stage results: for TOP the entries kept by the step-two accumulator, for
      // STDDEV its final value.
      println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + fieldAccStep2.map(f => {
        val field = f._1
        f._2.map(t => {
          val calItem = t._1
          val value = calItem match {
            // The heap's unused placeholder slots are left out.
            case a if a.startsWith(QcConstants.TOP) => t._2.asInstanceOf[TopNAccumulatorStep2].value.getData.filter(_._2 > 0).mkString(",")
            case QcConstants.STDDEV => t._2.asInstanceOf[StddevAccumulator].value
            case _ => "null"
          }
          (calItem, value.toString)
        })
      }))

    } finally {
      spark.stop()
    }
  }

  /**
   * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
   */
  private def quoteIdentifier(name: String): String =
    "`" + name.replace("`", "``") + "`"

  /**
   * Backslashes are escaped before single quotes because the other order would double the
   * backslash added before each quote. For example it's becomes 'it\'s'.
   */
  private def quoteLiteral(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  /**
   * Turns one key=value spec into a quoted equality condition.
   */
  private def partitionCondition(spec: String): String = {
    val idx = spec.indexOf('=')
    // idx is -1 when there is no '=' and 0 when the key is empty; both cases are rejected.
    if (idx <= 0) {
      throw new IllegalArgumentException(s"invalid partition spec: $spec")
    }
    val key = spec.substring(0, idx).trim
    // Only the first '=' splits the spec, so the value may itself contain '='.
    var value = spec.substring(idx + 1).trim
    // Strips one matching pair of single or double quotes, so "x" becomes x before quoteLiteral
    // quotes it again. A lone quote character is kept, because the length must be at least 2.
    if (value.length >= 2 &&
      ((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\"")))) {
      value = value.substring(1, value.length - 1)
    }
    s"${quoteIdentifier(key)} = ${quoteLiteral(value)}"
  }

}
