/*
 * Unit tests for the Spark accumulators: average, deviation around a given mean, min, max,
 * percentiles, top-N and the three top-N steps. Most tests fill two instances, merge the second
 * into the first the way the driver combines task copies, and check the merged value. They also
 * check that copyAndReset yields a zero accumulator; for the percentile and step-one counters, the
 * original must keep its values afterwards.
 */
package com.mob.accumulator

import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

class AccumulatorsTest {

  /**
   * Merging combines sums and counts rather than averages: (2 + 4 + 9) / 3 = 5, not the mean of 3
   * and 9. The reset copy holds no values, and its average is NaN rather than 0.
   */
  @Test def avgMergesSumsAndCounts(): Unit = {
    val a = new AvgAccumulator
    Seq(2.0, 4.0).foreach(a.add)
    val b = new AvgAccumulator
    b.add(9)
    a.merge(b)
    assertEquals(5.0, a.value, 0)
    val zero = a.copyAndReset()
    assertTrue(zero.isZero)
    assertTrue(zero.value.isNaN)
  }

  /**
   * With the mean fixed at 5, the values 3 and 7 each deviate by 2. That gives (4 + 4) / 2 = 4 and
   * a root of 2.0, so the sum of squares is divided by n, not n - 1.
   */
  @Test def stddevIsThePopulationDeviationAroundTheGivenMean(): Unit = {
    val a = new StddevAccumulator(5)
    a.add(3)
    val b = new StddevAccumulator(5)
    b.add(7)
    a.merge(b)
    assertEquals(2.0, a.value, 0)
    assertTrue(a.copyAndReset().isZero)
  }

  /**
   * Merging an empty min or max must leave the value alone. So an empty min cannot start at 0,
   * which would beat 3, and an empty max cannot start at 0, which would beat -3.
   */
  @Test def minAndMaxStartFromTheirIdentityNotZero(): Unit = {
    val min = new MinAccumulator
    Seq(5.0, 3.0).foreach(min.add)
    val otherMin = new MinAccumulator
    otherMin.add(4)
    min.merge(otherMin)
    min.merge(new MinAccumulator)
    assertEquals(3.0, min.value, 0)
    val max = new MaxAccumulator
    Seq(-5.0, -3.0).foreach(max.add)
    max.merge(new MaxAccumulator)
    assertEquals(-3.0, max.value, 0)
    // Spark checks that copyAndReset gives a zero value
    assertTrue(min.copyAndReset().isZero)
    assertTrue(max.copyAndReset().isZero)
  }

  /**
   * Nine values 1..9 are split over two instances and sorted only when the value is read. Quartile
   * position 1.5 lies halfway between 2 and 3, giving 2.5.
   */
  @Test def percentileInterpolatesOrReturnsTooFewValuesAsAdded(): Unit = {
    val a = new PercentileAccumulator(4)
    a.add(Array[Double](9, 1, 8, 2, 7))
    val b = new PercentileAccumulator(4)
    b.add(Array[Double](3, 6, 4, 5))
    a.merge(b)
    // 1..9: positions 1.5, 4.0 and 6.5
    assertArrayEquals(Array(2.5, 5.0, 7.5), a.value, 0)
    // Spark serializes a copyAndReset() copy into each task; the registered one keeps its values
    assertTrue(a.copyAndReset().isZero)
    assertArrayEquals(Array(2.5, 5.0, 7.5), a.value, 0)
    // With three values for four buckets, there is no interpolation; the values come back
    // unsorted, in the order they were added.
    val few = new PercentileAccumulator(4)
    few.add(Array[Double](3, 1, 2))
    assertArrayEquals(Array[Double](3, 1, 2), few.value, 0)
  }

  /**
   * Each side keeps only its two largest counts. After merging, d with 4 displaces c with 3.
   */
  @Test def topNKeepsTheLargestCountsAcrossMerges(): Unit = {
    val a = new TopNAccumulator(2)
    Seq("a" -> 5L, "b" -> 1L, "c" -> 3L).foreach(a.add)
    val b = new TopNAccumulator(2)
    b.add("d" -> 4L)
    a.merge(b)
    assertEquals(Set("a" -> 5L, "d" -> 4L), a.value.toSet)
    assertTrue(a.copyAndReset().isZero)
  }

  /**
   * Counts are summed per key across the merge: a is 2 + 1 and b is 0 + 3.
   */
  @Test def step1CountsAndMergesAndCopyAndResetKeepsTheCounts(): Unit = {
    val a = new TopNAccumulatorStep1
    Seq("a", "a").foreach(a.add)
    val b = new TopNAccumulatorStep1
    Seq("a", "b", "b", "b").foreach(b.add)
    a.merge(b)
    assertEquals(Map("a" -> 3L, "b" -> 3L), a.value.toMap)
    assertTrue(a.copyAndReset().isZero)
    assertEquals(Map("a" -> 3L, "b" -> 3L), a.value.toMap)
  }

  /**
   * Step two ranks keys by the counts in the map it was given, not by how often they were added.
   * That is why x reports 2 although it was added three times. The key unknown, which is not in
   * the map, is dropped, and y with count 1 loses to z and x.
   */
  @Test def step2KeepsTheKeysWithTheLargestCountsOfItsMap(): Unit = {
    val counts = mutable.Map("x" -> 2L, "y" -> 1L, "z" -> 5L)
    val a = new TopNAccumulatorStep2(2, counts)
    Seq("y", "x", "x").foreach(a.add)
    val b = a.copyAndReset()
    Seq("z", "unknown", "z", "x").foreach(b.add)
    a.merge(b)
    assertEquals(Seq("x" -> 2L, "z" -> 5L), a.value.getData.toSeq.sortBy(_._1))
  }

  /**
   * Keys a and c come in below b's count of 4 while only two places are filled. Once d adds 3, the
   * two kept are b and d.
   */
  @Test def step3TakesOnlyCountsAboveTheSmallestKept(): Unit = {
    val a = new TopNAccumulatorStep3(2)
    Seq("a" -> 1L, "b" -> 4L, "c" -> 0L).foreach(a.add)
    val b = new TopNAccumulatorStep3(2)
    b.add("d" -> 3L)
    a.merge(b)
    assertEquals(Set("b" -> 4L, "d" -> 3L), a.value.getData.toSet)
  }
}
