package com.github.talrilin.viewmodelinjector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field of a Fragment to be assigned the ViewModel of its Activity, shared with the other Fragments there
 */
@Target(ElementType.FIELD)
public @interface SharedViewModel {
}
