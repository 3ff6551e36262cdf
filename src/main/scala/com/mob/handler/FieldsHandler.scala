/*
 * Reads one Hive table, optionally narrowed to a partition and sampled, computes the per-column
 * quality statistics that the task JSON asks for, and inserts one row per requested field into a
 * MySQL table. execute drives the flow: it parses the field items, loads and persists the rows,
 * runs a separate Spark job per unique-count and top-N item, then makes an accumulator pass for
 * counts, sum, min, max and percentiles, and a second pass for stddev. Every stage writes into one
 * shared mutable map of field to (calc item to string value), which saveToMysql reads last. The
 * stddev pass must follow the first pass, because its accumulators are seeded with the means that
 * the first pass produced.
 */
package com.mob.handler

import java.sql.DriverManager
import java.util.{Comparator, PriorityQueue}

import com.alibaba.fastjson.{JSONArray, JSONObject}
import com.mob.accumulator._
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

import scala.collection.JavaConversions.{asScalaBuffer, _}
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * 字段验证算子
 */
object FieldsHandler {
  private[this] val logger = LoggerFactory.getLogger(FieldsHandler.getClass)
  /**
   * Items that get their own column in the MySQL row; saveToMysql puts every other item into the
   * single INDICATOR JSON column.
   */
  private[this] val BASE_COUNT = Array(QcConstants.BLANKS_COUNT, QcConstants.ENTRIES_COUNT, QcConstants.UNIQUE_COUNT, QcConstants.MISSING_RATE)

  /**
   * task字段检验
   *
   * @param params 计算参数
   */
  def execute(params: JSONObject): Unit = {
    // 获取参数
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)
    // Kept as a boxed Double so that an absent value can stay null: getHiveData then reads every
    // row, and saveToMysql reports the sampling as 100%.
    val fraction: java.lang.Double = params.getDouble(QcConstants.FRACTION)
    // spark初始化
    val spark = SparkUtils.createSpark("qc_fields")
    // The finally block stops the session even when a Spark job or the MySQL insert throws.
    try {
      val sc = spark.sparkContext
      val appId = sc.applicationId
      val fieldCalItems = getFieldCalItems(params)
      // 获取hive数据
      val (data, schema) = getHiveData(spark, database, table, partition, fraction)
      // Column name to Spark type name; saveToMysql looks up fieldType(fieldName), so a requested
      // field that is not a column of the table makes that lookup throw.
      val fieldType: Map[String, String] = schema.map(f => (f.name, f.dataType.typeName)).toMap
      val fieldNames = schema.fieldNames

      // Shared result map of field to (calc item to value string); doDistinct, calTopN,
      // calStep1Data and calStep2Data fill it, and saveToMysql turns it into rows.
      val result = mutable.Map[String, mutable.Map[String, String]]()

      // 进行distinct操作用于获取唯一值的个数
      doDistinct(data, fieldCalItems, result)

      // 计算topN统计
      calTopN(sc, data, fieldCalItems, result)

      // 将字段计算项封装成累加器
      val fieldAccStep1 = getAcc(sc, fieldCalItems)

      // getAcc drops null entries, so this is true only when some field has at least one
      // accumulator; a task that asks only for unique counts or other items without accumulators
      // skips both passes.
      if (fieldAccStep1.values.exists(_.values.exists(_ != null))) {
        // 做累加
        doAcc(data, fieldAccStep1, fieldNames, fieldCalItems)

        // 获取累加数据并计算(计算avg，min，max等)
        val v1 = calStep1Data(fieldAccStep1, result, fieldCalItems)
        println(v1)
        // The second pass runs only when some field requests stddev, since the stddev accumulator
        // needs a mean that is fixed before it starts.
        if (fieldCalItems.exists(_._2.exists(_.contains(QcConstants.STDDEV)))) {
          // Must come after doAcc has finished its job, because getAccStep2 reads the driver-side
          // averages of the step-one sum accumulators.
          val fieldAccStep2 = getAccStep2(sc, fieldCalItems, fieldAccStep1)
          // 做累加(stddev)
          doAccStep2(data, fieldAccStep2, fieldNames, fieldCalItems)
          val v2 = calStep2Data(fieldAccStep2, result)
          println(v2)
        }

      }

      // Runs whether or not the accumulator passes ran, so fields with only distinct or top-N
      // items are still saved.
      saveToMysql(appId, result, fieldCalItems, params, fieldType)
    } finally {
      spark.stop()
    }
  }

  /**
   * 计算第一阶段数据
   *
   * @param fieldAccStep1 第一步累加器数据
   * @param result        存放计算数据的map
   * @param fieldCalItems 字段计算项
   * @return
   */
  def calStep1Data(fieldAccStep1: Map[String, Map[String, Object]],
                   result: mutable.Map[String, mutable.Map[String, String]],
                   fieldCalItems: mutable.Seq[(String, Array[String])]) = {
    // Turns each step-one accumulator into a string, copies the reportable ones into result, and
    // returns field to (item to string), which execute only prints.
    fieldAccStep1.map(f => {
      val field = f._1
      val calValue = f._2.filter(_._2 != null).map(t => {
        val calItem = t._1
        val value = calItem match {
          case QcConstants.BLANKS_COUNT =>
            val v = t._2.asInstanceOf[LongAccumulator].value
            // getOrElse returns a fresh map when the field has no entry yet, and that map is not
            // attached to result, so the put-back on the next lines is needed.
            val resultValue = result.getOrElse(field, mutable.Map[String, String]())
            resultValue += QcConstants.BLANKS_COUNT -> v.toString
            result += field -> resultValue
            v
          case QcConstants.ENTRIES_COUNT =>
            val v = t._2.asInstanceOf[LongAccumulator].value
            val resultValue = result.getOrElse(field, mutable.Map[String, String]())
            resultValue += QcConstants.ENTRIES_COUNT -> v.toString
            result += field -> resultValue
            v
          case QcConstants.SUM =>
            // avg is sum divided by the number of added values; doAcc adds only numeric values, so
            // for "2", "4", "x" the mean is 6 / 2 = 3.
            val v = t._2.asInstanceOf[DoubleAccumulator].avg
            // The shared sum accumulator also exists for stddev-only fields, so MEAN is written
            // only when this field's first entry in fieldCalItems lists it.
            if (fieldCalItems.filter(_._1 == field).get(0)._2.contains(QcConstants.MEAN)) {
              val resultValue = result.getOrElse(field, mutable.Map[String, String]())
              resultValue += QcConstants.MEAN -> v.toString
              result += field -> resultValue
            }
            v
          case calItem if calItem.startsWith(QcConstants.PERCENTILE) =>
            // The percentile accumulator's array is stored as one comma-joined string.
            val v = t._2.asInstanceOf[PercentileAccumulator].value.mkString(",")
            val resultValue = result.getOrElse(field, mutable.Map[String, String]())
            resultValue += calItem -> v
            result += field -> resultValue
            v
          case QcConstants.MAX =>
            val v = t._2.asInstanceOf[MaxAccumulator].value
            val resultValue = result.getOrElse(field, mutable.Map[String, String]())
            resultValue += QcConstants.MAX -> v.toString
            result += field -> resultValue
            v
          case QcConstants.MIN =>
            val v = t._2.asInstanceOf[MinAccumulator].value
            val resultValue = result.getOrElse(field, mutable.Map[String, String]())
            resultValue += QcConstants.MIN -> v.toString
            result += field -> resultValue
            v
          // Other items, such as the step-one top-N accumulators, appear as the string "null" in
          // the returned map and are not written to result; calTopN fills the top-N results
          // instead.
          case _ => "null"
        }
        (calItem, value.toString)
      })
      (field, calValue)
    })
  }

  /**
   * Same copy-into-result pattern as calStep1Data, for the STDDEV accumulators only; the returned
   * map is only printed.
   */
  def calStep2Data(fieldAccStep2: Map[String, Map[String, Object]],
                   result: mutable.Map[String, mutable.Map[String, String]]) = {
    fieldAccStep2.map(f => {
      val field = f._1
      val calValue = f._2.filter(_._2 != null).map(t => {
        val calItem = t._1
        val value = calItem match {
          case QcConstants.STDDEV =>
            val v = t._2.asInstanceOf[StddevAccumulator].value
            val resultValue = result.getOrElse(field, mutable.Map[String, String]())
            resultValue += QcConstants.STDDEV -> v.toString
            result += field -> resultValue
            v
          case _ => "null"
        }
        (calItem, value.toString)
      })
      (field, calValue)
    })
  }

  /**
   * For each requested field, builds and runs one parameterised insert into rp_qc_field, using a
   * new JDBC connection per field.
   */
  def saveToMysql(appId: String,
                  result: mutable.Map[String, mutable.Map[String, String]],
                  fieldCalItems: mutable.Seq[(String, Array[String])],
                  params: JSONObject,
                  fieldType: Map[String, String]) = {
    val project = params.getString(QcConstants.PROJECT)
    val cluster = params.getString(QcConstants.CLUSTER)
    val business = params.getString(QcConstants.BUSINESS)
    val database = params.getString(QcConstants.DATABASE)
    val table = params.getString(QcConstants.TABLE)
    val partition = params.getString(QcConstants.PARTITION)
    val fraction: java.lang.Double = params.getDouble(QcConstants.FRACTION)
    var url: String = null
    var user: String = null
    var password: String = null
    // For the URL, user and password, a non-blank task parameter wins; otherwise the value comes
    // from ConfigurationManager.
    if (StringUtils.isNotBlank(params.getString(QcConstants.URL))) {
      url = params.getString(QcConstants.URL)
    } else {
      url = ConfigurationManager.getString(QcConstants.CONF_MYSQL_URL)
    }
    if (StringUtils.isNotBlank(params.getString(QcConstants.USER))) {
      user = params.getString(QcConstants.USER)
    } else {
      user = ConfigurationManager.getString(QcConstants.CONF_MYSQL_USER)
    }
    if (StringUtils.isNotBlank(params.getString(QcConstants.PASSWORD))) {
      password = params.getString(QcConstants.PASSWORD)
    } else {
      password = ConfigurationManager.getString(QcConstants.CONF_MYSQL_PASSWORD)
    }

    fieldCalItems.foreach(f => {
      val fieldName = f._1
      val calItems = f._2
      // A fraction of 0.5 gives "抽样：50.0%"; null gives "抽样：100%".
      val desc = if (fraction == null) "抽样：100%" else s"抽样：${fraction * 100}%"
      // Column list: the requested base-count items in request order, then the indicator column,
      // so its length is the number of base items plus one.
      val calItemsStr = calItems.filter(c => {
        BASE_COUNT.contains(c)
      }).toBuffer += QcConstants.INDICATOR
      // Throws NoSuchElementException when no stage stored any value for this field.
      val resultValues = result(fieldName)
      val indicator = new JSONArray()
      val calItemsValue = {
        // Maps each item in request order: base items give their value, and the others are
        // collected into the indicator array as {item: value} and map to null, which the blank
        // filter then removes.
        val arr = calItems.map(calItem => {
          calItem match {
            case QcConstants.MISSING_RATE =>
              val blanksCount = resultValues.getOrElse(QcConstants.BLANKS_COUNT, "0").toDouble
              val entriesCount = resultValues.getOrElse(QcConstants.ENTRIES_COUNT, "0").toDouble
              // With 5 blanks out of 200 entries this gives "0.025"; with zero entries 0.0 / 0.0
              // gives "NaN".
              val missingRate = blanksCount / entriesCount
              s"${missingRate}"
            // resultValues(calItem) throws if the item was requested but never computed.
            case calItem if BASE_COUNT.contains(calItem) => resultValues(calItem)
            case _ =>
              val jsonObj = new JSONObject()
              jsonObj.put(calItem, resultValues(calItem))
              indicator.add(jsonObj)
              null
          }
        }).filter(StringUtils.isNotBlank(_)).toBuffer += {
          if (indicator.size() > 0) {
            indicator.toJSONString
          } else null
        }
        arr
      }
      // 所有值都作为参数绑定，避免数据中的引号破坏sql
      val values = Seq(appId, project, cluster, business, database, table,
        if (StringUtils.isNotBlank(partition)) partition else null, fieldName, fieldType(fieldName), desc) ++ calItemsValue
      // Only column names are interpolated here, and they come from the BASE_COUNT and INDICATOR
      // constants; every value is a "?" placeholder.
      val sql =
        s"""insert into mob_qc_sys.rp_qc_field(
           |application_id,project_name,cluster,business_name,`database`,`table`,`partition`,field_name,field_type,`desc`,${calItemsStr.mkString(",")}
           |)
           |values(
           |${values.map(_ => "?").mkString(", ")}
           |)""".stripMargin
      logger.info(s"mysql_sql:$sql")
      // Loads the JDBC driver class before DriverManager asks for a connection.
      Class.forName(QcConstants.JDBC_DRIVER)
      val conn = DriverManager.getConnection(url, user, password)
      try {
        val stat = conn.prepareStatement(sql)
        // JDBC parameter indexes start at 1, hence i + 1.
        values.zipWithIndex.foreach { case (v, i) => stat.setString(i + 1, v) }
        stat.execute()
        stat.close()
      } finally {
        conn.close()
      }
    })
  }

  /**
   * topN计算
   *
   * @param sc            spark上下文用于注册累加器
   * @param data          原始数据rdd
   * @param fieldCalItems 字段计算项
   * @param result        存放结果的map
   */
  def calTopN(sc: SparkContext, data: RDD[Row], fieldCalItems: mutable.Seq[(String, Array[String])], result: mutable.Map[String, mutable.Map[String, String]]) = {
    // For each top item, a separate Spark job counts every value of the column with reduceByKey;
    // the (value, count) pairs are then sent from the executors into a TopNAccumulator of size N,
    // and the result is stored as a JSON array of {value: count}.
    fieldCalItems.foreach(t => {
      val fieldName = t._1
      val calItems = t._2
      calItems.foreach(s => {
        if (s.startsWith(QcConstants.TOP)) {
          // An item such as "top10" gives N = 10; a suffix that is not a number throws
          // NumberFormatException.
          val topN = s.substring(QcConstants.TOP.length).toInt
          val acc = new TopNAccumulator(topN)
          sc.register(acc, s"qc_fields_top${topN}_$fieldName")
          // Every row contributes its converted value, with no blank filter, unlike the step-one
          // top-N accumulator in doAcc.
          val wordFrequency = data.mapPartitions(it => {
            val arr = ArrayBuffer[(String, Long)]()
            while (it.hasNext) {
              val row = it.next()
              val value = SparkUtils.getNewValueWithJson(row.getAs[AnyRef](fieldName))
              arr += ((value, 1L))
            }
            arr.toIterator
          }).reduceByKey(_ + _)
          // 先对每个分区内的数据聚合获取每个单词出现的次数，然后把每个分区内的单词出现次数发送给累加器
          wordFrequency.foreachPartition(it => {
            while (it.hasNext) {
              val tuple = it.next()
              acc.add(tuple)
            }
          })
          println(acc.value.toList.sortBy(_._2).reverse)
          // Sorted ascending by count and then reversed, so the most frequent value comes first
          // regardless of the accumulator's own order.
          val accValue = new JSONArray(acc.value.toList.sortBy(_._2).reverse.map(f => {
            val jsonObj = new JSONObject()
            jsonObj.put(f._1, f._2)
            jsonObj
          }))
          println(s"$fieldName $s:${accValue.toJSONString}")
          val resultValue = result.getOrElse(fieldName, mutable.Map[String, String]())
          resultValue += s -> accValue.toJSONString
          result += fieldName -> resultValue
        }
      })
    })
  }

  /**
   * Builds top-N results from the TopNAccumulatorStep1 values instead of a counting job; it writes
   * them into resultMap and returns a JSON array of {field: [{value: count}, ...]}.
   */
  def doCalTopN(sc: SparkContext, fieldAcc: Map[String, Map[String, Object]], resultMap: mutable.Map[String, mutable.Map[String, String]]) = {
    val result = fieldAcc.filter(_._2.exists(_._1.startsWith(QcConstants.TOP))).map(f => {
      val fieldName = f._1
      val calAcc = f._2
      // Only the first top item of each field is used here.
      val t = calAcc.filter(_._1.startsWith(QcConstants.TOP)).toArray.apply(0)
      val topNName = t._1
      val topN = topNName.substring(QcConstants.TOP.length).toInt
      val accValue = t._2.asInstanceOf[TopNAccumulatorStep1].value.toArray

      // The accumulator values are redistributed as an RDD; each partition keeps its N largest
      // counts, and the survivors are sorted descending and cut to N.
      val topNData = sc.makeRDD(accValue)
        .mapPartitions(it => {
          val minHeap = new PriorityQueue[(String, Long)](topN, new Comparator[(String, Long)] {
            // Ordering by count puts the smallest count at the heap head, so poll drops it: with N
            // = 2 and counts 5, 1, 3, the third add leaves {1, 3, 5} and poll removes 1.
            override def compare(o1: (String, Long), o2: (String, Long)): Int = (o1._2 - o2._2).toInt
          })
          while (it.hasNext) {
            val tuple = it.next()
            minHeap.add(tuple)
            if (minHeap.size > topN) minHeap.poll()
          }
          minHeap.toIterator
        }).sortBy(_._2, ascending = false).take(topN).map(x => {
        val jObj = new JSONObject()
        jObj.put(x._1, x._2)
        jObj
      })
      val jsonArr = new JSONArray(topNData.toList)
      val jsonObj = new JSONObject()
      jsonObj.put(fieldName, jsonArr)
      val resultValue = resultMap.getOrElse(fieldName, mutable.Map[String, String]())
      resultValue += topNName -> jsonArr.toJSONString
      resultMap += fieldName -> resultValue
      jsonObj
    })

    new JSONArray(result.toList)
  }

  /**
   * 将task参数解析获取字段计算项
   *
   * @param params task参数
   * @return
   */
  def getFieldCalItems(params: JSONObject): mutable.Seq[(String, Array[String])] = {
    // Expects FIELDS to be an array of objects with FIELD_NAME and CAL_ITEMS; the order is kept,
    // and a field listed twice yields two entries.
    params.getJSONArray(QcConstants.FIELDS).map(field => {
      val m = field.asInstanceOf[JSONObject]
      val fieldName = m.getString(QcConstants.FIELD_NAME)
      val calItems = m.getJSONArray(QcConstants.CAL_ITEMS).map(_.toString).toArray
      (fieldName, calItems)
    })
  }

  /**
   * 获取hive表中的数据
   *
   * @param spark     spark执行环境
   * @param database  库名
   * @param table     表名
   * @param partition 分区字段与分区值的组合
   * @param fraction  抽样比例
   * @return
   */
  def getHiveData(spark: SparkSession, database: String, table: String, partition: String, fraction: java.lang.Double): (RDD[Row], StructType) = {
    // sql增加分区条件
    val partitionClause = if (partition != null) {
      // A partition string "p=1/q=2" becomes " and p=1 and q=2"; a blank string adds nothing, and
      // the text goes into the SQL unchanged.
      val str = partition.replaceAll("/", " and ")
      if (StringUtils.isNotBlank(str)) s""" and $str""" else str
    } else ""
    val sql =
      s"""select *
         |from ${database}.${table}
         |where 1=1
         |${partitionClause}""".stripMargin
    logger.info(sql)
    // Samples without replacement unless the fraction is null or exactly 1; the rows are persisted
    // because the distinct, top-N and accumulator stages each read them again.
    val data = if (fraction != null && fraction != 1) spark.sql(sql).sample(false, fraction).persist() else spark.sql(sql).persist()
    val schema = data.schema
    val dataRdd = data.rdd
    (dataRdd, schema)
  }

  /**
   * 将字段相关的计算项封装成累加器
   *
   * @param sc            SparkContext 上下文用于注册累加器
   * @param fieldCalItems 字段相关计算
   * @return
   */
  def getAcc(sc: SparkContext,
             fieldCalItems: mutable.Seq[(String, Array[String])]) = {
    // Builds, per field, a map from calc item (or SUM) to a registered accumulator; items that
    // need none are dropped.
    fieldCalItems.map(t => {
      val fieldName = t._1
      val calItems = t._2
      var avgFlag = false
      // missing_rate is blanks_count / entries_count, so it needs both counts, asked for or not
      val accTuple = (if (calItems.contains(QcConstants.MISSING_RATE))
        (calItems ++ Array(QcConstants.BLANKS_COUNT, QcConstants.ENTRIES_COUNT)).distinct else calItems).map(calItem => {
        calItem match {
          case QcConstants.BLANKS_COUNT =>
            val acc = sc.longAccumulator(s"qc_fields_blanks_$fieldName")
            (calItem, acc)
          case QcConstants.ENTRIES_COUNT =>
            val acc = sc.longAccumulator(s"qc_fields_entries_$fieldName")
            (calItem, acc)
          case QcConstants.MEAN | QcConstants.STDDEV =>
            // mean与stddev共用一个求和累加器，已创建过时返回null，在数据处理时会过滤null值
            if (!avgFlag) {
              val acc = sc.doubleAccumulator(s"qc_fields_sum_$fieldName")
              avgFlag = true
              (QcConstants.SUM, acc)
            } else null
          case _ =>
            if (calItem.startsWith(QcConstants.TOP)) {
              val n = calItem.substring(QcConstants.TOP.length)
              // The top-N step-one accumulator is fed non-blank values by doAcc; calTopN still
              // runs its own counting job for the same item.
              val step1 = new TopNAccumulatorStep1
              sc.register(step1, s"qc_fields_top${n}_step1_$fieldName")
              (calItem, step1)
            } else if (calItem.startsWith(QcConstants.PERCENTILE)) {
              // The suffix after the percentile prefix must parse as an int, otherwise
              // NumberFormatException is thrown while the accumulators are being built.
              val percentileNum = calItem.substring(QcConstants.PERCENTILE.length).toInt
              val acc = new PercentileAccumulator(percentileNum)
              sc.register(acc, s"qc_fields_${calItem}_$fieldName")
              (calItem, acc)
            } else if (calItem == QcConstants.MIN) {
              val acc = new MinAccumulator()
              sc.register(acc, s"qc_fields_${calItem}_$fieldName")
              (calItem, acc)
            } else if (calItem == QcConstants.MAX) {
              val acc = new MaxAccumulator()
              sc.register(acc, s"qc_fields_${calItem}_$fieldName")
              (calItem, acc)
            } else {
              // 其他计算项不需要累加器，返回null，在数据处理时会过滤null值
              null
            }
        }
      }).filter(_ != null).toMap
      (fieldName, accTuple)
    }).toMap
  }

  /**
   * 封装计算stddev的累加器
   *
   * @param sc            SparkContext用于注册累加器
   * @param fieldCalItems 字段计算项
   * @param fieldAcc      计算均值的累加器
   * @return
   */
  def getAccStep2(sc: SparkContext, fieldCalItems: mutable.Seq[(String, Array[String])],
                  fieldAcc: Map[String, Map[String, Object]]): Map[String, Map[String, Object]] = {
    // Every field gets a map, which stays empty unless it asks for stddev and has a step-one SUM
    // accumulator.
    fieldCalItems.map(t => {
      val fieldName = t._1
      val calItems = t._2
      val accTuple = calItems
        .map(calItem => {
          if (calItem == QcConstants.STDDEV) {
            val avgAcc = fieldAcc(fieldName).getOrElse(QcConstants.SUM, null)
            if (avgAcc != null) {
              // The mean is taken from the finished step-one sum accumulator and fixed into the
              // stddev accumulator, so the data is scanned twice.
              val stddevAcc = new StddevAccumulator(avgAcc.asInstanceOf[DoubleAccumulator].avg)
              sc.register(stddevAcc, s"qc_fields_stddev_$fieldName")
              (calItem, stddevAcc)
            } else null
          } else null
        }).filter(_ != null).toMap
      (fieldName, accTuple)
    }).toMap
  }

  /**
   * 累加器累加
   *
   * @param data          原始数据
   * @param fieldAcc      字段累加器集合
   * @param fieldNames    字段名称列表
   * @param fieldCalItems 字段计算项
   */
  def doAcc(data: RDD[Row], fieldAcc: Map[String, Map[String, Object]], fieldNames: Array[String],
            fieldCalItems: mutable.Seq[(String, Array[String])]) = {
    // Runs on the executors once per partition, feeding the step-one accumulators with every
    // column value of every row.
    data.foreachPartition(it => {
      // Per partition, each field with a percentile item gets a buffer for its numeric values and
      // the number from its first percentile item.
      val percentileFieldsMap = fieldCalItems.filter(_._2.exists(_.startsWith(QcConstants.PERCENTILE))).map(f => {
        val calItem = f._2.filter(_.startsWith(QcConstants.PERCENTILE))(0)
        (f._1, (ArrayBuffer[Double](), calItem.substring(QcConstants.PERCENTILE.length).toInt))
      }).toMap
      while (it.hasNext) {
        val row = it.next()
        // Takes the values of all columns; columns with no accumulators and no percentile buffer
        // are skipped below.
        val map = row.getValuesMap[AnyRef](fieldNames)
        // 累加字段的非空数与空值数
        map.foreach(t => {
          val value = SparkUtils.getNewValueWithJson(t._2)
          val map = fieldAcc.getOrElse(t._1, null)
          var avgFlag = false
          if (map != null) {
            map.foreach(t => {
              val calItem = t._1
              calItem match {
                case QcConstants.BLANKS_COUNT =>
                  // A value counts as blank when the converted value is null, empty or whitespace
                  // only.
                  if (StringUtils.isBlank(value)) t._2.asInstanceOf[LongAccumulator].add(1L)
                case QcConstants.ENTRIES_COUNT =>
                  // Entries counts every row of the column, blank or not, so it is the denominator
                  // of the missing rate.
                  t._2.asInstanceOf[LongAccumulator].add(1L)
                case QcConstants.SUM =>
                  // Only numeric values are added, so the sum's count, and hence the mean, covers
                  // numeric values only.
                  if (!avgFlag && t._2 != null) {
                    if (SparkUtils.isDouble(value)) {
                      t._2.asInstanceOf[DoubleAccumulator].add(value.toDouble)
                      avgFlag = true
                    }
                  }
                case calItem if calItem.startsWith(QcConstants.TOP) =>
                  if (StringUtils.isNotBlank(value)) {
                    t._2.asInstanceOf[TopNAccumulatorStep1].add(value)
                  }
                case QcConstants.MAX =>
                  if (SparkUtils.isDouble(value)) {
                    t._2.asInstanceOf[MaxAccumulator].add(value.toDouble)
                  }
                case QcConstants.MIN =>
                  if (SparkUtils.isDouble(value)) {
                    t._2.asInstanceOf[MinAccumulator].add(value.toDouble)
                  }
                case _ =>
              }
            })
          }
          val pfm = percentileFieldsMap.getOrElse(t._1, null)
          if (pfm != null && SparkUtils.isDouble(value)) {
            pfm._1 += value.toDouble
          }
        })
      }
      // Runs once per partition, after the partition's rows are exhausted.
      percentileFieldsMap.foreach(f => {
        val field = f._1
        // 升序排序
        val arr = f._2._1.sorted
        // PercentileAccumulator.value takes the percentiles over the values of all partitions, so
        // each partition hands on its values.
        fieldAcc(field).foreach(t => {
          if (t._1.startsWith(QcConstants.PERCENTILE))
            t._2.asInstanceOf[PercentileAccumulator].add(arr.toArray)
        })
      })
    })
  }

  /**
   * 累加stddev累加器
   *
   * @param data          原始数据
   * @param fieldAccStep2 计算stddev值的累加器集合
   * @param fieldNames    字段名数组
   * @param fieldCalItems 字段计算项
   */
  def doAccStep2(data: RDD[Row], fieldAccStep2: Map[String, Map[String, Object]], fieldNames: Array[String],
                 fieldCalItems: mutable.Seq[(String, Array[String])]) = {
    // Second pass on the executors: each numeric value goes to the field's StddevAccumulator,
    // which already holds the step-one mean.
    data.foreachPartition(it => {
      val percentileFieldsMap = fieldCalItems.filter(_._2.exists(_.startsWith(QcConstants.PERCENTILE))).map(f => {
        val calItem = f._2.filter(_.startsWith(QcConstants.PERCENTILE))(0)
        (f._1, (ArrayBuffer[Double](), calItem.substring(QcConstants.PERCENTILE.length).toInt))
      }).toMap
      while (it.hasNext) {
        val row = it.next()
        val map = row.getValuesMap[AnyRef](fieldNames)
        map.foreach(t => {
          val value = SparkUtils.getNewValueWithJson(t._2)
          val map = fieldAccStep2.getOrElse(t._1, null)
          if (map != null) {
            map.foreach(t => {
              val calItem = t._1
              calItem match {
                case QcConstants.STDDEV =>
                  if (SparkUtils.isDouble(value)) t._2.asInstanceOf[StddevAccumulator].add(value.toDouble)
                case _ =>
              }
            })
          }
          val pfm = percentileFieldsMap.getOrElse(t._1, null)
          if (pfm != null && SparkUtils.isDouble(value)) {
            pfm._1 += value.toDouble
          }
        })
      }
      percentileFieldsMap.foreach(f => {
        val field = f._1
        // 升序排序
        val arr = f._2._1.sorted
        val percentileNum = f._2._2
        val size = arr.length
        if (percentileNum <= size) {
          // Cut points i*(size+1)/p - 1 for i from 1 to p-1: with p = 4 and 7 sorted values they
          // are 1, 3 and 5; with 6 values they are 0.75, 2.5 and 4.25.
          val percentileIndexArr = (1 until percentileNum).map(i => (i * 1.0 * (size + 1) / percentileNum) - 1)
          val pick = (i: Double) => {
            // A whole-number position picks that element; otherwise the two neighbours are
            // blended, so 0.75 gives arr(0)*0.25 + arr(1)*0.75.
            if (i == i.toInt) arr(i.toInt)
            else {
              val m = i.toInt
              val n = m + 1
              val a = i - m
              arr(m) * (1 - a) + arr(n) * a
            }
          }
          val percentileResult = percentileIndexArr.map(pick(_))
          fieldAccStep2(field).foreach(t => {
            if (t._1.startsWith(QcConstants.PERCENTILE))
              t._2.asInstanceOf[PercentileAccumulator].add(percentileResult.toArray)
          })
        } else {
          // With fewer values than p, the whole sorted array is passed on instead of cut points.
          fieldAccStep2(field).foreach(t => {
            if (t._1.startsWith(QcConstants.PERCENTILE))
              t._2.asInstanceOf[PercentileAccumulator].add(arr.toArray)
          })
        }
      })
    })
  }

  /**
   * 获取唯一值数量
   *
   * @param data          原始数据
   * @param fieldCalItems 字段计算项
   * @param result        存放计算结果的map
   */
  def doDistinct(data: RDD[Row], fieldCalItems: mutable.Seq[(String, Array[String])], result: mutable.Map[String, mutable.Map[String, String]]) = {
    // Runs one distinct-count Spark job per requested unique_count item and stores the count as a
    // string in result.
    fieldCalItems.foreach(t => {
      val fieldName = t._1
      val calItems = t._2
      calItems.foreach(s => {
        if (s == QcConstants.UNIQUE_COUNT) {
          // Every row's converted value takes part, including blank ones, so all blank rows
          // together add one distinct value.
          val distinctCount = data.mapPartitions(it => {
            val arr = ArrayBuffer[String]()
            while (it.hasNext) {
              val row = it.next()
              val value = SparkUtils.getNewValueWithJson(row.getAs[AnyRef](fieldName))
              arr += value
            }
            arr.toIterator
          })
            .distinct().count()
          println(fieldName + ":" + distinctCount)
          val resultValue = result.getOrElse(fieldName, mutable.Map[String, String]())
          resultValue += QcConstants.UNIQUE_COUNT -> distinctCount.toString
          result += fieldName -> resultValue
        }
      })
    })
  }
}
