/*
 * Runs field-level quality checks on a Hive table. The JSON parameters choose the table, an
 * optional partition filter, an optional sample fraction and, for each field, a list of
 * calculation items. execute loads the rows once into a cached RDD, counts distinct values per
 * field in separate jobs, then fills per-field accumulators in one pass. If a field asks for
 * STDDEV or a TOP item, a second pass builds StddevAccumulator instances seeded with the
 * first-pass averages, so doAcc must finish before getAccStep2 runs. Results are only printed.
 */
package com.mob.handler

import com.alibaba.fastjson.JSONObject
import com.mob.accumulator.StddevAccumulator
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.util.{DoubleAccumulator, LongAccumulator}
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object FieldsHandler_Good {

  private[this] val logger = LoggerFactory.getLogger(FieldsHandler.getClass)

  def execute(params: JSONObject): Unit = {
    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)
    val fraction = params.getDouble(QcConstants.FRACTION)

    // The session is stopped in the finally block, so a failure in any pass below still releases
    // it.
    val spark = SparkUtils.createSpark("qc_fields")
    try {
      val sc = spark.sparkContext

      //需要进行评估的字段+评估项,返回类型为Seq[(String,Array[String])]
      val fieldCalItems = getFieldCalItems(params)

      // The RDD comes back cached because it is scanned once per distinct count and again by each
      // accumulator pass.
      val (data, fieldNames) = getHiveData(spark, database, table, partition, fraction)

      //独立计算去重数
      fieldCalItems.foreach(ft => {
        val fieldName = ft._1
        val calItems = ft._2
        calItems.foreach(calItem => {
          if (calItem.equals(QcConstants.UNIQUE_COUNT)) {
            // Each UNIQUE_COUNT item starts its own Spark job, and distinctness is judged on the
            // strings from getNewValueWithJson; every partition is first buffered whole in an
            // ArrayBuffer.
            val distinctCount = data.mapPartitions(it => {
              val arr = ArrayBuffer[String]()
              while (it.hasNext) {
                val row = it.next()
                val value = SparkUtils.getNewValueWithJson(row.getAs(fieldName))
                arr += value
              }
              arr.toIterator
            }).distinct().count()
            println(fieldName + ":" + distinctCount)
          }
        })
      })

      //累加器集合
      val fieldAcc: Map[String, Map[String, AnyRef]] = getAcc(sc, fieldCalItems)
      // foreachPartition is an action, so the accumulator values read on the driver below are
      // complete once this returns.
      doAcc(data, fieldAcc, fieldNames)
      //一次聚合计算值
      println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + fieldAcc.map(f => {
        val field = f._1
        val calValue = f._2.filter(_._2 != null).map(t => {
          val calItem = t._1
          val value = if (calItem.equals(QcConstants.BLANKS_COUNT)) {
            t._2.asInstanceOf[LongAccumulator].value
          } else if (calItem.equals(QcConstants.ENTRIES_COUNT)) {
            t._2.asInstanceOf[LongAccumulator].value
          } else if (calItem.equals(QcConstants.SUM)) {
            // The SUM entry prints the average, which is the sum divided by the number of values
            // added, not the raw sum.
            t._2.asInstanceOf[DoubleAccumulator].avg
          } else {
            "null"
          }
          (calItem, value.toString)
        })
        (field, calValue)
      }))

      // A TOP item alone also starts this pass, but getAccStep2 builds accumulators only for
      // STDDEV items.
      if (fieldCalItems.exists(_._2.exists(_.startsWith(QcConstants.TOP))) ||
        fieldCalItems.exists(_._2.exists(_.contains(QcConstants.STDDEV)))) {
        //需要二次运算
        val fieldAccStep2 = getAccStep2(sc, fieldCalItems, fieldAcc)
        doAccStep2(data, fieldAccStep2, fieldNames)
        println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + fieldAccStep2.map(f => {
          val field = f._1
          val calValue = f._2.filter(_._2 != null).map(t => {
            val calItem = t._1
            val value = if (calItem.equals(QcConstants.STDDEV)) {
              t._2.value
            } else {
              "null"
            }
            (calItem, value.toString)
          })
          (field, calValue)
        }))
      }

    } finally {
      spark.stop()
    }
  }

  /**
   * For each row, converts every column value and updates that field's accumulators. ENTRIES_COUNT
   * counts every value, blank or not, and BLANKS_COUNT counts what StringUtils.isBlank accepts.
   * SUM takes only values that SparkUtils.isDouble accepts, so the values "2", "x" and "4" give a
   * sum of 6 over 2 values, an average of 3. Columns with no entry in fieldAcc are skipped.
   */
  def doAcc(data: RDD[Row],
            fieldAcc: Map[String, Map[String, AnyRef]],
            fieldNames: Array[String]): Unit = {
    data.foreachPartition(it => {
      while (it.hasNext) {
        val row = it.next()
        //key就是字段名
        val fieldAndValue = row.getValuesMap[AnyRef](fieldNames)
        for ((field, value) <- fieldAndValue) {
          //实现json格式字符的拼接
          val newValue = SparkUtils.getNewValueWithJson(value)
          val map = fieldAcc.getOrElse(field, null)
          var avgFlag = false
          if (map != null) {
            map.foreach(m => {
              val calItem = m._1
              val acc = m._2
              if (calItem.equals(QcConstants.BLANKS_COUNT)) {
                if (StringUtils.isBlank(newValue)) {
                  acc.asInstanceOf[LongAccumulator].add(1L)
                }
              } else if (calItem.equals(QcConstants.ENTRIES_COUNT)) {
                acc.asInstanceOf[LongAccumulator].add(1L)
              } else if (calItem.equals(QcConstants.SUM)) {
                // avgFlag stops a value from being added twice for the same field within one row.
                if (!avgFlag && acc != null) {
                  if (SparkUtils.isDouble(newValue)) {
                    acc.asInstanceOf[DoubleAccumulator].add(newValue.toDouble)
                    avgFlag = true
                  }
                }
              }
            })
          }
        }
      }
    })
  }

  /**
   * Runs a second scan over the same cached rows. Only the numeric values of fields that have a
   * STDDEV item reach their StddevAccumulator.
   */
  def doAccStep2(data: RDD[Row],
                 fieldAccStep2: Map[String, Map[String, StddevAccumulator]],
                 fieldNames: Array[String]): Unit = {
    data.foreachPartition(it => {
      while (it.hasNext) {
        val row = it.next()
        val fieldAndValue = row.getValuesMap[AnyRef](fieldNames)
        for ((field, value) <- fieldAndValue) {
          //实现json格式字符的拼接
          val newValue = SparkUtils.getNewValueWithJson(value)
          val map = fieldAccStep2.getOrElse(field, null)
          if (map != null) {
            map.foreach(m => {
              val calItem = m._1
              val acc = m._2
              if (calItem.equals(QcConstants.STDDEV)) {
                if (SparkUtils.isDouble(newValue)) {
                  acc.add(newValue.toDouble)
                }
              }
            })
          }
        }
      }
    })
  }

  /**
   * Creates the accumulators on the driver. STDDEV and MEAN share one SUM double accumulator,
   * created for whichever of them appears first, so the items STDDEV, MEAN and BLANKS_COUNT give
   * SUM plus BLANKS_COUNT. Other items become null and are filtered out. If a field name repeats,
   * toMap keeps the last entry.
   */
  def getAcc(sc: org.apache.spark.SparkContext,
             fieldCalItems: mutable.Seq[(String, Array[String])]): Map[String, Map[String, AnyRef]] = {
    fieldCalItems.map(t => {
      val fieldName = t._1
      val calItems = t._2
      var avgFlag = false
      val accTuple = calItems.map(s => {
        if (s.equals(QcConstants.BLANKS_COUNT)) {
          (s, sc.longAccumulator("qc_fields_blanks_" + fieldName))
        } else if (s.equals(QcConstants.ENTRIES_COUNT)) {
          (s, sc.longAccumulator("qc_fields_entries_" + fieldName))
        } else if (s.equals(QcConstants.STDDEV) || s.equals(QcConstants.MEAN)) {
          if (!avgFlag) {
            avgFlag = true
            (QcConstants.SUM, sc.doubleAccumulator("qc_fields_sum_" + fieldName))
          } else {
            null
          }
        } else {
          null
        }
      }).filter(_ != null).toMap
      (fieldName, accTuple)
    }).toMap
  }

  /**
   * For each STDDEV item, seeds a StddevAccumulator with the field's first-pass SUM average and
   * registers it so that executor updates reach the driver. A field without a SUM accumulator gets
   * no entry.
   */
  def getAccStep2(sc: org.apache.spark.SparkContext,
                  fieldCalItems: mutable.Seq[(String, Array[String])],
                  fieldAcc: Map[String, Map[String, AnyRef]]): Map[String, Map[String, StddevAccumulator]] = {
    fieldCalItems.map(t => {
      val fieldName = t._1
      val calItems = t._2
      val accTuple = calItems.map(s => {
        if (s.equals(QcConstants.STDDEV)) {
          val avgAcc = fieldAcc(fieldName).getOrElse(QcConstants.SUM, null)
          if (avgAcc != null) {
            val stddevAcc = new StddevAccumulator(avgAcc.asInstanceOf[DoubleAccumulator].avg)
            sc.register(stddevAcc, "qc_fields_sum_" + fieldName)
            (s, stddevAcc)
          } else {
            null
          }
        } else {
          null
        }
      }).filter(_ != null).toMap
      (fieldName, accTuple)
    }).toMap
  }

  def getHiveData(spark: SparkSession, database: String,
                  table: String, partition: String,
                  fraction: java.lang.Double): (RDD[Row], Array[String]) = {

    // Conditions are separated by "/", so "a=1/b=2" becomes " and a=1 and b=2" after "where 1=1";
    // a null or blank partition leaves the query unfiltered.
    var partitionClause = if (partition == null) "" else partition.replaceAll("/", " and ")
    if (StringUtils.isNotBlank(partitionClause)) {
      partitionClause = s" and $partitionClause"
    }
    val sql =
      s"""select *
         |from $database.$table
         |where 1=1
         |$partitionClause""".stripMargin
    logger.info(sql)
    // Sampling without replacement keeps each row with probability fraction, so the row count is
    // approximate; a null fraction reads every row.
    val data = if (fraction != null) spark.sql(sql).sample(false, fraction) else spark.sql(sql)
    val fieldNames = data.schema.fieldNames
    val dataRdd = data.rdd.cache()
    (dataRdd, fieldNames)
  }

  /**
   * Reads the FIELD array of objects, each holding FIELD_NAME and a CAL_ITEMS array whose elements
   * become strings; JavaConversions lets the Java list be mapped directly.
   */
  def getFieldCalItems(params: JSONObject): mutable.Seq[(String, Array[String])] = {
    import scala.collection.JavaConversions._
    params.getJSONArray(QcConstants.FIELD).map(field => {
      val m = field.asInstanceOf[JSONObject]
      val fieldName = m.getString(QcConstants.FIELD_NAME)
      val calItems = m.getJSONArray(QcConstants.CAL_ITEMS).map(_.toString).toArray
      (fieldName, calItems)
    })
  }
}
