/*
 * Checks that MinHeap keeps the pair with the smallest count at its root, both after building from
 * an array and after newRoot swaps out the root.
 */
package com.mob.bean

import org.junit.Assert._
import org.junit.Test

class MinHeapTest {

  @Test def smallestCountIsTheRootAfterBuildAndAfterEachNewRoot(): Unit = {
    val heap = new MinHeap(Array("a" -> 5L, "b" -> 3L, "c" -> 8L, "d" -> 1L, "e" -> 4L))
    assertEquals("d" -> 1L, heap.getRoot)
    // Replacing the root d (1) with f (6) lets b (3) rise; replacing b with g (7) then brings e
    // (4) up.
    heap.newRoot("f" -> 6L)
    assertEquals("b" -> 3L, heap.getRoot)
    heap.newRoot("g" -> 7L)
    assertEquals("e" -> 4L, heap.getRoot)
    assertEquals(Set(4L, 5L, 6L, 7L, 8L), heap.getData.map(_._2).toSet)
    // a root whose only child is a left one
    assertEquals("b" -> 1L, new MinHeap(Array("a" -> 5L, "b" -> 1L)).getRoot)
  }
}
