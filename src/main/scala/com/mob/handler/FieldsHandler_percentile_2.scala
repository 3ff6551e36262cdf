/*
 * Computes per-field quality statistics for a Hive table using Spark accumulators, in two passes
 * over the same cached rows. The first pass gives blank and entry counts, a numeric average and
 * top-N frequent values; the second gives standard deviation and percentiles. execute parses the
 * requested field and calculation items from the JSON params, loads and optionally samples the
 * table, and registers accumulators keyed by field and calculation item. The first pass must
 * finish before getAccStep2 runs, because the standard-deviation accumulator is built from the
 * average read on the driver. Results are printed to stdout, not returned.
 */
package com.mob.handler

import java.util

import com.alibaba.fastjson.{JSONArray, JSONObject}
import com.mob.accumulator.{PercentileAccumulator, StddevAccumulator, TopNAccumulatorStep1}
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.util.{DoubleAccumulator, LongAccumulator}
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * fields
  * 字段的质控处理类 计数（blanks、entries）、平均数、标准差、分位数、top n
  */
object FieldsHandler_percentile_2 {
  private[this] val logger = LoggerFactory.getLogger(FieldsHandler.getClass)

  def execute(params: JSONObject): Unit = {
    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)
    // fraction may be null; getHiveData then reads the whole table, as it also does for exactly 1.
    val fraction = params.getDouble(QcConstants.FRACTION)

    val spark = SparkUtils.createSpark("qc_fields")
    try {
      val sc = spark.sparkContext

      val fieldCalItems = getFieldCalItems(params)
      // The returned RDD is cached, so the second pass reuses the rows loaded for the first pass
      // instead of running the query again.
      val (data, fieldNames) = getHiveData(spark, database, table, partition, fraction)

      //step 1
      val fieldAcc = getAcc(sc, fieldCalItems)
      doAcc(data, fieldAcc, fieldNames)

      //top n
      if (fieldCalItems.exists(_._2.exists(_.startsWith(QcConstants.TOP)))) {
        val jsonArray = doCalTopN(sc, fieldAcc)
        println(jsonArray.toJSONString)
      }

      //计数 求和
      val accResult = fieldAcc.map(f => {
        val field = f._1
        val calValue = f._2.filter(_._2 != null).map(t => {
          val calItem = t._1
          val value = {
            if (calItem.equals(QcConstants.BLANKS_COUNT))
              t._2.asInstanceOf[LongAccumulator].value
            else if (calItem.equals(QcConstants.ENTRIES_COUNT))
              t._2.asInstanceOf[LongAccumulator].value
            else if (calItem.equals(QcConstants.SUM))
              // The SUM entry reports the DoubleAccumulator average, the sum divided by the number
              // of numeric values added; with no numeric values this is NaN (0.0 / 0).
              t._2.asInstanceOf[DoubleAccumulator].avg
            else "null"
          }
          (calItem, value.toString)
        })

        (field, calValue)
      })

      println(accResult)

      //step 2
      //标准差 分位数
      if (fieldCalItems.exists(_._2.exists(c => c.contains(QcConstants.STDDEV) || c.startsWith(QcConstants.PERCENTILE)))) {
        val fieldAccStep2 = getAccStep2(sc, fieldCalItems, fieldAcc)
        doAccStep2(data, fieldAccStep2, fieldNames, fieldCalItems)

        val step2Result = fieldAccStep2.map(f => {
          val field = f._1
          val calValue = f._2.filter(_._2 != null).map(t => {
            val calItem = t._1
            val value = {
              if (calItem.equals(QcConstants.STDDEV))
                t._2.asInstanceOf[StddevAccumulator].value
              else if (calItem.startsWith(QcConstants.PERCENTILE))
                t._2.asInstanceOf[PercentileAccumulator].value.mkString(",")
              else "null"
            }
            (calItem, value.toString)
          })

          (field, calValue)
        })
        println(step2Result)
      }

    } finally {
      spark.stop()
    }
  }

  /**
    * 累加计算blanks entries sum topn
    */
  def doAcc(data: RDD[Row], fieldAcc: Map[String, Map[String, Object]], fieldNames: Array[String]): Unit = {
    data.foreachPartition(it => {
      while (it.hasNext) {
        val row = it.next()
        // getValuesMap pairs each column name with its value in this row, so every cell is
        // visited; columns with no configured accumulators are skipped below.
        val fieldAndValue = row.getValuesMap[Any](fieldNames)
        fieldAndValue.foreach(fv => {
          val field = fv._1
          val newValue = SparkUtils.getNewValueWithJson(fv._2)

          val map = fieldAcc.getOrElse(field, null)
          var avgFlag = false //避免重复添加

          if (map != null) {
            map.foreach(t => {
              val calItem = t._1
              if (calItem.equals(QcConstants.BLANKS_COUNT)) { //缺失值个数
                if (StringUtils.isBlank(newValue))
                  t._2.asInstanceOf[LongAccumulator].add(1L)
              } else if (calItem.equals(QcConstants.ENTRIES_COUNT)) { //单元格数量
                // Entries counts every cell, blank or not, so blanks against entries gives the
                // share of missing cells.
                t._2.asInstanceOf[LongAccumulator].add(1L)
              } else if (calItem.equals(QcConstants.SUM)) { //总和
                if (!avgFlag && t._2 != null) {
                  // Only values that SparkUtils.isDouble accepts reach the sum, so the average is
                  // over numeric cells, not over entries.
                  if (SparkUtils.isDouble(newValue)) {
                    t._2.asInstanceOf[DoubleAccumulator].add(newValue.toDouble)
                    avgFlag = true
                  }
                }
              } else if (calItem.startsWith(QcConstants.TOP)) { //top n step1
                // Blank values are left out of the top-N candidates.
                if (StringUtils.isNotBlank(newValue))
                  t._2.asInstanceOf[TopNAccumulatorStep1].add(newValue)
              }
            })
          }
        })
      }
    })

  }

  def doAccStep2(data: RDD[Row], fieldAccStep2: Map[String, Map[String, Object]], fieldNames: Array[String], fieldCalItems: mutable.Seq[(String, Array[String])]): Unit = {
    data.foreachPartition(it => {
      //分位数
      val percentileFieldsMap = fieldCalItems
        .filter(_._2.exists(_.startsWith(QcConstants.PERCENTILE)))
        .map(f => {
          val field = f._1
          val calItem = f._2.filter(_.startsWith(QcConstants.PERCENTILE))(0)
          (field, (ArrayBuffer[Double](), calItem.substring(QcConstants.PERCENTILE.length).toInt))
        }).toMap

      while (it.hasNext) {
        val row = it.next()
        val fieldAndValue = row.getValuesMap[Any](fieldNames)
        fieldAndValue.foreach(fv => {
          val field = fv._1
          val newValue = SparkUtils.getNewValueWithJson(fv._2)

          val map = fieldAccStep2.getOrElse(field, null)

          if (map != null) {
            map.foreach(t => {
              // Each numeric value feeds the stddev accumulator, which was built with the
              // first-pass average as its mean.
              if (t._1.equals(QcConstants.STDDEV)) {
                if (SparkUtils.isDouble(newValue))
                  t._2.asInstanceOf[StddevAccumulator].add(newValue.toDouble)
              }
            })
          }
          //分位数
          val pfm = percentileFieldsMap.getOrElse(field, null)
          if (pfm != null) {
            if (SparkUtils.isDouble(newValue)) {
              // Numeric values are buffered per field for the percentile calculation; non-numeric
              // ones are dropped.
              pfm._1 += newValue.toDouble
            }
          }
        })
      }

      //求分位数
      percentileFieldsMap.foreach(f => {
        val field = f._1
        // The partition's values are sorted before being handed on; a partition with no numeric
        // values still adds an empty array, and every percentile accumulator of the field gets the
        // same array.
        val arr = f._2._1.sorted
        // PercentileAccumulator.value takes the percentiles over the values of all partitions, so
        // each partition hands on its values.
        fieldAccStep2(field).foreach(t => {
          if (t._1.startsWith(QcConstants.PERCENTILE)) {
            t._2.asInstanceOf[PercentileAccumulator].add(arr.toArray)
          }
        })
      })

    })
  }

  /**
    * 创建累加器 blanks entries sum topn
    */
  def getAcc(sc: SparkContext, fieldCalItems: mutable.Seq[(String, Array[String])]): Map[String, Map[String, Object]] = {
    // Builds field to (calculation item to accumulator); unrecognised items map to null and are
    // filtered out, and if a field name appears twice the later entry wins in toMap.
    fieldCalItems.map(t => {
      val fieldName = t._1
      val calItems = t._2
      var avgFlag = false
      val accTuple = calItems.map(x => {
        if (x.equals(QcConstants.BLANKS_COUNT))
          (x, sc.longAccumulator("qc_fields_blanks_" + fieldName))
        else if (x.equals(QcConstants.ENTRIES_COUNT))
          (x, sc.longAccumulator("qc_fields_entries_" + fieldName))
        else if (x.equals(QcConstants.STDDEV) || x.equals(QcConstants.MEAN)) {
          if (avgFlag) null
          else {
            avgFlag = true
            (QcConstants.SUM, sc.doubleAccumulator("qc_fields_sum_" + fieldName))
          }
        } else if (x.startsWith(QcConstants.TOP)) { //top n
          // Here n only goes into the accumulator name; doCalTopN parses it again from the item.
          val n = x.substring(QcConstants.TOP.length)
          val step1 = new TopNAccumulatorStep1
          sc.register(step1, "qc_fields_top" + n + "_step1_" + fieldName)
          (x, step1)
        } else null
      }).filter(_ != null).toMap

      (fieldName, accTuple)
    }).toMap
  }

  /**
    * 创建累加器 stddev percentile
    */
  def getAccStep2(sc: SparkContext, fieldCalItems: mutable.Seq[(String, Array[String])], fieldAcc: Map[String, Map[String, Object]]): Map[String, Map[String, Object]] = {

    fieldCalItems.map(t => {
      val fieldName = t._1
      val calItems = t._2
      val accTuple = calItems.map(x => {
        if (x.equals(QcConstants.STDDEV)) { //standard variance 标准差
          // The average comes from the first-pass SUM accumulator, so this must be called after
          // doAcc has run; getAcc creates SUM for any field that asks for STDDEV.
          val avgAcc = fieldAcc(fieldName).getOrElse(QcConstants.SUM, null)
          if (avgAcc == null) null
          else {
            val stddevAcc = new StddevAccumulator(avgAcc.asInstanceOf[DoubleAccumulator].avg)
            sc.register(stddevAcc, "qc_fields_stddev_" + fieldName)
            (x, stddevAcc)
          }
        } else if (x.startsWith(QcConstants.PERCENTILE)) { //分位数
          // The percentile number is the item's suffix after PERCENTILE, e.g. PERCENTILE followed
          // by 90 gives 90.
          val percentileNum = x.substring(QcConstants.PERCENTILE.length).toInt
          val acc = new PercentileAccumulator(percentileNum)
          sc.register(acc, "qc_fields_" + x + "_" + fieldName)
          (x, acc)
        } else null
      }).filter(_ != null).toMap

      (fieldName, accTuple)
    }).toMap
  }

  /**
    * 获取hive表数据
    */
  def getHiveData(spark: SparkSession, database: String, table: String, partition: String, fraction: java.lang.Double): (RDD[Row], Array[String]) = {
    //load data
    val partitionSql = if (partition != null) {
      // Partition segments separated by / become AND-ed conditions, e.g. "dt=1/hr=2" gives " and
      // dt=1 and hr=2"; a blank spec adds no condition.
      val str = partition.replaceAll("/", " and ")
      if (StringUtils.isNotBlank(str)) " and " + str
      else str
    } else ""
    val sql =
      s"""select *
         |from ${database}.${table}
         |where 1=1
         |${partitionSql}""".stripMargin
    logger.info(sql)
    val data = {
      // Sampling is without replacement, and fraction is the expected share of rows kept.
      if (fraction != null && fraction != 1)
        spark.sql(sql).sample(false, fraction)
      else
        spark.sql(sql)
    }
    val fieldNames = data.schema.fieldNames
    val dataRdd = data.rdd.cache()

    (dataRdd, fieldNames)
  }

  /**
    * 解析json获取字段-计算项
    *
    * @return “字段-计算项”数组
    */
  def getFieldCalItems(params: JSONObject): mutable.Seq[(String, Array[String])] = {
    // Each element of the FIELD array is an object holding a field name and an array of
    // calculation item strings; JavaConversions lets the Java list be mapped as a Scala buffer.
    params.getJSONArray(QcConstants.FIELD).map(field => {
      val m = field.asInstanceOf[JSONObject]
      val fieldName = m.getString(QcConstants.FIELD_NAME)
      val calItems: Array[String] = m.getJSONArray(QcConstants.CAL_ITEMS).map(_.toString).toArray
      (fieldName, calItems)
    })
  }

  def doCalTopN(sc: SparkContext, fieldAcc: Map[String, Map[String, Object]]): JSONArray = {
    //top n
    val result = fieldAcc.filter(_._2.exists(_._1.startsWith(QcConstants.TOP))).map(f => {
      val fieldName = f._1
      val calAcc = f._2
      //topN
      val t = calAcc.filter(_._1.startsWith(QcConstants.TOP)).toArray.apply(0)
      val topNName = t._1
      val topN = topNName.substring(QcConstants.TOP.length).toInt
      // The step-one accumulator's value holds (value, count) pairs, spread over an RDD so the
      // selection runs per partition in parallel.
      val accValue = t._2.asInstanceOf[TopNAccumulatorStep1].value.toArray
      val topNData = sc.makeRDD(accValue)
        .mapPartitions(it => {
          // 小顶堆
          val minHeap = new util.PriorityQueue[(String, Long)](topN, new util.Comparator[(String, Long)]() {
            override def compare(o1: (String, Long), o2: (String, Long)): Int = (o1._2 - o2._2).toInt
          })

          while (it.hasNext) {
            val t = it.next()
            minHeap.add(t)
            // Adding then polling keeps the topN largest counts: with topN 2 and counts a:5, b:3,
            // c:9, adding c makes the size 3 and polls b, leaving a and c.
            if (minHeap.size() > topN)
              minHeap.poll()
          }

          minHeap.toIterator
        })
        .sortBy(_._2, false)
        .take(topN)
        .map(f => {
          // Each entry becomes a one-key object from value to count, and the field's list is
          // wrapped as {field: [...]}.
          val jObj = new JSONObject()
          jObj.put(f._1, f._2)
          jObj
        })

      val jsonArr = new JSONArray(topNData.toList)
      val jsonObj = new JSONObject()
      jsonObj.put(fieldName, jsonArr)

      jsonObj
    })

    new JSONArray(result.toList)
  }
}
