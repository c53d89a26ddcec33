/*
 * Key function that maps every item to null, whatever it is.
 */
package tz.co.julio.replica.manager

object ManagerOutboxDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
