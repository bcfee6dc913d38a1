package com.ralritro.app.feature

import com.ralritro.app.data.Computer

/** Hands a key lookup by index on to the key function of the item at that index. */
private class ItemKeyWrapper(
  private val key: (Computer) -> Any,
  private val items: List<Computer>,
) : (Int) -> Any {
  /**
   * index must be within items, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
