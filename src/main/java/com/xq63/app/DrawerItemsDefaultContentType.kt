/*
 * Maps every item, null included, to a null content type.
 */
package com.xq63.app

internal object DrawerItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
