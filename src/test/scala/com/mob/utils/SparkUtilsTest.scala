/*
 * Tests the SparkUtils converters. One turns a Properties file into the job's JSON parameters; the
 * others render Spark cell values, arrays and structs either as JSON text or as Java lists.
 */
package com.mob.utils

import java.util.Properties

import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable.WrappedArray

class SparkUtilsTest {

  /**
   * A struct whose second field is null, used to check how blanks are rendered inside JSON.
   */
  private val struct = new GenericRowWithSchema(Array[Any]("a", null),
    StructType(Seq(StructField("k", StringType), StructField("n", IntegerType))))

  /**
   * A key is split at its first two dots only, so a.d.e ends up as d = z inside a. The trailing
   * comma in x,y, adds no empty element, and the JSON in fields stays a plain string.
   */
  @Test def propertyToJsonNestsDottedKeysAndSplitsCommaLists(): Unit = {
    val prop = new Properties()
    prop.setProperty("type", "field")
    prop.setProperty("list", "x,y,")
    prop.setProperty("a.b", "1")
    prop.setProperty("a.c", "x,y")
    prop.setProperty("a.d.e", "z")
    prop.setProperty("fields", """[{"fieldName":"id"},{"fieldName":"v"}]""")
    val json = SparkUtils.propertyToJson(prop)
    assertEquals("field", json.getString("type"))
    assertEquals(List("x", "y").asJava, json.getJSONArray("list"))
    val a = json.getJSONObject("a")
    assertEquals("1", a.getString("b"))
    assertEquals(List("x", "y").asJava, a.getJSONArray("c"))
    assertEquals("z", a.getString("d"))
    assertEquals(prop.getProperty("fields"), json.getString("fields"))
  }

  /**
   * Array elements become JSON strings, and a null struct field becomes an empty string. An empty
   * array, null and whitespace all give the empty string.
   */
  @Test def getNewValueWithJsonWritesArraysAndStructsAsJsonAndBlanksAsEmpty(): Unit = {
    assertEquals("""["1","2"]""", SparkUtils.getNewValueWithJson(WrappedArray.make(Array(1, 2))))
    assertEquals("""[{"k":"a","n":""}]""", SparkUtils.getNewValueWithJson(WrappedArray.make(Array(struct))))
    assertEquals("", SparkUtils.getNewValueWithJson(WrappedArray.make(Array[Int]())))
    assertEquals("""{"k":"a","n":""}""", SparkUtils.getNewValueWithJson(struct))
    assertEquals("", SparkUtils.getNewValueWithJson(null))
    assertEquals("", SparkUtils.getNewValueWithJson(" "))
    assertEquals("3.5", SparkUtils.getNewValueWithJson(3.5))
  }

  /**
   * Arrays become Java lists, while a struct row is returned as the same instance.
   */
  @Test def getNewValueWithArrayGivesJavaListsAndPassesOtherValues(): Unit = {
    assertEquals(List(1, 2).asJava, SparkUtils.getNewValueWithArray(WrappedArray.make(Array(1, 2))))
    assertSame(struct, SparkUtils.getNewValueWithArray(struct))
  }
}
