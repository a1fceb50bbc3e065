package com.sollezo.app

// Content type for every inventory row: always null.
object InventoryNullContentType3 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
