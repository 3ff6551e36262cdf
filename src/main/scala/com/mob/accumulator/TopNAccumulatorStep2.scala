/*
 * Picks the topN most frequent strings from counts fixed in advance in fc. Each added string's
 * count is looked up there, and the string replaces the heap root when that count beats the root's
 * and the pair is not already held. The heap starts with topN placeholder entries of count -1.
 * merge replays another heap's strings through add.
 */
package com.mob.accumulator

import com.mob.bean.MinHeap
import org.apache.spark.util.AccumulatorV2

import scala.collection.mutable

class TopNAccumulatorStep2(topN: Int,fc:mutable.Map[String,Long]) extends AccumulatorV2[String,MinHeap]{

  private var fieldAndCount = fc

  //初始化最小堆，里面每个数据放的("",-1)， 个数默认为TopN个
  private def placeholders: Array[(String, Long)] = Array.fill(topN)( ("",-1L) )

  private var minHeap = new MinHeap(placeholders)

  override def isZero: Boolean = minHeap.isZero

  override def copy(): AccumulatorV2[String, MinHeap] = {
    val newAcc = new TopNAccumulatorStep2(topN,fieldAndCount)
    // The copy holds the same heap object, so changes through either instance show in both.
    newAcc.minHeap = this.minHeap
    newAcc
  }

  override def reset(): Unit = {
    minHeap = new MinHeap(placeholders)
  }

  override def add(v: String): Unit = {
    // A string missing from the table counts as 0.
    val count = fieldAndCount.getOrElse(v,0L)
    //判断value是否大于堆顶元素的value，且value不在堆中
    if(count>minHeap.getRoot._2 && !minHeap.getData.contains((v,count))){
      //替换掉堆顶元素
      minHeap.newRoot((v,count))
    }
  }

  override def merge(other: AccumulatorV2[String, MinHeap]): Unit = {
    val data = other.value.getData.iterator
    while (data.hasNext){
      val t = data.next()
      // Only the string is passed on; add re-reads its count from this instance's table, so both
      // sides need the same table for counts to agree.
      add( t._1 )
    }
  }

  override def value: MinHeap = minHeap
}
