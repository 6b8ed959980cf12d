package com.elrevik.app.ui.components.dialogs

/**
 * Maps every item to null; the Nothing? return type allows no other value.
 */
internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
