package com.github.talrilin.viewmodelinjector;

import java.util.HashMap;
import java.util.Map;

/**
 * Run-time entry point. The generated GeneratedViewModelInjector registers an {@link InjectionFunction} for each
 * Activity or Fragment class; the app then calls {@link #inject(Object)} on each instance.
 */
public class ViewModelInjector {

	/**
	 * Registered injection functions, by the class they assign fields of
	 */
	private static final Map<Class<?>, InjectionFunction> injectionFunctions = new HashMap<>();

	/**
	 * Assigns the annotated fields of an object; implemented by each generated <code>&lt;Class&gt;ViewModelInjector</code>
	 */
	public interface InjectionFunction {

		/**
		 * Assign the ViewModel of each annotated field of <code>obj</code>
		 * @param obj	The Activity or Fragment instance
		 */
		void inject(Object obj);
	}

	/**
	 * Register the injection function for a class; called from GeneratedViewModelInjector.init()
	 * @param type					The Activity or Fragment class
	 * @param injectionFunction		The generated injector of that class
	 */
	public static void register(Class<?> type, InjectionFunction injectionFunction) {
		// A second registration for the same class replaces the first.
		injectionFunctions.put(type, injectionFunction);
	}

	/**
	 * Assign the annotated fields of <code>obj</code> through the injector registered for its class
	 * @param obj	The Activity or Fragment instance, usually <code>this</code>
	 */
	public static void inject(Object obj) {
		// Looks up the exact runtime class, not its superclasses. A subclass with no registration,
		// or a call before GeneratedViewModelInjector.init(), finds null here and throws
		// NullPointerException.
		injectionFunctions.get(obj.getClass()).inject(obj);
	}
}
