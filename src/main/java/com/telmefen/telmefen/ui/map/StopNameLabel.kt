/*
 * Builds a label of a fixed prefix plus the index, unchanged.
 */
package com.telmefen.telmefen.ui.map

internal object StopNameLabel : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        return "途经点$index"
    }
}
