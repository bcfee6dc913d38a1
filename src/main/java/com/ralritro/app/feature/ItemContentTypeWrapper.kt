package com.ralritro.app.feature

import com.ralritro.app.data.Computer

/** Hands a contentType lookup by index on to the contentType function of the item at that index. */
private class ItemContentTypeWrapper(
  private val contentType: (Computer) -> Any?,
  private val items: List<Computer>,
) : (Int) -> Any? {
  /**
   * index must be within items. A null result is passed through.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
