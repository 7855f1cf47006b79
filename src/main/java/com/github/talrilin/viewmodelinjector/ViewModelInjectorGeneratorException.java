package com.github.talrilin.viewmodelinjector;

import javax.lang.model.element.Element;

/**
 * Annotation processing error for instances of {@link ViewModelInjectorGenerator}
 */
public class ViewModelInjectorGeneratorException extends GeneratorException {

	/**
	 * Carries the offending element so the error can be shown at that field.
	 */
	public ViewModelInjectorGeneratorException(String message, Element element) {
		super(message, element);
	}
}
