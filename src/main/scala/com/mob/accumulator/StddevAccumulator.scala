/*
 * Computes a population standard deviation around a mean that is fixed at construction, so the
 * average has to be known beforehand. Each task sums squared deviations and counts them, merge
 * adds both, and value takes the square root of their ratio.
 */
package com.mob.accumulator

import org.apache.spark.util.AccumulatorV2

class StddevAccumulator(avg: Double) extends AccumulatorV2[Double, Double] {

    private var _avg = avg
    private var _sum = 0.0
    private var _count = 0L
    private var _stddev = 0.0

    override def isZero: Boolean = {
      _sum == 0.0 && _count == 0
    }

    override def copy(): AccumulatorV2[Double, Double] = {
      val newAcc = new StddevAccumulator(_avg)
      newAcc._count = this._count
      newAcc._sum = this._sum
      newAcc._stddev = this._stddev
      newAcc
    }

    override def reset(): Unit = {
      _sum = 0.0
      _count = 0L
      _stddev = 0.0
    }

    override def add(v: Double): Unit = {
      // With mean 5, adding 2 contributes 9 to the sum.
      val tmp = v - _avg
      _sum += tmp*tmp
      _count += 1
    }
    
    override def merge(other: AccumulatorV2[Double, Double]): Unit = {
      val o = other.asInstanceOf[StddevAccumulator]
      _sum += o._sum
      _count += o._count
    }

    override def value: Double = {
      // Divides by count, not count-1: values 2, 4 and 9 around mean 5 give sqrt(26/3) ≈ 2.94, and
      // an empty accumulator gives NaN.
      math.sqrt(_sum/_count)
    }
}
