/*
 * Runs field-level quality checks on one Hive-style table through Spark: it counts blanks and
 * entries, finds the most frequent values and computes the mean and standard deviation for the
 * fields and items listed in the request JSON. Per field and item it registers one accumulator on
 * the driver. It reads the selected partition once, caches it, and scans it twice: the first pass
 * fills the counts, top-value candidates and averages, and the second computes deviations against
 * the finished averages. The top values are reduced through per-partition min-heaps, and all
 * results are printed to stdout.
 */
package com.mob.handler

import com.alibaba.fastjson.{JSONArray, JSONObject}
import com.mob.accumulator.{AvgAccumulator, StddevAccumulator, TopNAccumulatorStep1}
import com.mob.bean.MinHeap
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.util.LongAccumulator
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
  * 字段级别操作
  *
  */
object FieldsHandler_tmp2 {

  private[this] val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
   */
  private def quoteIdentifier(name: String): String =
    "`" + name.replace("`", "``") + "`"

  /**
   * Backslashes are escaped before quotes, so the backslash added in front of a quote is not
   * doubled again; it's becomes 'it\'s'.
   */
  private def quoteLiteral(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  /**
   * The Spark session is created here and stopped in the finally block, even when a step fails.
   */
  def execute(params: JSONObject): Unit = {

    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)

    val spark = SparkUtils.createSpark("qc_fields")
    try {
      val sc = spark.sparkContext
      // Builds a map from field name to a map of item to accumulator (or null). Repeated field
      // names or items keep only the last entry.
      val fieldAcc = params.getJSONArray(QcConstants.FIELD).asScala.map(field => {
        val m = field.asInstanceOf[JSONObject]
        val fieldName = m.getString(QcConstants.FIELD_NAME)
        val calItems = m.getJSONArray(QcConstants.CAL_ITEMS).asScala.map(_.toString)
        val accTuple = calItems.map(calItem => {
          // Items this handler does not compute (percentiles, max, ...) get no accumulator; the
          // passes skip them and the output shows null.
          val acc: AnyRef = calItem match {
            case QcConstants.BLANKS_COUNT =>
              sc.longAccumulator("qc_fields_blanks_" + fieldName)
            case QcConstants.ENTRIES_COUNT =>
              sc.longAccumulator(s"qc_fields_entries_" + fieldName)
            case QcConstants.UNIQUE_COUNT =>
              sc.longAccumulator("qc_fields_unique_" + fieldName)
            case QcConstants.MISSING_RATE =>
              null
            case topN if topN.startsWith(QcConstants.TOP) =>
              val n = topN.substring(topN.indexOf(QcConstants.TOP) + QcConstants.TOP.length)
              val step1 = new TopNAccumulatorStep1
              // Accumulators are registered on the driver before any task runs, so executor
              // updates are merged back.
              sc.register(step1, s"qc_fields_top${n}_step1_" + fieldName)
              step1
            // 标准差需两步求出,先求平均值
            case QcConstants.STDDEV | QcConstants.MEAN =>
              val avgAcc = new AvgAccumulator
              sc.register(avgAcc, "qc_fields_sum_" + fieldName)
              avgAcc
            case _ => null
          }
          (calItem, acc)
        }).toMap

        (fieldName, accTuple)
      }).toMap

      // A partition spec "dt=2020/ h = 01" becomes " and `dt` = '2020' and `h` = '01'". Blank
      // segments are skipped, each segment is split at its first '=' only, and a segment with no
      // '=' throws before any query runs.
      val sql =
        s"""select *
           |from ${quoteIdentifier(database)}.${quoteIdentifier(table)}
           |where 1=1
           |${
          if (partition == null) ""
          else {
            val sb = new StringBuilder
            partition.split("/")
              .map(_.trim)
              .filter(p => StringUtils.isNotBlank(p))
              .foreach(p => {
                val idx = p.indexOf('=')
                if (idx < 0) {
                  throw new IllegalArgumentException("Invalid partition spec: " + p)
                }
                sb.append(" and ")
                sb.append(quoteIdentifier(p.substring(0, idx).trim))
                sb.append(" = ")
                sb.append(quoteLiteral(p.substring(idx + 1).trim))
              })
            sb.toString()
          }
        }
           |
         """.stripMargin
      logger.info(sql)
      // Cached because the table is scanned twice: once for the first metrics and once for the
      // deviations.
      val data = spark.sql(sql).cache()
      val fieldNames = data.schema.fieldNames
      // Runs on executors, so results reach the driver only through the accumulators. Columns with
      // no entry in fieldAcc are ignored.
      data.rdd
        .foreach(row => {
          // 字段及对应的值
          val fieldAndValue = row.getValuesMap[Any](fieldNames)

          for ((field, value) <- fieldAndValue) {
            val newValue = SparkUtils.getNewValueWithJson(value)
            val map = fieldAcc.getOrElse(field, null)
            if (map != null){
              // 对单独字段指标进行计算
              map.foreach(t => {
                t._1 match {
                  case QcConstants.BLANKS_COUNT =>
                    // The test uses the converted value, not the raw column value.
                    if (StringUtils.isBlank(newValue)) {
                      t._2.asInstanceOf[LongAccumulator].add(1)
                    }
                  case QcConstants.ENTRIES_COUNT => t._2.asInstanceOf[LongAccumulator].add(1)
                  // UNIQUE_COUNT and MISSING_RATE are not updated during the scan.
                  case QcConstants.UNIQUE_COUNT =>
                  case QcConstants.MISSING_RATE =>
                  case topN if topN.startsWith(QcConstants.TOP) =>
                    t._2.asInstanceOf[TopNAccumulatorStep1].add(newValue)
                  // 标准差需两步求出,先求平均值
                  case QcConstants.STDDEV | QcConstants.MEAN =>
                    // Blank and non-numeric values are left out of the mean.
                    if (SparkUtils.isDouble(newValue))
                      t._2.asInstanceOf[AvgAccumulator].add(newValue.toDouble)
                  case _ =>
                }
              })
            }
          }

        })

      val result = fieldAcc
        .filter(f => f._2.exists(_._1.startsWith(QcConstants.TOP))) // 过滤含有TopN计算项的字段
        .map(f => {
        val fieldName = f._1
        val calAcc = f._2
        // Only the first TOP item in the field's map is reduced; any other TOP items on the same
        // field are not.
        val arr = calAcc.filter(_._1.startsWith(QcConstants.TOP)).toArray
        val t = arr(0)
        val topNName = t._1
        // Throws NumberFormatException if the suffix is not a whole number.
        val topN = topNName.substring(topNName.indexOf(QcConstants.TOP) + QcConstants.TOP.length).toInt
        // Read on the driver after the first pass has finished, so it holds the merged counts from
        // all tasks.
        val accValue = t._2.asInstanceOf[TopNAccumulatorStep1].value.toArray
        val topNData = sc.makeRDD(accValue)
          .mapPartitions(it => {
            // Each partition's heap starts with topN placeholder entries of count -1, which are
            // dropped after it. With 3 partitions and topN 5, at most 15 candidates reach the
            // global sort and 5 are kept.
            val placeholders = Array.fill[(String, Long)](topN)(("", -1L))
            val minHeap = new MinHeap(placeholders)
            while (it.hasNext) {
              val t = it.next()
              // A value replaces the root only when its count beats the smallest kept count; a tie
              // keeps the existing entry.
              if (t._2 > minHeap.getRoot._2) minHeap.newRoot(t)
            }
            // The > 0 filter drops any placeholders that are still left, and it would also drop
            // real zero counts.
            minHeap.getData.toIterator.filter(_._2 > 0)
          }).sortBy(_._2, ascending = false)
          .take(topN)
          .map(f => {val jObj = new JSONObject; jObj.put(f._1, f._2); jObj})

        // Produces an array such as [{"a":3},{"b":2}], in descending count order.
        val jsonArr = new JSONArray((topNData.toList: List[AnyRef]).asJava)
        val jsonObj = new JSONObject
        jsonObj.put(fieldName, jsonArr)
        jsonObj
      })
      val jsonArr = new JSONArray((result.toList: List[AnyRef]).asJava)

      // Runs after the first pass, because each StddevAccumulator needs the final mean of its
      // field.
      val fieldStddevAcc = params.getJSONArray(QcConstants.FIELD).asScala
        .filter(_.asInstanceOf[JSONObject]
        .getJSONArray(QcConstants.CAL_ITEMS)
        .asScala.map(_.toString).contains(QcConstants.STDDEV))
        .map(field => {
          val m = field.asInstanceOf[JSONObject]
          val fieldName = m.getString(QcConstants.FIELD_NAME)
          // step1每个字段的累加器map
          val step1AccMap = fieldAcc(fieldName)
          // step1中每个字段平均值计算的acc
          val avgAcc = step1AccMap(QcConstants.STDDEV)
            .asInstanceOf[AvgAccumulator]
          // The mean is fixed when the accumulator is built, so the second pass only adds
          // deviations from it.
          val stddevAcc = new StddevAccumulator(avgAcc.value)
          sc.register(stddevAcc, "qc_fields_sum_" + fieldName)
          (fieldName, stddevAcc)
        })
        .toMap

      // Second scan over the cached data. fieldStddevAcc(field) always finds an entry, because
      // only fields that request STDDEV reach that case.
      data.foreach(row => {
        val fieldAndValue = row.getValuesMap[Any](fieldNames)

        for ((field, value) <- fieldAndValue) {
          val newValue = SparkUtils.getNewValueWithJson(value)
          val map = fieldAcc.getOrElse(field, null)
          if (map != null){
            map.foreach(t => {
              t._1 match {
                case QcConstants.STDDEV =>
                  if (SparkUtils.isDouble(newValue))
                    fieldStddevAcc(field).add(newValue.toDouble)
                case _ =>
              }
            })
          }
        }
      })

      // UNIQUE_COUNT and MISSING_RATE yield Unit here, and STDDEV falls through to "null"; its
      // value is printed on the next line instead.
      println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + fieldAcc.map(f => (f._1, f._2.map(t =>{
        val value = t._1 match {
          case QcConstants.BLANKS_COUNT | QcConstants.ENTRIES_COUNT =>
            t._2.asInstanceOf[LongAccumulator].value
          case QcConstants.UNIQUE_COUNT =>
          case QcConstants.MISSING_RATE =>
          case topN if topN.startsWith(QcConstants.TOP) => t._2.asInstanceOf[TopNAccumulatorStep1].value
          case QcConstants.MEAN => t._2.asInstanceOf[AvgAccumulator].value
          case _ => "null"
        }
        (t._1, value.toString)
      }))))
      println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + fieldStddevAcc.map(f => (f._1, f._2.value)))
      println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + jsonArr.toJSONString)
    } finally {
      // Releases the session and its cached data whether or not the job succeeded.
      spark.stop()
    }

  }

}
