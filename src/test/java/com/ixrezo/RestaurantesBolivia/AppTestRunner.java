/*
 * Hands JUnit a Robolectric runner whose class-loader configuration matches the superclass's for
 * each test method except for one package that is kept outside the sandbox.
 */
package com.ixrezo.RestaurantesBolivia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the stub web service (package stubserver) left to the JVM's own class
 * loader, so that one server and its data serve every test class.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starting from the superclass's configuration keeps all of its instrumentation rules, and
		// only the stubserver classes are added as not acquired.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver")
				.build();
	}
}
