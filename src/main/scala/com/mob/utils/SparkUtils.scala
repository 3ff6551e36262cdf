/*
 * Holds helpers for Spark jobs: building Hive-enabled SparkSessions, which run on a local master
 * when the system property local is "1"; turning a Properties file into nested JSON parameters;
 * and converting Spark SQL cell values, arrays and structs, into JSON strings or Java lists for
 * output.
 */
package com.mob.utils

import com.alibaba.fastjson.{JSONArray, JSONObject}
import org.apache.commons.lang3.StringUtils
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.util.Try

object SparkUtils {

  def createSpark(appName: String): SparkSession = {
    val conf = new SparkConf()
    conf.setAppName(appName)
    if ("1".equals(System.getProperty("local"))) {
      conf.setMaster("local")
    }
    SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
  }

  def createSpark(appName: String, params: Map[String, String]): SparkSession = {
    val conf = new SparkConf()
    conf.setAppName(appName)
    if ("1".equals(System.getProperty("local"))) {
      conf.setMaster("local")
    }
    // A null or empty map leaves the configuration with only the name and master.
    if (params != null && params.nonEmpty) {
      conf.setAll(params)
    }
    SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
  }

  // Keys of the form "a.b" become nested objects; comma-separated values (without "{") become arrays
  def propertyToJson(prop:java.util.Properties):JSONObject = {
    val names = prop.stringPropertyNames()
    val parentJson = new JSONObject()
    names.foreach(name => {
      if(name.contains(".")){
        // Only the first two segments are used, so "a.b.c" is stored under key "a", subkey "b".
        val split = name.split("\\.")
        val first = split(0)
        val second = split(1)
        var childJson:JSONObject = null
        // The first key "a.x" creates the child object and later keys such as "a.y" add to it.
        if(parentJson.getJSONObject(first) == null){
          val temp = new JSONObject()
          parentJson.put(first,temp)
          childJson = temp
        }else{
          childJson = parentJson.getJSONObject(first)
        }
        val value = prop.getProperty(name)
        // "x,y" becomes ["x","y"], while "{x,y}" stays a plain string.
        if(value.contains(",") && !value.contains("{")){
          childJson.put(second,new JSONArray(value.split(",").toList))
        }else{
          childJson.put(second,value)
        }
      }else{
        val value = prop.getProperty(name)
        if(value.contains(",") && !value.contains("{")) {
          parentJson.put(name, new JSONArray(value.split(",").toList))
        }else{
          parentJson.put(name, value)
        }
      }
    })
    parentJson
  }

  /**
   * Returns "" for null, blank text, an empty array or a struct with no fields; struct fields are
   * turned into strings, with null fields becoming "".
   */
  def getNewValueWithJson(value: Any):String = {
    value match {
      case data: scala.collection.mutable.WrappedArray[_] =>
        val jsonArr = new JSONArray()
        data foreach (v => {
          val jv = v match {
            case row: GenericRowWithSchema =>
              val jsonObject = new JSONObject()
              for (field <- row.schema.fields) {
                val jsonName = field.name
                val jsonValue = if (row.getAs(jsonName) != null) row.getAs(jsonName).toString else ""
                jsonObject.put(jsonName, jsonValue)
              }
              jsonObject
            // Elements other than structs are stored as their toString.
            case _ => v.toString
          }
          jsonArr.add(jv)
        })
        // An empty array yields "" rather than "[]".
        if(jsonArr.size()>0) jsonArr.toJSONString else ""
      case value: GenericRowWithSchema =>
        val jsonObject = new JSONObject()
          for (field <- value.schema.fields) {
            val jsonName = field.name
            val jsonValue = if (value.getAs(jsonName) != null) value.getAs(jsonName).toString else ""
            jsonObject.put(jsonName, jsonValue)
          }
        if(jsonObject.size()>0) jsonObject.toJSONString else ""
      // A value of "  " yields "", and 42 yields "42".
      case _ => if(value != null && StringUtils.isNotBlank(value.toString)) value.toString else ""
    }
  }

  // The numeric items (mean, stddev, max, min, percentiles) take only values that parse as a double,
  // so blanks and text such as "n/a" are left out instead of failing the task.
  def isDouble(value: String): Boolean = StringUtils.isNotBlank(value) && Try(value.toDouble).isSuccess

  /**
   * Turns array values into a java.util.List, and returns any other value, null included,
   * unchanged.
   */
  def getNewValueWithArray(value: Object):Object = {
    value match {
      case data: scala.collection.mutable.WrappedArray[_] =>
        data.toList.asJava
      case _ => value
    }
  }
}
