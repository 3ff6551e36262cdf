/*
 * Computes per-field quality statistics over a Hive table and prints them: unique-value counts,
 * blank and total counts, means, top-N most frequent values and standard deviations. execute reads
 * the job parameters, then loads the rows once, sampled if a fraction is given, and caches them.
 * It then runs one distinct-count job for each field that asks for one, and one pass that feeds
 * the Spark accumulators built by getAcc. When a standard deviation is requested, a second pass
 * runs with accumulators seeded with the first pass's means, so doAcc must finish before
 * getAccStep2 reads them on the driver.
 */
package com.mob.handler

import java.util.{Comparator, PriorityQueue}

import com.alibaba.fastjson.{JSONArray, JSONObject}
import com.mob.accumulator.{StddevAccumulator, TopNAccumulatorStep1}
import com.mob.constants.QcConstants
import com.mob.utils.SparkUtils
import org.apache.commons.lang3.StringUtils
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.util.{DoubleAccumulator, LongAccumulator}
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.{immutable, mutable}
import scala.collection.mutable.ArrayBuffer

/**
  * 字段质量核查
  */
//noinspection DuplicatedCode
object FieldsHandler_topn {
    private[this] val logger: Logger = LoggerFactory.getLogger(FieldsHandler.getClass)

    /**
     * Driver entry point; results are only printed to standard output, and the Spark session is
     * stopped whether the jobs succeed or throw.
     */
    def execute(params: JSONObject): Unit = {
        //所属单位
        val project: String = params.getString(QcConstants.PROJECT)
        //集群
        val cluster: String = params.getString(QcConstants.CLUSTER)
        //业务
        val business: String = params.getString(QcConstants.BUSINESS)
        //hive数据库
        val database: String = params.getString(QcConstants.DATABASE)
        //hive表名
        val table: String = params.getString(QcConstants.TABLE)
        //分区信息
        val partition: String = params.getString(QcConstants.PARTITION)
        //总体的抽样比例
        val fraction: java.lang.Double = params.getDouble(QcConstants.FRACTION)

        val spark: SparkSession = SparkUtils.createSpark("qc_fields")
        try {
            val sc: SparkContext = spark.sparkContext
            //获取检测项
            val fieldCalItems: mutable.Seq[(String, Array[String])] = getFieldCalItems(params)
            //获取数据
            val (data, fieldNames): (RDD[Row], Array[String]) = getHiveData(spark, database, table, partition, fraction)

            //计算唯一值个数
            fieldCalItems.foreach {
                // Each requested unique count launches its own Spark job over the cached rows, so
                // three such fields mean three full scans.
                case (fieldName, calItems) => {
                    calItems.foreach(calItem => {
                        if (calItem == QcConstants.UNIQUE_COUNT) {
                            //只计算唯一值个数
                            val distinctCount: Long = data.mapPartitions(it => {
                                // Buffers every converted value of the partition in memory before
                                // distinct sees them.
                                val arr: ArrayBuffer[String] = ArrayBuffer[String]()
                                while (it.hasNext) {
                                    val row: Row = it.next()

                                    // Values are compared after conversion to strings, so two raw
                                    // values that convert to the same string count once.
                                    val value: String = SparkUtils.getNewValueWithJson(row.getAs(fieldName))
                                    arr += value
                                }
                                arr.toIterator
                            }).distinct().count()

                            println(s"$fieldName:$distinctCount")
                        }
                    })
                }
            }

            //获取累加器
            val fieldAcc: Map[String, Map[String, Object]] = getAcc(sc, fieldCalItems)
            //累加
            doAcc(data, fieldAcc, fieldNames)

            //若有TopN，则计算
            if (fieldCalItems.exists(_._2.exists(_.startsWith(QcConstants.TOP)))) {
                // The top-N accumulators must already hold their per-value counts from doAcc,
                // which ran just above.
                val jsonArray: JSONArray = doCalTopN(sc, fieldAcc)
                println(jsonArray.toJSONString)
            }

            // Reads accumulator values on the driver after doAcc's action has finished. Blank and
            // entry counts come out as longs, and the SUM entry as its average, the sum divided by
            // the number of values added. Any other item, such as a top-N accumulator, prints as
            // the string null.
            val v1 = fieldAcc.map(f => {
                val field: String = f._1
                val calValue = f._2.filter(_._2 != null).map(t => {
                    val calItem: String = t._1
                    val value: Any = if (calItem == QcConstants.BLANKS_COUNT) {
                        //为空的记录数
                        t._2.asInstanceOf[LongAccumulator].value

                    } else if (calItem == QcConstants.ENTRIES_COUNT) {
                        //总记录数
                        t._2.asInstanceOf[LongAccumulator].value

                    } else if (calItem == QcConstants.SUM) {
                        //平均值
                        t._2.asInstanceOf[DoubleAccumulator].avg

                    } else {
                        "null"
                    }
                    (calItem, value.toString)
                })
                (field, calValue)
            })
            println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + v1)

            //如果有标准差，第二次累加
            if (fieldCalItems.exists(_._2.exists(_.contains(QcConstants.STDDEV)))) {

                //获取累加器
                val fieldAccStep2: Map[String, Map[String, StddevAccumulator]] = getAccStep2(sc, fieldCalItems, fieldAcc)

                //累加
                doAccStep2(data, fieldAccStep2, fieldNames)
                // getAccStep2 keeps only STDDEV keys, so each printed entry is a standard
                // deviation and fields without one print an empty map.
                val v2 = fieldAccStep2.map(f => {
                    val field: String = f._1
                    val calValue = f._2.filter(_._2 != null).map(t => {
                        val calItem: String = t._1
                        val value: Any = if (calItem == QcConstants.STDDEV) {
                            //标准差
                            t._2.value

                        } else {
                            "null"
                        }
                        (calItem, value.toString)
                    })
                    (field, calValue)
                })
                println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% " + v2)

            }
        } finally {
            // Placed in finally so the session is released even when parameter reading or a job
            // throws.
            spark.stop()
        }
    }

    /**
      * 累加
      */
    def doAcc(data: RDD[Row], fieldAcc: Map[String, Map[String, Object]], fieldNames: Array[String]): Unit = {
        // fieldAcc is captured in the closure, so executors update serialized copies of the
        // accumulators, and Spark merges them into the driver's values once this action completes.
        data.foreachPartition(it => {
            while (it.hasNext) {
                val row: Row = it.next()
                //每个字段的原始值
                val fieldAndValue: Map[String, Object] = row.getValuesMap[Object](fieldNames)

                //遍历每个字段进行统计分析
                for ((field, value) <- fieldAndValue) {
                    // One converted string feeds every item of the field, so the blank check, the
                    // numeric check and the top-N key all see the same input.
                    val newValue: String = SparkUtils.getNewValueWithJson(value)
                    // Columns with no requested items have no entry here and are skipped.
                    val map: Map[String, Object] = fieldAcc.getOrElse(field, null)

                    //判断是否需要统计平均值，因为一个字段只需要所有值累加一次，所以用此变量判断
                    var avgFlag: Boolean = false
                    //对每个字段的每个统计项进行累加计算
                    if (map != null) {
                        map.foreach(t => {
                            val calItem: String = t._1
                            if (calItem == QcConstants.BLANKS_COUNT) {
                                //为空的记录数
                                if (StringUtils.isBlank(newValue)) {
                                    // isBlank counts null, empty and whitespace-only strings, so "
                                    // " is counted as blank.
                                    t._2.asInstanceOf[LongAccumulator].add(1L)
                                }
                            } else if (calItem == QcConstants.ENTRIES_COUNT) {

                                //总记录数
                                t._2.asInstanceOf[LongAccumulator].add(1L)

                            } else if (calItem == QcConstants.SUM) {

                                //平均值
                                if (!avgFlag && t._2 != null) {

                                    // Non-numeric values are left out of both the sum and the
                                    // count, so the mean covers only numeric rows: "2", "abc" and
                                    // "4" give a sum of 6 over 2 adds, an average of 3.0.
                                    if (SparkUtils.isDouble(newValue)) {
                                        t._2.asInstanceOf[DoubleAccumulator].add(newValue.toDouble)
                                        //将标志置为true，防止重复累加
                                        avgFlag = true
                                    }
                                }
                            } else if (calItem.startsWith(QcConstants.TOP)) {
                                //TopN
                                if (StringUtils.isNotBlank(newValue)) {
                                    // Blank values never reach the top-N accumulator, so they
                                    // cannot appear among the most frequent values.
                                    t._2.asInstanceOf[TopNAccumulatorStep1].add(newValue)
                                }
                            }
                        })
                    }
                }
            }
        })
    }

    /**
      * 累加
      */
    def doAccStep2(data: RDD[Row], fieldAccStep2: Map[String, Map[String, StddevAccumulator]], fieldNames: Array[String]): Unit = {
        // Second full pass over the cached rows; it needs the accumulators that getAccStep2
        // registered, seeded with the first-pass means.
        data.foreachPartition(it => {
            while (it.hasNext) {
                val row: Row = it.next()
                //每个字段的原始值
                val fieldAndValue: Map[String, Object] = row.getValuesMap[Object](fieldNames)

                //遍历每个字段进行统计分析
                for ((field, value) <- fieldAndValue) {

                    val newValue: String = SparkUtils.getNewValueWithJson(value)
                    val map: Map[String, StddevAccumulator] = fieldAccStep2.getOrElse(field, null)

                    if (map != null) {
                        map.foreach(t => {
                            if (t._1 == QcConstants.STDDEV) {
                                // Uses the same numeric filter as the SUM pass, so deviations
                                // cover the same rows that produced the mean.
                                if (SparkUtils.isDouble(newValue)) {
                                    t._2.add(newValue.toDouble)
                                }
                            }
                        })
                    }
                }
            }
        })
    }

    /**
      * 获取累加器
      */
    def getAcc(sc: SparkContext, fieldCalItems: mutable.Seq[(String, Array[String])]): Map[String, Map[String, Object]] = {
        //标准差 = sqrt( ∑(每个值-平均数)^2 ÷ 数据个数 )  根据公式，需要先把所有加工内容计算完成才能计算标准差，所以分两步累加
        fieldCalItems.map {
            // STDDEV and MEAN both map to one SUM accumulator stored under the SUM key. The
            // per-field flag makes the second of them yield null, so items [MEAN, STDDEV] produce
            // a single SUM entry.
            case (fieldName, calItems) => {
                //判断是否需要统计平均值，因为一个字段只需要所有值累加一次，所以用此变量判断
                var avgFlag: Boolean = false

                val accTuple: Map[String, Object] = calItems.map(item => {
                    val tuple: (String, Object) = if (item == QcConstants.BLANKS_COUNT) {
                        //为空的记录数
                        (item, sc.longAccumulator(s"qc_fields_blanks_$fieldName"))

                    } else if (item == QcConstants.ENTRIES_COUNT) {
                        //总记录数
                        (item, sc.longAccumulator(s"qc_fields_entries_$fieldName"))

                    } else if (item == QcConstants.STDDEV || item == QcConstants.MEAN) {
                        //平均值（标准差也需要先求平均值）
                        if (avgFlag) {
                            null
                        } else {
                            avgFlag = true
                            (QcConstants.SUM, sc.doubleAccumulator(s"qc_fields_sum_$fieldName"))
                        }

                    } else if (item.startsWith(QcConstants.TOP)) {
                        //TopN
                        val n: String = item.substring(item.indexOf(QcConstants.TOP) + QcConstants.TOP.length)
                        // A custom accumulator must be registered with the SparkContext before a
                        // job uses it, unlike the long and double ones, which their factory
                        // methods register. The text after the top prefix goes into the
                        // accumulator's name only.
                        val step1 = new TopNAccumulatorStep1
                        sc.register(step1, s"qc_fields_top${n}_step1_$fieldName")

                        (item, step1)

                    } else {
                        // Unrecognised item names yield null, which the filter below drops, so
                        // they get no accumulator and no output.
                        null
                    }

                    tuple
                }).filter(_ != null).toMap

                (fieldName, accTuple)
            }
        }.toMap
    }

    /**
      * 获取累加器
      */
    def getAccStep2(sc: SparkContext, fieldCalItems: mutable.Seq[(String, Array[String])], fieldAcc: Map[String, Map[String, Object]]): Map[String, Map[String, StddevAccumulator]] = {
        // Builds only STDDEV accumulators, so a field without STDDEV maps to an empty map. getAcc
        // gives every listed field an entry, so looking up fieldAcc by field name does not fail.
        fieldCalItems.map {
            case (fieldName, calItems) => {

                val accTuple: Map[String, StddevAccumulator] = calItems.map(item => {
                    val tuple: (String, StddevAccumulator) = if (item == QcConstants.STDDEV) {
                        //平均值
                        val avgAcc: Object = fieldAcc(fieldName).getOrElse(QcConstants.SUM, null)
                        // With no SUM entry for the field, no standard deviation accumulator is
                        // created.
                        if (avgAcc == null) {
                            null
                        } else {
                            // The mean is read once here and passed in as a fixed value, so it
                            // must come from a completed first pass. It is NaN when no numeric
                            // value was added, because the average is then 0.0 divided by 0.
                            val stddevAcc = new StddevAccumulator(avgAcc.asInstanceOf[DoubleAccumulator].avg)
                            sc.register(stddevAcc, s"qc_fields_sum_$fieldName")

                            (item, stddevAcc)
                        }

                    } else {
                        null
                    }
                    tuple
                }).filter(_ != null).toMap

                (fieldName, accTuple)
            }
        }.toMap
    }

    /**
      * 获取hive数据
      */
    def getHiveData(spark: SparkSession, database: String, table: String, partition: String, fraction: java.lang.Double): (RDD[Row], Array[String]) = {
        // Partition conditions are separated by "/": "a=1/b=2" becomes " and a=1 and b=2" after
        // "where 1=1". A null or blank spec adds nothing, and the whole table is read.
        val partitionCond: String = if (partition == null) {
            ""
        } else {
            //条件语句不为空，则加and
            val str: String = partition.replaceAll("/", " and ")
            if (StringUtils.isNotBlank(str)) {
                " and " + str
            } else {
                str
            }
        }

        // stripMargin strips everything up to each "|", leaving the select, from, where and
        // partition condition on separate lines.
        val sql: String =
            s"""select *
         |from $database.$table
         |where 1=1
         |$partitionCond""".stripMargin

        logger.info(sql)

        // Samples without replacement at the given fraction; a null fraction or exactly 1 reads
        // every row. The sampled row count only approximates the fraction times the total.
        val data: DataFrame = if (fraction != null && 1 != fraction) {
            spark.sql(sql).sample(false, fraction)
        } else {
            spark.sql(sql)
        }

        val fieldNames: Array[String] = data.schema.fieldNames
        // Cached because every unique-count job and both accumulator passes scan these rows;
        // without it, each scan would re-run the Hive query.
        val dataRdd: RDD[Row] = data.rdd.cache()
        (dataRdd, fieldNames)
    }

    /**
      * 获取检测项
      */
    def getFieldCalItems(params: JSONObject): mutable.Seq[(String, Array[String])] = {
        import scala.collection.JavaConversions._
        // JavaConversions lets the fastjson array, a Java list, be mapped as a Scala buffer, which
        // is the mutable.Seq returned. Each element is cast to a JSON object holding a field name
        // and its array of item names.
        params.getJSONArray(QcConstants.FIELD).map(field => {
            val field_ : JSONObject = field.asInstanceOf[JSONObject]
            val fieldName: String = field_.getString(QcConstants.FIELD_NAME)
            val calItems: Array[String] = field_.getJSONArray(QcConstants.CAL_ITEMS).map(f => f.toString).toArray
            (fieldName, calItems)
        })
    }

    /**
      * 计算TOPN
      */
    def doCalTopN(sc: SparkContext, fieldAcc: Map[String, Map[String, Object]]): JSONArray = {
        import scala.collection.JavaConversions._

        //先过滤出有topn计算项的字段
        val result: immutable.Iterable[JSONObject] = fieldAcc.filter(_._2.exists(_._1.startsWith(QcConstants.TOP)))
          .map(f => {
              val fieldName: String = f._1
              val calAcc: Map[String, Object] = f._2

              //TopN的值和累加器
              val arr: Array[(String, Object)] = calAcc.filter(_._1.startsWith(QcConstants.TOP)).toArray
              // Only the first top-prefixed item in the map's iteration order is used, so a field
              // asking for two different sizes gets one result.
              val t: (String, Object) = arr(0)
              //TopN统计项的名称
              val topNName: String = t._1
              //获取TopN的数量N
              val topN: Int = topNName.substring(topNName.indexOf(QcConstants.TOP) + QcConstants.TOP.length).toInt
              //通过累加器获取最终保存结果的map
              val accValue: Array[(String, Long)] = t._2.asInstanceOf[TopNAccumulatorStep1].value.toArray
              //并行化并取出现次数最多的前N个
              val topNData: Array[JSONObject] = sc.makeRDD(accValue)
                .mapPartitions(it => {
                //取每个分区内的topn
                val minHeap = new PriorityQueue[(String, Long)](topN, new Comparator[(String, Long)]() {
                    // Ordering by ascending count puts the smallest count at the head, so poll
                    // drops the least frequent entry.
                    override def compare(o1: (String, Long), o2: (String, Long)): Int = (o1._2 - o2._2).toInt
                })

                while (it.hasNext) {
                    val tuple: (String, Long) = it.next()
                    minHeap.add(tuple)
                    // Keeps at most topN entries per partition. With topN 2 and counts (a,5),
                    // (b,3), (c,7), adding c makes the size 3, and poll removes b, leaving a and
                    // c.
                    if (minHeap.size > topN) {
                        minHeap.poll()
                    }
                }

                // The queue iterates in heap order, not sorted order, so the sortBy below orders
                // all partitions' survivors by descending count. In the example, take(2) then
                // yields c with 7 and a with 5.
                minHeap.toIterator
            })
              .sortBy(_._2, ascending = false)
              .take(topN)
              .map(entry => {
                  // Each entry becomes a one-key object mapping the value to its count, so a
                  // field's list looks like [{"c":7},{"a":5}].
                  val jObj: JSONObject = new JSONObject()
                  jObj.put(entry._1, entry._2)
                  jObj
              })

            //构造json结构
            val jsonArr: JSONArray = new JSONArray(topNData.toList)
            // Nests the field's list under its name; fields without a top-N item are filtered out
            // above and do not appear.
            val jsonObj: JSONObject = new JSONObject()
            jsonObj.put(fieldName, jsonArr)
            jsonObj
        })

        // Collects every top-N field's object into one array for printing.
        new JSONArray(result.toList)
    }
}
