/*
 * Tracks the largest Double seen across Spark tasks; add and merge both keep the greater of two
 * values, so the result does not depend on merge order.
 */
package com.mob.accumulator

import org.apache.spark.util.AccumulatorV2

class MaxAccumulator extends AccumulatorV2[Double, Double] {

    /**
     * Starts at the smallest finite Double so the first added value replaces it; isZero and reset
     * rely on the same sentinel.
     */
    private var _max = Double.MinValue

    override def isZero: Boolean = {
      _max == Double.MinValue
    }

    override def copy(): AccumulatorV2[Double, Double] = {
      val newAcc = new MaxAccumulator()
      newAcc._max = this._max
      newAcc
    }

    override def reset(): Unit = {
      _max = Double.MinValue
    }

    override def add(v: Double): Unit = {
      _max = if(_max>v) _max else v
    }

    override def merge(other: AccumulatorV2[Double, Double]): Unit = {
      val o = other.asInstanceOf[MaxAccumulator]
      _max = if(_max>o._max) _max else o._max
    }

    override def value: Double = {
      _max
    }
}
