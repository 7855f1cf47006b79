package com.github.talrilin.viewmodelinjector;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.tools.Diagnostic;

/**
 * Main generator class. Kicks off the processing of @ViewModel annotations.
 */
class Generator {

	private static final String INJECTOR_PACKAGE = "com.github.talrilin.viewmodelinjector";

	private static final String INJECTOR_CLASS_NAME = "GeneratedViewModelInjector";
	static final String INJECTION_METHOD_NAME = "inject";
	static final String INJECTION_METHOD_INSTANCE_PARAM_NAME = "obj";

	private static final String INIT_METHOD_NAME = "init";

	/**
	 * Map of generators responsible for generating the individual injector subclasses needed for each Activity or Fragment
	 */
	private Map<TypeElement, ViewModelInjectorGenerator> generatorMap = new HashMap<>();

	/**
	 * Internal helper class for passing both @ViewModel and @SharedViewModel annotations down to {@link #extendGenerator(TypeElement, ProcessingEnvironment, RoundEnvironment)}
	 */
	private static class ViewModelElement {
		private VariableElement variableElement;
		private boolean isShared;

		private ViewModelElement(VariableElement variableElement, boolean isShared) {
			this.variableElement = variableElement;
			this.isShared = isShared;
		}
	}

	/**
	 * Find a generator for <code>enclosingType</code>, create one if needed
	 * @param enclosingType					The Activity/Fragment class that will be generated for
	 * @param processingEnvironment			The annotation processing environment
	 * @param roundEnvironment				The annotation processing round environment
	 * @return								An existing or new generator for the given class
	 */
	private ViewModelInjectorGenerator extendGenerator(TypeElement enclosingType, ProcessingEnvironment processingEnvironment, RoundEnvironment roundEnvironment) {
		// One generator per class, reused across rounds and across both annotation kinds, so all
		// fields of a class share one inject method.
		ViewModelInjectorGenerator generator = generatorMap.get(enclosingType);
		if(generator == null) {
			generator = new ViewModelInjectorGenerator(processingEnvironment, roundEnvironment, enclosingType);
			generatorMap.put(enclosingType, generator);
		}
		return generator;
	}

	/**
	 * Process @ViewModel and @SharedViewModel fields
	 *
	 * @param annotations		The annotations (unused)
	 * @param processingEnvironment Processing environment
	 * @param roundEnvironment	Annotation processing round environment
	 * @return					Returns true (always)
	 */
	boolean process(Set<? extends TypeElement> annotations, ProcessingEnvironment processingEnvironment, RoundEnvironment roundEnvironment) {

		Stream<ViewModelElement> vmSet = roundEnvironment.getElementsAnnotatedWith(ViewModel.class)
				.stream().map(e -> new ViewModelElement((VariableElement) e, false));
		Stream<ViewModelElement> sharedVmSet = roundEnvironment.getElementsAnnotatedWith(SharedViewModel.class)
				.stream().map(e -> new ViewModelElement((VariableElement) e, true));

		// A field carrying both annotations is added twice; each annotation yields its own target
		// and its own assignment statement.
		Stream.concat(vmSet, sharedVmSet).forEach(viewModelElement -> {
			// The cast assumes the annotated field sits directly inside a class; the annotations
			// are expected to target fields only.
			TypeElement enclosingElement = (TypeElement) viewModelElement.variableElement.getEnclosingElement();
			try {
				extendGenerator(enclosingElement, processingEnvironment, roundEnvironment)
						.addInjectionForField(viewModelElement.variableElement, viewModelElement.isShared);
			}
			catch(ViewModelInjectorGeneratorException e) {
				// A rejected field is reported against its own element and skipped, so the other
				// fields of the same class are still generated.
				processingEnvironment.getMessager().printMessage(Diagnostic.Kind.ERROR, e.getLocalizedMessage(), viewModelElement.variableElement);
			}
		});

		// Files are written only in the final round, so fields gathered across all rounds land in
		// one injector per class and a single registry class is written once.
		if(roundEnvironment.processingOver()) {
			generateInjector(processingEnvironment, roundEnvironment);
		}
		// Returning true claims the annotations so no later processor sees them.
		return true;
	}

	/**
	 * Generate the {@link #INJECTOR_CLASS_NAME GeneratedViewModelInjector} file
	 *
	 * @param processingEnvironment	Annotation processing environment
	 * @param roundEnvironment		Annotation processing round environment
	 */
	private void generateInjector(ProcessingEnvironment processingEnvironment, RoundEnvironment roundEnvironment)  {

		TypeSpec.Builder typeSpecBuilder = TypeSpec.classBuilder(INJECTOR_CLASS_NAME)
				.addModifiers(Modifier.PUBLIC);

		MethodSpec.Builder methodSpecBuilder = MethodSpec.methodBuilder(INIT_METHOD_NAME)
				.addModifiers(Modifier.PUBLIC, Modifier.STATIC);

		for(Map.Entry<TypeElement, ViewModelInjectorGenerator> entry : generatorMap.entrySet()) {

			TypeElement enclosingElement = entry.getKey();
			// The per-class injector goes into the same package as the class it serves, so its
			// name must not clash with a type already there.
			String enclosingPackage = processingEnvironment.getElementUtils().getPackageOf(enclosingElement).toString();
			ViewModelInjectorGenerator generator = entry.getValue();
			TypeSpec typeSpec = generator.createSpec();

			try {
				JavaFile javaFile = JavaFile.builder(enclosingPackage, typeSpec).build();
				javaFile.writeTo(processingEnvironment.getFiler());
			} catch (IOException e) {
				processingEnvironment.getMessager().printMessage(Diagnostic.Kind.ERROR, e.getMessage(), enclosingElement);
			}

			// Emits, for a class Foo, a line like ViewModelInjector.register(Foo.class, new
			// FooViewModelInjector()); the generated name comes from the spec just built.
			methodSpecBuilder.addStatement("$T.$L($T.class, new $T())",
					ViewModelInjector.class, "register",
					ClassName.get(enclosingElement),
					ClassName.get(enclosingPackage, typeSpec.name));
		}

		typeSpecBuilder.addMethod(methodSpecBuilder.build());

		// If no annotated fields were found, this still writes the registry class with an empty
		// init method.
		try {
			JavaFile javaFile = JavaFile.builder(INJECTOR_PACKAGE, typeSpecBuilder.build()).build();
			javaFile.writeTo(processingEnvironment.getFiler());
		} catch (IOException e) {
			processingEnvironment.getMessager().printMessage(Diagnostic.Kind.ERROR, e.getMessage());
		}
	}

}
