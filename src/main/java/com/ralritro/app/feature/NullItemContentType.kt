package com.ralritro.app.feature

/** The default contentType of items(): null for every item. */
private object NullItemContentType : (Any?) -> Any? {
  /**
   * Every item gets null, so all items share one content type.
   */
  override fun invoke(item: Any?): Any? = null
}
