/*
 * Averages Double values across Spark tasks by keeping a running sum and count. merge adds the
 * partial sums and counts, and value divides them only at the end, so partitions of unequal size
 * are weighted by how many values they hold.
 */
package com.mob.accumulator

import org.apache.spark.util.AccumulatorV2

class AvgAccumulator extends AccumulatorV2[Double, Double] {

    private var _sum = 0.0
    private var _avg = 0.0
    private var _count = 0L
    var mergeNum = 1

    override def isZero: Boolean = {
      _sum == 0.0 && _count == 0
    }

    override def copy(): AccumulatorV2[Double, Double] = {
      val newAcc = new AvgAccumulator()
      newAcc._count = this._count
      newAcc._sum = this._sum
      newAcc._avg = this._avg
      newAcc
    }

    override def reset(): Unit = {
      _sum = 0.0
      _avg = 0.0
      _count = 0L
    }

    override def add(v: Double): Unit = {
      _sum += v
      _count += 1
    }
    
    override def merge(other: AccumulatorV2[Double, Double]): Unit = {
      val o = other.asInstanceOf[AvgAccumulator]
      _sum += o._sum
      _count += o._count
    }

    override def value: Double = {
      // With nothing added, 0.0/0 gives NaN; adds of 2, 4 and 9 give 15/3 = 5.0.
      _sum/_count
    }
}
