/*
 * An array-backed binary min-heap ordered by the Long of each pair, heapified in place when it is
 * constructed. Its size never changes: newRoot overwrites the smallest element and sifts it down,
 * which lets a caller keep only the largest values seen.
 */
package com.mob.bean

class MinHeap(var data: Array[(String, Long)]) extends Serializable {

  buildHeap()

  private def buildHeap(): Unit = {
    // Bottom-up heapify starts at the last node that has a child; for 5 elements that is index 1,
    // then index 0.
    var i: Int = (data.length / 2) - 1
    while (i >= 0) {
      siftDown(i)
      i = i - 1
    }
  }

  private def siftDown(index: Int): Unit = {
    var i = index
    var break = false
    while (!break) {
      var smallerChild = 0
      val leftIdx = left(i)
      val rightIdx = right(i)
      // Without a right child, a left child can only be the last element, a leaf, so one
      // comparison ends the sift.
      if (rightIdx >= data.length) {
        // only a left child may remain
        if (leftIdx < data.length) {
          if (data(i)._2 > data(leftIdx)._2) {
            swap(i, leftIdx)
          }
        }
        return
      } else {
        smallerChild = min(leftIdx, rightIdx)
      }
      if (data(i)._2 <= data(smallerChild)._2) {
        break = true
      } else {
        swap(i, smallerChild)
        i = smallerChild
      }
    }
  }

  private def min(i: Int, j: Int): Int = {
    // On a tie the right child is chosen.
    if (data(i)._2 >= data(j)._2) {
      return j
    }
    i
  }

  /**
   * Zero-based children sit at 2i+1 and 2i+2, computed with shifts: for i=1, left is 3 and right
   * is 4.
   */
  private def left(i: Int) = ((i + 1) << 1) - 1

  private def right(i: Int) = (i + 1) << 1

  private def swap(i: Int, j: Int): Unit = {
    val temp = data(i)
    data(i) = data(j)
    data(j) = temp
  }

  def newRoot(root: (String, Long)): Unit = {
    data(0) = root
    siftDown(0)
  }

  def getRoot: (String, Long) = data(0)

  def getData: Array[(String, Long)] = this.data

  def isZero: Boolean = true

  override def toString(): String = data.mkString(",")
}
