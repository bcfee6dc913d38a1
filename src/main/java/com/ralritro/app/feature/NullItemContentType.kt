package com.ralritro.app.feature

/** items() 默认的 contentType：每一项都返回 null。 */
private object NullItemContentType : (Any?) -> Any? {
  /**
   * Every item gets null, so all items share one content type.
   */
  override fun invoke(item: Any?): Any? = null
}
