package com.elrevik.app.ui.components.dialogs

import kotlin.Function1
import kotlin.jvm.internal.Lambda

internal class ItemsDefaultKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) :
    Lambda<Any>(
        1
    ),
    Function1<Int, Any> {
    /**
     * Maps a position to the key of the item there. It throws if p1 is outside items.
     */
    override fun invoke(p1: Int) = key.invoke(items[p1])
}
