package com.drasario;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with Apache HttpClient taken whole from the app's own httpclient 4.5 jar. The Android jar Robolectric
 * runs on keeps 22 old org.apache.http classes (SSLSocketFactory among them); mixed with 4.5's, an https request
 * through DefaultHttpClient (AccountController's photo upload) fails with IncompatibleClassChangeError.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
