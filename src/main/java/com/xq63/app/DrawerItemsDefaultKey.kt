/*
 * Maps every item, null included, to a null key.
 */
package com.xq63.app

internal object DrawerItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
