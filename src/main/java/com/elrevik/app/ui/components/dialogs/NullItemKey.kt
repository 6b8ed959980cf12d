package com.elrevik.app.ui.components.dialogs

import kotlin.Function1
import kotlin.jvm.internal.Lambda

internal object NullItemKey :
    Lambda<Void?>(
        1
    ),
    Function1<Any?, Void?> {
    /**
     * Returns null for every argument; p1 is ignored.
     */
    override fun invoke(p1: Any?): Void? = null
}
