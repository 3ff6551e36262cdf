/*
 * Gathers every added value from all tasks into one buffer. value then sorts the buffer and
 * returns percentileNum-1 cut points that split the data into percentileNum equal parts,
 * interpolating between neighbours where a cut falls between two positions.
 */
package com.mob.accumulator

import org.apache.spark.util.AccumulatorV2

import scala.collection.mutable

class PercentileAccumulator(percentileNum: Int)  extends AccumulatorV2[Array[Double],Array[Double]]{

  private val _percentileNum = percentileNum

  private var _arr: mutable.ArrayBuffer[Double] = mutable.ArrayBuffer[Double]()

  override def isZero: Boolean = {
    _arr.isEmpty
  }

  override def copy(): AccumulatorV2[Array[Double], Array[Double]] = {
    val newAcc = new PercentileAccumulator(_percentileNum)
    // The copy holds the same buffer object, so values added through either instance appear in
    // both.
    newAcc._arr = this._arr
    newAcc
  }

  override def reset(): Unit = {
    _arr = mutable.ArrayBuffer[Double]()
  }

  override def add(v: Array[Double]): Unit = {
    _arr ++= v
  }

  override def merge(other: AccumulatorV2[Array[Double], Array[Double]]): Unit = {
    val o = other.asInstanceOf[PercentileAccumulator]
    _arr ++=  o._arr
  }

  override def value: Array[Double] = {
    val arr = _arr.sorted
    // When there are fewer values than parts, the buffer comes back as collected, with no cut
    // points.
    if(percentileNum > (_arr.size)) {
      _arr.toArray
    } else {
      val percentileIndexArr = for (i <- 1 until _percentileNum) yield {
        // This is the zero-based position of the i-th cut; 4 parts over 7 values give positions 1,
        // 3 and 5.
        1.0 * i * (arr.length + 1) / _percentileNum -1
      }
      // linear interpolation between the two neighbouring sorted values
      val percentileResult = percentileIndexArr.map(i => {
        if (i == i.toInt) {
          arr(i.toInt)
        } else {
          val n = i.toInt+1
          val m = i.toInt
          // The fractional part weights the upper neighbour, so position 1.5 averages arr(1) and
          // arr(2) equally.
          val a = i-m
          arr(m)*(1-a) + arr(n)*a
        }
      }
      )
      percentileResult.toArray
    }

  }
}
