package com.ralritro.app.feature

import com.ralritro.app.data.Computer

/** 把按下标取 contentType 转给按元素取 contentType 的函数。 */
private class ItemContentTypeWrapper(
  private val contentType: (Computer) -> Any?,
  private val items: List<Computer>,
) : (Int) -> Any? {
  /**
   * index must be within items. A null result is passed through.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
