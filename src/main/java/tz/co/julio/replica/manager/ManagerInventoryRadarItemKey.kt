package tz.co.julio.replica.manager

class ManagerInventoryRadarItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items. key receives the item, not
     * the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
