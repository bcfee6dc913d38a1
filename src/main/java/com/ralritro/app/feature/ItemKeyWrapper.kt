package com.ralritro.app.feature

import com.ralritro.app.data.Computer

/** 把按下标取 key 转给按元素取 key 的函数。 */
private class ItemKeyWrapper(
  private val key: (Computer) -> Any,
  private val items: List<Computer>,
) : (Int) -> Any {
  /**
   * index must be within items, or get throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
