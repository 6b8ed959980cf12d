package com.elrevik.app.ui.components.dialogs

internal class ItemsDefaultKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Maps a position to the key of the item there. It throws if index is outside items.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
