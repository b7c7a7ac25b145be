/*
 * Key function that ignores its argument and always returns null.
 */
package com.quatedex.calc.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
