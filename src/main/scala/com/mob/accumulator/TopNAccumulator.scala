/*
 * Keeps the topN (key, count) pairs with the largest counts as a Spark accumulator. Both add and
 * merge enqueue into one heap and drop the smallest count once its size passes topN.
 */
package com.mob.accumulator

import org.apache.spark.util.AccumulatorV2

import scala.collection.mutable

class TopNAccumulator(topN: Int)extends AccumulatorV2[ (String, Long), mutable.PriorityQueue[ (String, Long)]]{

  private val _topN = topN
  //小顶堆 ， 运用优先队列来实现
  implicit val ord: Ordering[ (String, Long)] = Ordering.by[ (String, Long), Long](_._2).reverse

  private var minHeap = new mutable.PriorityQueue[ (String, Long)]

  override def isZero: Boolean = {minHeap.isEmpty}

  override def copy(): AccumulatorV2[ (String, Long), mutable.PriorityQueue[ (String, Long)]] = {
    val newAcc = new TopNAccumulator(_topN)
    newAcc.minHeap = minHeap
    newAcc
  }

  override def reset(): Unit = {
    minHeap = new mutable.PriorityQueue[ (String, Long)]
  }

  override def add(v: (String, Long)): Unit = {
    minHeap.enqueue(v)
    //堆中元素个数超过topN时移除最小的元素
    if(minHeap.length >topN){
      minHeap.dequeue()
    }
  }

  override def merge(other: AccumulatorV2[ (String, Long), mutable.PriorityQueue[ (String, Long)]]): Unit = {
    // Re-inserts the other side's entries under the same topN bound.
    val data = other.value.toIterator
    while (data.hasNext){
      val t = data.next()
      minHeap.enqueue(t)
      if(minHeap.length >topN){
        minHeap.dequeue()
      }
    }
  }

  override def value: mutable.PriorityQueue[ (String, Long)] = {
    minHeap
  }
}
