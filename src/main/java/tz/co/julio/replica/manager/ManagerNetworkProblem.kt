/*
 * Categories that guarded assigns to transport IOExceptions; OTHER covers the rest.
 */
package tz.co.julio.replica.manager

enum class ManagerNetworkProblem { DNS, CONNECTION, TIMEOUT, TLS, OTHER }
