package tz.co.julio.replica.manager

/**
 * Returns null for every item, so all items share one content type.
 */
object ManagerInventoryRadarContentType : (@ParameterName(name = "item") Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
