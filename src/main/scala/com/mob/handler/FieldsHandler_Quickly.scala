/*
 * Computes per-column quality statistics for a Hive table read through Spark and writes one MySQL
 * row per requested field. `execute` reads the rows once and caches them. It counts distinct
 * values with separate Spark jobs, then makes a first accumulator pass for blank and entry counts,
 * numeric mean and top-N candidates. A second pass runs only when a standard deviation or
 * percentile is requested, because the standard deviation accumulator is seeded with the mean from
 * the first pass. Every stage writes into one shared `result` map (field → item → string), which
 * `saveToMysql` turns into SQL rows.
 */
package com.mob.handler

import java.sql.DriverManager
import com.alibaba.fastjson.{JSONArray, JSONObject}
import com.mob.accumulator.{PercentileAccumulator, StddevAccumulator, TopNAccumulatorStep1}
import com.mob.conf.ConfigurationManager
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.util.{DoubleAccumulator, LongAccumulator}
import org.slf4j.LoggerFactory
import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._
import scala.collection.mutable

object FieldsHandler_Quickly {

  private[this] val logger = LoggerFactory.getLogger(FieldsHandler_Quickly.getClass)

  /**
   * Only these items get their own column in the result table; every other requested item is
   * packed into the JSON `indicator` column by `saveToMysql`.
   */
  private[this] val BASE_COUNT =
    Array(QcConstants.BLANKS_COUNT, QcConstants.ENTRIES_COUNT, QcConstants.UNIQUE_COUNT, QcConstants.MISSING_RATE)

  /**
   * The call order matters: step-1 accumulators must be filled by `doAcc` before they are read.
   * Step-2 accumulators must be built after that, since the standard deviation accumulator takes
   * the already computed mean. The Spark session is stopped even if a stage throws.
   */
  def execute(params: JSONObject): Unit = {
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)
    // `getDouble` returns a boxed `Double`, so a missing fraction stays null; `getHiveData` and
    // `saveToMysql` both treat null as "no sampling".
    val fraction = params.getDouble(QcConstants.FRACTION)

    val spark = SparkUtils.createSpark("qc_fields")
    try {
      val sc = spark.sparkContext
      val appId = sc.applicationId
      val fieldCalItems = getFieldCalItems(params)
      // The returned RDD is cached, so the distinct jobs and both accumulator passes reuse the
      // same (possibly sampled) rows instead of re-reading and re-sampling the table.
      val (data, schema) = getHiveData(spark, database, table, partition, fraction)
      val fieldType = schema.map(t => (t.name, t.dataType.typeName)).toMap
      val fieldNames = schema.fieldNames

      val result = mutable.Map[String, mutable.Map[String, String]]()

      // 唯一值个数用distinct单独算
      doDistinct(data, fieldCalItems, result)

      // `doAcc` runs `foreachPartition`, a Spark action, so the accumulators hold their values as
      // soon as it returns.
      val fieldAccStep1 = getAcc(sc, fieldCalItems)
      doAcc(data, fieldAccStep1, fieldNames)

      // Top-N results come from the step-1 accumulators, so they can only be computed after
      // `doAcc`.
      if (fieldCalItems.exists(_._2.exists(_.startsWith(QcConstants.TOP)))) {
        val jsonArray = doCalTopN(sc, fieldAccStep1, result)
        println(jsonArray.toJSONString)
      }
      println(calStep1Data(fieldAccStep1, result, fieldCalItems))

      // `contains` is used for the standard deviation but `startsWith` for percentiles, because a
      // percentile item carries its percentile number after the prefix.
      if (fieldCalItems.exists(_._2.exists(c => c.contains(QcConstants.STDDEV) || c.startsWith(QcConstants.PERCENTILE)))) {
        val fieldAccStep2 = getAccStep2(sc, fieldCalItems, fieldAccStep1)
        doAccStep2(data, fieldAccStep2, fieldNames, fieldCalItems)
        println(calStep2Data(fieldAccStep2, result))
      }

      saveToMysql(appId, result, fieldCalItems, params, fieldType)
    } finally {
      spark.stop()
    }
  }

  /**
   * Turns step-1 accumulator values into printable strings and copies blank count, entry count and
   * mean into `result`. Any other item, such as a top-N one, prints as the string "null" and is
   * not recorded here.
   */
  def calStep1Data(fieldAccStep1: Map[String, Map[String, AnyRef]],
                   result: mutable.Map[String, mutable.Map[String, String]],
                   fieldCalItems: mutable.Seq[(String, Array[String])]) = {
    fieldAccStep1.map {
      case (field, calAcc) =>
        // 过滤掉累加器value为null的
        val calValue = calAcc.filter(_._2 != null).map {
          case (calItem, acc) =>
            val value = {
              if (calItem == QcConstants.BLANKS_COUNT) {
                val value = acc.asInstanceOf[LongAccumulator].value
                var resultValue = result.getOrElse(field, mutable.Map[String, String]())
                resultValue += (QcConstants.BLANKS_COUNT -> value.toString)
                result += (field -> resultValue)
                value
              } else if (calItem == QcConstants.ENTRIES_COUNT) {
                val value = acc.asInstanceOf[LongAccumulator].value
                var resultValue = result.getOrElse(field, mutable.Map[String, String]())
                resultValue += (QcConstants.ENTRIES_COUNT -> value.toString)
                result += (field -> resultValue)
                value
              } else if (calItem == QcConstants.SUM) {
                // The `SUM` accumulator's `avg` is sum divided by the number of added values, and
                // only numeric values are added: for values 2, 4 and 9 it gives 5.0. It is stored
                // as the mean only when the field asked for the mean; a field that asked only for
                // the standard deviation gets no mean column value.
                val value = acc.asInstanceOf[DoubleAccumulator].avg
                if (fieldCalItems.filter(_._1 == field).head._2.contains(QcConstants.MEAN)) {
                  var resultValue = result.getOrElse(field, mutable.Map[String, String]())
                  resultValue += (QcConstants.MEAN -> value.toString)
                  result += (field -> resultValue)
                }
                value
              } else {
                "null"
              }
            }
            calItem -> value.toString
        }
        (field, calValue)
    }
  }

  /**
   * Reads the step-2 accumulators after `doAccStep2` has run, storing the standard deviation and
   * the comma-joined percentile values under their item names in `result`.
   */
  def calStep2Data(fieldAccStep2: Map[String, Map[String, AnyRef]], result: mutable.Map[String, mutable.Map[String, String]]) = {
    fieldAccStep2.map {
      case (field, calAcc) =>
        // 过滤掉累加器value为null的
        val calValue = calAcc.filter(_._2 != null).map {
          case (calItem, acc) =>
            val value = {
              if (calItem == QcConstants.STDDEV) {
                val value = acc.asInstanceOf[StddevAccumulator].value
                var resultValue = result.getOrElse(field, mutable.Map[String, String]())
                resultValue += (QcConstants.STDDEV -> value.toString)
                result += (field -> resultValue)
                value
              } else if (calItem.startsWith(QcConstants.PERCENTILE)) {
                val value = acc.asInstanceOf[PercentileAccumulator].value.mkString(",")
                var resultValue = result.getOrElse(field, mutable.Map[String, String]())
                resultValue += (calItem -> value)
                result += (field -> resultValue)
                value
              } else {
                "null"
              }
            }
            calItem -> value.toString
        }
        (field, calValue)
    }
  }

  /**
   * Writes one insert per field in request order, opening and closing a separate JDBC connection
   * for each. `result` must already hold every requested item for the field, or the lookups below
   * throw.
   */
  def saveToMysql(appId: String, result: mutable.Map[String, mutable.Map[String, String]],
                  fieldCalItems: mutable.Seq[(String, Array[String])], params: JSONObject,
                  fieldType: Map[String, String]): Unit = {
    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)
    val fraction = params.getDouble(QcConstants.FRACTION)
    // Connection settings given in the params override the configured MySQL defaults; a blank
    // param value counts as absent.
    val url = if (StringUtils.isNotBlank(params.getString(QcConstants.URL) )) {
      params.getString(QcConstants.URL)
    } else {
      ConfigurationManager.getString(QcConstants.CONF_MYSQL_URL)
    }
    val user = if (StringUtils.isNotBlank(params.getString(QcConstants.USER) )) {
      params.getString(QcConstants.USER)
    } else {
      ConfigurationManager.getString(QcConstants.CONF_MYSQL_USER)
    }
    val password = if (StringUtils.isNotBlank(params.getString(QcConstants.PASSWORD) )) {
      params.getString(QcConstants.PASSWORD)
    } else {
      ConfigurationManager.getString(QcConstants.CONF_MYSQL_PASSWORD)
    }

    for ((fieldName, calItems) <- fieldCalItems) {
      // With fraction 0.5 the description reads "抽样：50.0%".
      val desc = if (fraction == null) {
        "抽样：100%"
      } else {
        s"抽样：${fraction*100}%"
      }

      // The base-count columns are taken in the same order as `calItems`, so they line up with the
      // values built below. The `indicator` column is always last.
      val calItemsStr = calItems.filter(BASE_COUNT.contains(_)).toBuffer += QcConstants.INDICATOR
      val resultValues = result(fieldName)
      val indicator = new JSONArray()
      // Base counts yield their own value; other items are added to `indicator` as single-key
      // objects such as `{"mean":"3.5"}` and yield null. The nulls are removed by the blank
      // filter, and the indicator JSON (or null) is appended as the final value.
      val calItemsValue = (for (calItem <- calItems) yield {
        if (calItem == QcConstants.MISSING_RATE) {
          val blanksCount = resultValues.getOrElse(QcConstants.BLANKS_COUNT, "0").toDouble
          // Missing rate is blanks divided by entries: 5 blanks out of 200 entries gives 0.025.
          // With no entries the Double division yields NaN or Infinity rather than throwing.
          val entriesCount = resultValues.getOrElse(QcConstants.ENTRIES_COUNT, "0").toDouble
          (blanksCount / entriesCount).toString
        } else if (BASE_COUNT.contains(calItem)) {
          resultValues(calItem)
        } else {
          val jsonObj = new JSONObject()
          jsonObj.put(calItem, resultValues(calItem))
          indicator.add(jsonObj)
          null
        }
      }).filter(StringUtils.isNotBlank(_)).toBuffer += (if (indicator.size() > 0) indicator.toJSONString else null)

      // A blank partition string is stored as SQL NULL.
      val partitionValue = if (StringUtils.isNotBlank(partition)) partition else null

      // 按列顺序绑定的参数值
      val values = Seq(appId, project, cluster, business, database, table, partitionValue, fieldName,
        fieldType(fieldName), desc) ++ calItemsValue

      // The placeholder count is taken from `values`, so it always matches the number of bound
      // parameters.
      val sql =
        s"""insert into mob_qc_sys.rp_qc_field(\r
           |application_id,project_name,cluster,business_name,`database`,`table`,`partition`,field_name,field_type,`desc`,${calItemsStr.mkString(",")}
           |)\r
           |values(\r
           |${values.map(_ => "?").mkString(", ")}
           |)""".stripMargin

      logger.info(s"mysql_sql:$sql")

      //加载驱动
      Class.forName(QcConstants.JDBC_DRIVER)
      //创建数据库连接
      val conn = DriverManager.getConnection(url, user, password)
      // The statement is closed only on success; the connection is closed in every case.
      try {
        val stat = conn.prepareStatement(sql)
        for (i <- values.indices) {
          // Every value, including counts and the field type, is bound as a string, and JDBC
          // parameters are 1-based.
          stat.setString(i + 1, values(i))
        }
        stat.execute()
        stat.close()
      } finally {
        conn.close()
      }
    }
  }

  /**
   * Each field that asks for a unique count gets its own Spark job over the cached rows. Values
   * are first normalised by `getNewValueWithJson`, so distinctness is judged on the normalised
   * strings.
   */
  def doDistinct(data: RDD[Row],
                 fieldCalItems: mutable.Seq[(String, Array[String])],
                 result: mutable.Map[String, mutable.Map[String, String]]): Unit = {
    // distinct需单独计算
    for ((fieldName, calItems) <- fieldCalItems) {
      for (calItem <- calItems) {
        if (calItem == QcConstants.UNIQUE_COUNT) {
          // 唯一值个数(distinct)
          val distinctCount = data.mapPartitions(it => {
            val arr = new ArrayBuffer[String]()
            while (it.hasNext) {
              val row = it.next()
              // The same normalisation is used in `doAcc`, so unique counts and blank counts see
              // identical values.
              val value = SparkUtils.getNewValueWithJson(row.getAs(fieldName))
              arr += value
            }
            arr.toIterator
          }).distinct().count()
          println(s"$fieldName:$distinctCount")

          // `result` is mutated in place on the driver; fields without this item get no entry
          // here.
          var resultValue = result.getOrElse(fieldName, mutable.Map[String, String]())
          resultValue += (QcConstants.UNIQUE_COUNT -> distinctCount.toString)
          result += (fieldName -> resultValue)
        }
      }
    }
  }

  /**
   * Runs on the executors, adding to each field's step-1 accumulators once per row. Fields with no
   * accumulators are skipped.
   */
  def doAcc(data: RDD[Row],
             fieldAcc: Map[String, Map[String, AnyRef]],
             fieldNames: Array[String]): Unit = {
    data.foreachPartition(it => {
      while (it.hasNext) {
        val row = it.next()
        // Values are taken for all schema columns, even those not requested; the `null` map lookup
        // filters them out.
        val fieldAndValue = row.getValuesMap[AnyRef](fieldNames)
        fieldAndValue.foreach { case (field, value) =>
          val newValue = SparkUtils.getNewValueWithJson(value) //根据字段取值并进行格式化
          val map = fieldAcc.getOrElse(field, null)

          // The flag limits the mean accumulator to one add per field value. Non-numeric or blank
          // values are never added, so the mean covers numeric values only.
          var avgFlag = false
          if (map != null) {
            map.foreach { case (calItem, acc) =>
              if (calItem == QcConstants.BLANKS_COUNT) {
                // 空值个数
                if (StringUtils.isBlank(newValue)) {
                  acc.asInstanceOf[LongAccumulator].add(1L)
                }
              } else if (calItem == QcConstants.ENTRIES_COUNT) {
                // 总条数
                acc.asInstanceOf[LongAccumulator].add(1L)
              } else if (calItem == QcConstants.SUM) {
                // 平均值 总和 标准差
                if (!avgFlag) {
                  if (acc != null && SparkUtils.isDouble(newValue)) {
                    acc.asInstanceOf[DoubleAccumulator].add(newValue.toDouble)
                    avgFlag = true
                  }
                }
              } else if (calItem.startsWith(QcConstants.TOP)) {
                // top
                if (StringUtils.isNotBlank(newValue)) {
                  acc.asInstanceOf[TopNAccumulatorStep1].add(newValue)
                }
              }
            }
          }
        }
      }
    })
  }

  /**
   * Second pass over the cached rows: numeric values feed the standard deviation accumulator
   * directly, while percentile values are gathered per partition and handed over once, sorted, at
   * the end of that partition.
   */
  def doAccStep2(data: RDD[Row],
                 fieldAccStep2: Map[String, Map[String, AnyRef]],
                 fieldNames: Array[String],
                 fieldCalItems: mutable.Seq[(String, Array[String])]): Unit = {
    // Built inside the partition closure, so each partition starts with its own empty value
    // buffers.
    data.foreachPartition(it => {

      // 需要计算分位数的字段map
      val percentileFieldsMap = fieldCalItems.filter(_._2.exists(_.startsWith(QcConstants.PERCENTILE)))
        .map { case (field, calArr) =>
          // Only the first percentile item of a field is used; the digits after the prefix become
          // the percentile number, e.g. a suffix of 90 gives 90.
          val calItem = calArr.filter(_.startsWith(QcConstants.PERCENTILE))(0)
          field -> (ArrayBuffer[Double](), calItem.substring(QcConstants.PERCENTILE.length).toInt) //(该字段所有数据组成的数组, 分位数)
        }.toMap

      while (it.hasNext) {
        val row = it.next()
        val fieldAndValue = row.getValuesMap[AnyRef](fieldNames)
        fieldAndValue.foreach { case (field, value) =>
          val newValue = SparkUtils.getNewValueWithJson(value) //根据字段取值并进行格式化
          val map = fieldAccStep2.getOrElse(field, null)
          if (map != null) {
            map.foreach { case (calItem, acc) =>
              if (calItem == QcConstants.STDDEV) {
                // 标准差
                if (SparkUtils.isDouble(newValue)) {
                  acc.asInstanceOf[StddevAccumulator].add(newValue.toDouble)
                }
              }
            }
          }
          // Percentile values are collected whether or not the field has a standard deviation
          // accumulator.
          val pfm = percentileFieldsMap.getOrElse(field, null)
          if (pfm != null) {
            if (SparkUtils.isDouble(newValue)) {
              pfm._1 += newValue.toDouble
            }
          }
        }
      }

      // 计算分位数
      percentileFieldsMap.foreach { case (field, (arrUnsorted, _)) =>
        // Each partition's values are sorted before being passed to the accumulator.
        val arr = arrUnsorted.sorted
        // 使用新累加器进行累加: the partition's own values, since PercentileAccumulator.value takes the
        // percentiles over the values of all partitions
        fieldAccStep2(field).foreach { case (calItem, acc) =>
          if (calItem.startsWith(QcConstants.PERCENTILE)) {
            acc.asInstanceOf[PercentileAccumulator].add(arr.toArray)
          }
        }
      }

    })
  }

  /**
   * Builds the step-1 accumulators per field, registered under names containing the field name.
   * Items without a step-1 accumulator map to null and are dropped before `toMap`.
   */
  def getAcc(sc: SparkContext,
              fieldCalItems: mutable.Seq[(String, Array[String])]): Map[String, Map[String, AnyRef]] = {
    fieldCalItems.map { case (fieldName, calItems) =>
      // Mean and standard deviation share a single `SUM` accumulator; the flag makes the second of
      // the two map to null so only one is created.
      var avgFlag = false
      // missing_rate is blanks_count / entries_count, so it needs both counts, asked for or not
      val accTuple = (if (calItems.contains(QcConstants.MISSING_RATE))
        (calItems ++ Array(QcConstants.BLANKS_COUNT, QcConstants.ENTRIES_COUNT)).distinct else calItems).map(calItem => {
        if (calItem == QcConstants.BLANKS_COUNT) {
          calItem -> sc.longAccumulator(s"qc_fields_blanks_$fieldName")
        } else if (calItem == QcConstants.ENTRIES_COUNT) {
          calItem -> sc.longAccumulator(s"qc_fields_entries_$fieldName")
        } else if (calItem == QcConstants.STDDEV || calItem == QcConstants.MEAN) {
          // A missing rate request adds blank and entry counts; `distinct` keeps them from being
          // registered twice if they were also requested.
          if (avgFlag) {
            null
          } else {
            avgFlag = true
            QcConstants.SUM -> sc.doubleAccumulator(s"qc_fields_sum_$fieldName")
          }
        } else if (calItem.startsWith(QcConstants.TOP)) {
          // The suffix after the top prefix is kept as text here and only goes into the
          // accumulator name; `doCalTopN` parses it as an Int.
          val n = calItem.substring(QcConstants.TOP.length)
          val step1 = new TopNAccumulatorStep1
          sc.register(step1, s"qc_fields_top${n}_step1_$fieldName")
          calItem -> step1
        } else {
          null
        }
      }).filter(_ != null).toMap
      fieldName -> accTuple
    }.toMap
  }

  /**
   * Must run after step 1 has been computed, because it reads the finished mean from the step-1
   * accumulators.
   */
  def getAccStep2(sc: SparkContext,
                  fieldCalItems: mutable.Seq[(String, Array[String])],
                  fieldAcc: Map[String, Map[String, AnyRef]]): Map[String, Map[String, AnyRef]] = {
    fieldCalItems.map { case (fieldName, calItems) =>
      val accTuple = calItems.map(calItem => {
        if (calItem == QcConstants.STDDEV) {
          // 因为累加器需要取平均值后才能进行累加计算,所以需重新声明一个带avg值的累加器
          // 获取上一步的avg累加器
          val avgAcc = fieldAcc(fieldName).getOrElse(QcConstants.SUM, null)
          if (avgAcc == null) {
            null
          } else {
            // The mean is read on the driver now and fixed into the new accumulator, so every
            // executor measures deviation from the same value.
            val stddevAcc = new StddevAccumulator(avgAcc.asInstanceOf[DoubleAccumulator].avg)
            sc.register(stddevAcc, s"qc_fields_stddev_$fieldName")
            calItem -> stddevAcc
          }
        } else if (calItem.startsWith(QcConstants.PERCENTILE)) {
          // A suffix that is not an integer makes `toInt` throw.
          val percentileNum = calItem.substring(QcConstants.PERCENTILE.length).toInt
          val acc = new PercentileAccumulator(percentileNum)
          sc.register(acc, s"qc_fields_${calItem}_$fieldName")
          calItem -> acc
        } else {
          null
        }
      }).filter(_ != null).toMap
      fieldName -> accTuple
    }.toMap
  }

  /**
   * Returns the cached rows with their schema; the schema is taken after sampling, which leaves it
   * unchanged.
   */
  def getHiveData(spark: SparkSession, database: String, table: String, partition: String, fraction: java.lang.Double) = {
    val partitionCondition = if (partition == null) {
      ""
    } else {
      // A partition spec "dt=20/hour=1" becomes the filter "dt=20 and hour=1".
      partition.replaceAll("/", " and ")
    }

    val tableName = s"${quoteIdentifier(database)}.${quoteIdentifier(table)}"

    // The SQL text is only logged; the data is read through `spark.table` with the same filter.
    val sql =
      s"""select *\r
         |from $tableName\r
         |where 1=1\r
         |${if (StringUtils.isNotBlank(partitionCondition)) s" and $partitionCondition" else partitionCondition}""".stripMargin

    logger.info(sql)
    val source =
      if (StringUtils.isNotBlank(partitionCondition)) {
        spark.table(tableName).where(partitionCondition)
      } else {
        spark.table(tableName)
      }
    val data =
      // Both null and 1 mean the full table; any other fraction samples without replacement.
      if (fraction != null && fraction != 1) {
        source.sample(withReplacement = false, fraction = fraction) //抽样
      } else {
        source
      }

    val schema = data.schema

    // Caching matters because the RDD is traversed by every distinct job and by both accumulator
    // passes.
    val dataRdd = data.rdd.cache
    (dataRdd, schema)
  }

  /**
   * Wraps a name in backticks and doubles any backtick inside it, so a name such as a`b becomes
   * `a``b`; a null name becomes "null".
   */
  private[this] def quoteIdentifier(name: String): String =
    "`" + String.valueOf(name).replace("`", "``") + "`"

  // 获取字段及其计算项
  def getFieldCalItems(params: JSONObject): mutable.Seq[(String, Array[String])] = {
    // `JavaConversions` lets the fastjson arrays be iterated as Scala collections. Each calc item
    // is turned into a string with `toString`.
    for (field <- params.getJSONArray(QcConstants.FIELD)) yield {
      val map = field.asInstanceOf[JSONObject]
      val fieldName = map.getString(QcConstants.FIELD_NAME)
      val calItems = map.getJSONArray(QcConstants.CAL_ITEMS).map(x => x.toString).toArray
      (fieldName, calItems)
    }
  }

  /**
   * For each field with a top item, this merges the accumulated (value, count) pairs, stores the
   * top list under the item name in `resultMap` and returns them as JSON for printing.
   */
  def doCalTopN(sc: SparkContext,
                fieldAcc: Map[String, Map[String, AnyRef]],
                resultMap: mutable.Map[String, mutable.Map[String, String]]) = {
    val result = fieldAcc.filter { case (_, calAcc) =>
      calAcc.exists { case (calItem, _) => calItem.startsWith(QcConstants.TOP) }
    }.map { case (fieldName, calAcc) =>
      // Only the first top item of a field is used; its numeric suffix, e.g. 5, is how many values
      // are kept.
      val (topNName, topNAcc) = calAcc.filter { case (calItem, _) => calItem.startsWith(QcConstants.TOP) }.head
      val topN = topNName.substring(QcConstants.TOP.length).toInt
      val accValue = topNAcc.asInstanceOf[TopNAccumulatorStep1].value.toArray
      val topNData = sc.makeRDD(accValue).mapPartitions(it => {
        // The comparator orders by count, so polling removes the smallest count and each partition
        // keeps at most `topN` candidates, e.g. counts 9, 7, 7 when topN is 3.
        val minHeap = new java.util.PriorityQueue[(String, Long)](topN, new java.util.Comparator[(String, Long)] {
          override def compare(o1: (String, Long), o2: (String, Long)) = (o1._2 - o2._2).toInt
        }) //小顶堆
        while (it.hasNext) {
          minHeap.add(it.next())
          if (minHeap.size() > topN) {
            minHeap.poll()
          }
        }
        minHeap.toIterator
      }).sortBy(_._2, ascending = false).take(topN).map(f => {
        val jObj = new JSONObject()
        jObj.put(f._1, f._2)
        jObj
      })
      val jsonArr = new JSONArray(topNData.toList)
      val jsonObj = new JSONObject()
      jsonObj.put(fieldName, jsonArr)

      // save result to map

      var resultValue = resultMap.getOrElse(fieldName, mutable.Map[String, String]())
      // The top list is stored as a JSON array of single-entry objects mapping value to count.
      resultValue += (topNName -> jsonArr.toJSONString)
      resultMap += (fieldName -> resultValue)
      jsonObj
    }

    new JSONArray(result.toList)
  }

}
