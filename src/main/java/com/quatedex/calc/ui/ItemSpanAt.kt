/*
 * Turns an item-based grid span function into an index-based one by reading the item at that
 * position in items.
 */
package com.quatedex.calc.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
