package com.zentanor.i3sos.testing;

import com.zentanor.i3sos.testing.jvm.ExitTrap;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.StubServers;

/**
 * Robolectric with the stand-ins: the stand-in servers and the System.exit trap run once per JVM
 * outside the sandbox, and Apache HttpClient 4.5 comes from the class path rather than from the
 * old org.apache.http classes inside android-all.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The host is Android: libraries pick their Android paths by this name (Retrofit then
        // delivers its callbacks on the main thread, as the screens expect).
        System.setProperty("java.vm.name", "Dalvik");
        ExitTrap.install();
        StubServers.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.")
                .doNotAcquirePackage("com.zentanor.i3sos.testing.jvm.")
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("stubs.StubServers")
                .build();
    }
}
