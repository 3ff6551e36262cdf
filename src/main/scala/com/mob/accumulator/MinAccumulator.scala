/*
 * Tracks the smallest Double seen across Spark tasks; add and merge both keep the lesser of two
 * values, so the result does not depend on merge order.
 */
package com.mob.accumulator

import org.apache.spark.util.AccumulatorV2

class MinAccumulator extends AccumulatorV2[Double, Double] {

    /**
     * Starts at the largest Double so the first added value replaces it; adds of 7 then 3 leave 3.
     */
    private var _min = Double.MaxValue

    override def isZero: Boolean = {
      _min == Double.MaxValue
    }

    override def copy(): AccumulatorV2[Double, Double] = {
      val newAcc = new MinAccumulator()
      newAcc._min = this._min
      newAcc
    }

    override def reset(): Unit = {
      _min = Double.MaxValue
    }

    override def add(v: Double): Unit = {
      _min = if(_min<v) _min else v
    }

    override def merge(other: AccumulatorV2[Double, Double]): Unit = {
      val o = other.asInstanceOf[MinAccumulator]
      _min = if(_min<o._min) _min else o._min
    }

    override def value: Double = {
      _min
    }
}
