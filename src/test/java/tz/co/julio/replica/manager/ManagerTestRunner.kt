package tz.co.julio.replica.manager

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import tz.co.julio.replica.stub.ManagerStubServer

/**
 * Robolectric with the server replacement started before any app class loads, so BuildConfig and
 * the JVM's trust settings point at it; the server's classes are shared with the tests' sandbox.
 */
class ManagerTestRunner(test: Class<*>) : RobolectricTestRunner(test) {
    init {
        ManagerStubServer.shared()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("tz.co.julio.replica.stub")
            .build()
}
