package com.github.talrilin.viewmodelinjector;

import javax.lang.model.element.Element;

/**
 * Annotation processing error, raised against the element that caused it
 */
public class GeneratorException extends Exception {

	/**
	 * The element the error is shown at
	 */
	private final Element element;

	/**
	 * Construct a GeneratorException
	 * @param message	The error message
	 * @param element	The element the error is shown at
	 */
	public GeneratorException(String message, Element element) {
		super(message);
		// Kept so the error is reported against this element's source position.
		this.element = element;
	}
}
