package com.alnenor.droid;

import android.content.res.Resources;

import com.alnenor.droid.app.BarzApp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs a test of the tour-guide data path, with {@code @Config(application = TourGuideRunner.App.class)}.
 * The host's Android classes hold a few Apache HTTP classes of their own (its SSL socket factory
 * among them) that clash with the app's HTTP client on https:// requests, so those classes come
 * from the app's class path, as a device's own HTTP client gives all of them.
 */
public class TourGuideRunner extends RobolectricTestRunner {

	public TourGuideRunner(Class<?> test) throws InitializationError {
		super(test);
	}

	/**
	 * The socket factory is also named as a class: configurations that differ only in their
	 * packages count as equal, and would share the sandbox of a test that ran before.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}

	/**
	 * The app as a build configured for the tour-guide data path reads its flags: use_app_dump
	 * true, has_best_of false. The shipped resources stay as they are.
	 */
	public static class App extends BarzApp {

		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources shipped = super.getResources();
				resources = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						return id == R.bool.use_app_dump || id != R.bool.has_best_of && super.getBoolean(id);
					}
				};
			}
			return resources;
		}
	}
}
