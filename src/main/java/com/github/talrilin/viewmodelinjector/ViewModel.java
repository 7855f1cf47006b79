package com.github.talrilin.viewmodelinjector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field of an Activity or Fragment to be assigned its own ViewModel by {@link ViewModelInjector#inject(Object)}
 */
@Target(ElementType.FIELD)
public @interface ViewModel {
}
