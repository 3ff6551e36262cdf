/*
 * Keeps the topN pairs with the largest Long values across Spark tasks in a fixed-size MinHeap
 * whose root is the smallest value kept. Each add competes only against that root. Merge replays
 * every entry of the other heap through add, so merged results follow the same top-N rule.
 */
package com.mob.accumulator

import com.mob.bean.MinHeap
import org.apache.spark.util.AccumulatorV2

class TopNAccumulatorStep3(topN: Int) extends AccumulatorV2[(String, Long), MinHeap] {

  /**
   * This is a def, so each call builds a fresh array of topN ("", 0) slots; any positive count can
   * displace one of them.
   */
  private def placeholders: Array[(String, Long)] = Array.fill(topN)(("", 0L))

  private var minHeap: MinHeap = new MinHeap(placeholders)

  override def isZero: Boolean = minHeap.isZero

  override def copy(): AccumulatorV2[(String, Long), MinHeap] = {
    val newAcc = new TopNAccumulatorStep3(topN)
    // The copy holds the same heap object as this accumulator, not a new one.
    newAcc.minHeap = this.minHeap
    newAcc
  }

  override def reset(): Unit = this.minHeap = new MinHeap(placeholders)

  override def add(v: (String, Long)): Unit = {
    // The test is strictly greater: with kept counts 3 and 7, adding 3 is ignored and adding 5
    // replaces 3.
    if (v._2 > this.minHeap.getRoot._2) {
      this.minHeap.newRoot(v)
    }
  }

  override def merge(other: AccumulatorV2[(String, Long), MinHeap]): Unit = {
    val data = other.value.getData.iterator
    while (data.hasNext) {
      val t = data.next()
      add(t)
    }
  }

  override def value: MinHeap = this.minHeap
}
