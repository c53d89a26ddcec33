/*
 * Content-type function that returns null for every item, whatever it is.
 */
package tz.co.julio.replica.manager

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
