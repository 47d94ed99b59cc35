/*
 * Each test method gets Robolectric's default class-loader configuration plus two exclusions.
 * Classes the sandbox does not acquire are loaded by the normal test classpath loader.
 */
package com.nordezo.jdownloaderrc;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps httpclient 4.5 out of Robolectric's sandbox, whose android-all holds stale copies of some
 * org.apache.http classes that would shadow it.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The package rule matches by prefix, so it covers every subpackage; HttpClient is also
        // listed by its own name.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.client.HttpClient")
                .build();
    }
}
