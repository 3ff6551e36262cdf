/*
 * Counts how many times each string is added, with one mutable map per task. merge folds another
 * accumulator's map into this one key by key, and value yields the map in the shape
 * TopNAccumulatorStep2 takes as its count table.
 */
package com.mob.accumulator

import org.apache.spark.util.AccumulatorV2

import scala.collection.mutable

class TopNAccumulatorStep1 extends AccumulatorV2[String,mutable.Map[String,Long]]{

  private var buffer = mutable.Map[String,Long]()

  override def isZero: Boolean = {
    buffer.isEmpty
  }

  override def copy(): AccumulatorV2[String, mutable.Map[String, Long]] = {
    val newAcc = new TopNAccumulatorStep1()
    // The copy holds the same map object, so updates through either instance show in both.
    newAcc.buffer = this.buffer
    newAcc
  }

  override def reset(): Unit = {
    buffer = mutable.Map[String,Long]()
  }

  override def add(v: String): Unit = {
    // For a new key, getOrElseUpdate inserts 0, which the next line overwrites with 1.
    val count = buffer.getOrElseUpdate(v, 0L)
    buffer+=(v->(count+1))
  }

  override def merge(other: AccumulatorV2[String, mutable.Map[String, Long]]): Unit = {
    val otherValue: mutable.Map[String, Long] = other.value
    // Takes the union of both key sets so a key held by only one side is still kept, counting the
    // missing side as 0; {a:2} merged with {a:1, b:4} gives {a:3, b:4}.
    val allKey: Iterator[String] = buffer.keySet.union(otherValue.keySet).iterator
    while(allKey.hasNext){
      val key = allKey.next()
      val v1: Long = buffer.getOrElse(key,0L)
      val v2: Long = otherValue.getOrElse(key,0L)
      buffer+=(key->(v1+v2))
    }
  }

  override def value: mutable.Map[String, Long] = {
    buffer
  }

}
