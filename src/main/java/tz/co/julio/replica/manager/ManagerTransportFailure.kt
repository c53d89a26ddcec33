package tz.co.julio.replica.manager

import java.io.IOException

/**
 * A request that failed below HTTP (no response), classified by stage and problem. It carries no
 * message of its own, so screens show their generic connection text.
 */
class ManagerTransportFailure(
    val stage: ManagerNetworkStage,
    val problem: ManagerNetworkProblem,
    cause: IOException,
) : IOException(null as String?, cause)
