package com.telmefen.telmefen.ui.map

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Wraps a lambda as a LiveData Observer, exposing it through FunctionAdapter so equality follows
 * the lambda.
 */
internal class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) {
        function(value)
    }

    // Two wrappers are equal when they wrap the same function, so removeObserver works
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Hashes the wrapped function to stay consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
