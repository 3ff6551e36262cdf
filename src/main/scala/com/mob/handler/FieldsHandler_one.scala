/*
 * Computes per-field quality statistics over one table with Spark. execute reads the database,
 * table, optional partition and a per-field list of calculation items from the JSON parameters. It
 * registers an accumulator for each supported item, then scans every row of the selected data
 * once, feeding each column value into that column's accumulators. Afterwards the driver reads the
 * accumulators into a map of field to item to string and prints it.
 */
package com.mob.handler

import com.alibaba.fastjson.JSONObject
import com.mob.accumulator.{AvgAccumulator, TopNAccumulatorStep1}
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.util.LongAccumulator
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._

object FieldsHandler_one {

  private[this] val logger = LoggerFactory.getLogger(this.getClass)

  def execute(params: JSONObject)= {
    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)

    val spark = SparkUtils.createSpark("qc_fields")
    try {
      val sc = spark.sparkContext
      // fieldAcc maps field name to a map of calculation item to accumulator. It is built on the
      // driver before the scan so that executor updates are merged back into it; repeated field
      // names collapse in toMap, keeping the last.
      val fieldAcc = params.getJSONArray(QcConstants.FIELD).map(field => {
        val m = field.asInstanceOf[JSONObject]
        val fieldName = m.getString(QcConstants.FIELD_NAME)
        val calItems = m.getJSONArray(QcConstants.CAL_ITEMS).map(_.toString).toArray
        val accTuple = calItems.map(calItem => {
          val acc: AnyRef = calItem match {
            case QcConstants.BLANKS_COUNT => sc.longAccumulator(s"qc_fields_blanks_$fieldName")
            case QcConstants.ENTRIES_COUNT => sc.longAccumulator(s"qc_fields_entries_$fieldName")
            case QcConstants.UNIQUE_COUNT => sc.longAccumulator(s"qc_fields_unique_$fieldName")
            case QcConstants.MISSING_RATE => null
            case top if top.startsWith(QcConstants.TOP) =>
              // n is the text after the first occurrence of the TOP constant and is used here only
              // in the accumulator's registered name.
              val n = top.substring(top.indexOf(QcConstants.TOP) + QcConstants.TOP.length)
              val step1 = new TopNAccumulatorStep1()
              sc.register(step1, s"qc_fields_top${n}_step1_$fieldName")
              step1
            case QcConstants.STDDEV | QcConstants.MEAN =>
              val avgAcc = new AvgAccumulator()
              sc.register(avgAcc, s"qc_fields_sum_$fieldName")
              avgAcc
            // Items this handler does not compute (percentiles, max, ...) get no accumulator and show null.
            case _ => null
          }
          (calItem, acc)
        }).toMap
        (fieldName, accTuple)
      }).toMap

      // Conditions are separated by "/", so a partition such as a=1/b=2 becomes " and a=1 and
      // b=2", appended after "where 1=1"; a null or blank partition adds nothing.
      val partitionCond = if (partition == null) {
        ""
      } else {
        val str = partition.replaceAll("/", " and ")
        if (StringUtils.isNotBlank(str)) {
          s" and $str"
        } else {
          str
        }
      }
      val sql =
        s"""select *
           |from $database.$table
           |where 1=1
           |${partitionCond}
           |
         """.stripMargin
      logger.info(sql)
      val data = spark.sql(sql).cache()
      val fieldNames = data.schema.fieldNames
      // This runs on executors. Each row becomes a column-to-value map, values are normalised by
      // getNewValueWithJson, and columns without configured items are skipped because their lookup
      // returns null.
      data.rdd.foreach(row => {
        val fieldAndValue = row.getValuesMap[AnyRef](fieldNames)
        for ((field, value) <- fieldAndValue) {
          val newValue = SparkUtils.getNewValueWithJson(value)
          val map = fieldAcc.getOrElse(field, null)
          if (map != null) {
            map.foreach(t => {
              val calItem = t._1
              calItem match {
                case QcConstants.BLANKS_COUNT =>
                  // Blanks are judged on the normalised value, while entries count every row seen
                  // for the column.
                  if (StringUtils.isBlank(newValue))
                    t._2.asInstanceOf[LongAccumulator].add(1L)
                case QcConstants.ENTRIES_COUNT =>
                  t._2.asInstanceOf[LongAccumulator].add(1L)
                case QcConstants.UNIQUE_COUNT =>
                case QcConstants.MISSING_RATE =>
                case top if top.startsWith(QcConstants.TOP) =>
                  t._2.asInstanceOf[TopNAccumulatorStep1].add(newValue)
                case QcConstants.STDDEV | QcConstants.MEAN =>
                  // Values that SparkUtils.isDouble rejects are left out of the running sum and
                  // count.
                  if (SparkUtils.isDouble(newValue))
                    t._2.asInstanceOf[AvgAccumulator].add(newValue.toDouble)
                case _ =>
              }
            })
          }
        }
      })
      //解析累加器中的值
      val v1: Map[String, Map[String, String]] = fieldAcc.map { case (field, calValue) => {
        (field, calValue.map(t => {
          // This is read on the driver after the foreach action has finished, so the accumulators
          // already hold merged totals.
          val calItem = t._1
          val value = calItem match {
            case QcConstants.BLANKS_COUNT | QcConstants.ENTRIES_COUNT =>
              t._2.asInstanceOf[LongAccumulator].value
            case QcConstants.UNIQUE_COUNT =>
            case QcConstants.MISSING_RATE =>
            case top if top.startsWith(QcConstants.TOP) =>
              t._2.asInstanceOf[TopNAccumulatorStep1].value
            case QcConstants.MEAN =>
              //累加器求平均数
              t._2.asInstanceOf[AvgAccumulator].value
            case _ =>
              "null"
          }
          (calItem, value.toString)
        }))
      }}

      // The result goes to standard output rather than the logger.
      println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + v1)

    } finally {
      // Runs even when a step throws, so the Spark session is always released.
      spark.stop()
    }
  }
}
