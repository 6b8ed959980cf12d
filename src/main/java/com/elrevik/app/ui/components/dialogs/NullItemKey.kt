package com.elrevik.app.ui.components.dialogs

internal object NullItemKey : (Any?) -> Void? {
    /**
     * Returns null for every argument; item is ignored.
     */
    override fun invoke(item: Any?): Void? = null
}
