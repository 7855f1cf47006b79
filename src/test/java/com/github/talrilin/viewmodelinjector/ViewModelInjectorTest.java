package com.github.talrilin.viewmodelinjector;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Run-time injection into the example's activity and fragment under Robolectric. The example and the androidx
 * classes are compiled after this test, so it reaches them by name.
 */
@RunWith(ViewModelInjectorTest.ExampleRunner.class)
@Config(sdk = 29)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ViewModelInjectorTest {

	/**
	 * Compiles the example onto the class path before Robolectric builds its sandbox from it
	 */
	public static class ExampleRunner extends RobolectricTestRunner {

		/**
		 * Construct the runner and compile the example
		 * @param testClass	The test class
		 */
		public ExampleRunner(Class<?> testClass) throws Exception {
			super(testClass);
			// This compiles inside the constructor, before Robolectric builds its sandbox class
			// loader, so the sandbox finds MainActivity and the androidx classes.
			ExampleBuild.compileExample();
		}
	}

	/**
	 * After GeneratedViewModelInjector.init(), inject assigns the activity's fields and the fragment's, whose shared
	 * ViewModel is the activity's own
	 */
	@Test
	public void injectsActivityAndFragment() throws Exception {
		// The activity is reached by name because the example is compiled only after this test
		// class is loaded.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName("com.example.app.MainActivity").asSubclass(Activity.class));
		controller.get().setTheme(android.R.style.Theme_NoDisplay);
		Activity activity = controller.create().get();
		Object fragment = Class.forName("com.example.app.MainFragment").getConstructor().newInstance();
		Object transaction = Class.forName("androidx.fragment.app.FragmentManager").getMethod("beginTransaction")
				.invoke(activity.getClass().getMethod("getSupportFragmentManager").invoke(activity));
		Class<?> transactionType = Class.forName("androidx.fragment.app.FragmentTransaction");
		transactionType.getMethod("add", Class.forName("androidx.fragment.app.Fragment"), String.class).invoke(transaction, fragment, null);
		// commitNow attaches the fragment synchronously, so the fragment already has its activity
		// when inject assigns the shared ViewModel.
		transactionType.getMethod("commitNow").invoke(transaction);

		// Without init() nothing is registered and inject throws.
		Class.forName("com.github.talrilin.viewmodelinjector.GeneratedViewModelInjector").getMethod("init").invoke(null);
		ViewModelInjector.inject(activity);
		ViewModelInjector.inject(fragment);

		Object counter = field(activity, "counter");
		Object name = field(activity, "name");
		Object ownCounter = field(fragment, "ownCounter");
		assertNotNull(counter);
		assertNotNull(name);
		assertNotNull(ownCounter);
		// Distinct instances show that the fragment's own field does not come from the activity.
		assertNotSame(counter, ownCounter);
		assertNotSame(name, ownCounter);
		// The same instance shows that the shared field is taken from the activity, not from the
		// fragment.
		assertSame(counter, field(fragment, "sharedCounter"));
	}

	/**
	 * Read a field of the example
	 */
	private static Object field(Object obj, String name) throws ReflectiveOperationException {
		Field field = obj.getClass().getDeclaredField(name);
		// The example's fields are package-private in another package, so reflection must be made
		// accessible before reading them.
		field.setAccessible(true);
		return field.get(obj);
	}
}
