package com.github.talrilin.viewmodelinjector;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeSpec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

/**
 * Code generator responsible for processing annotated fields in an Activity or Fragment and generating
 * the injector class that assigns their ViewModels
 */
public class ViewModelInjectorGenerator  {

	private static final String ACTIVITY_FQN = "androidx.appcompat.app.AppCompatActivity";
	private static final String FRAGMENT_FQN = "androidx.fragment.app.Fragment";
	private static final String GENERATED_CLASS_SUFFIX = "ViewModelInjector";

	private final ProcessingEnvironment processingEnvironment;
	private final RoundEnvironment roundEnvironment;
	private final TypeElement enclosingElement;
	private final boolean enclosingElementIsActivity;
	private final boolean enclosingElementIsFragment;

	private final List<InjectionTarget> targets = new ArrayList<>();

	/**
	 * Construct a ViewModelInjectorGenerator for an enclosing Activity or Fragment class
	 * @param processingEnvironment The annotation processing environment
	 * @param roundEnvironment      The annotation processing round environment
	 * @param enclosingElement      The Activity or Fragment class
	 */
	public ViewModelInjectorGenerator(ProcessingEnvironment processingEnvironment, RoundEnvironment roundEnvironment, TypeElement enclosingElement) {
		this.processingEnvironment = processingEnvironment;
		this.roundEnvironment = roundEnvironment;
		this.enclosingElement = enclosingElement;

		// getTypeElement returns null when the library is not on the processing classpath; a
		// missing base type then matches no class.
		TypeElement activityTypeElement = processingEnvironment.getElementUtils().getTypeElement(ACTIVITY_FQN);
		TypeElement fragmentTypeElement = processingEnvironment.getElementUtils().getTypeElement(FRAGMENT_FQN);

		// isAssignable includes subclasses, so any class extending either base type counts.
		this.enclosingElementIsActivity = activityTypeElement != null && processingEnvironment.getTypeUtils().isAssignable(
				enclosingElement.asType(), activityTypeElement.asType());
		this.enclosingElementIsFragment = fragmentTypeElement != null && processingEnvironment.getTypeUtils().isAssignable(
				enclosingElement.asType(), fragmentTypeElement.asType());
	}

	/**
	 * A single annotated field; adds Activity-specific or Fragment-specific code to set up the ViewModel retrieval
	 */
	private class InjectionTarget {

		private VariableElement field;
		private boolean isShared;
		private ClassName enclosingType;

		private InjectionTarget(VariableElement variableElement, boolean isShared) {
			this.field = variableElement;
			this.isShared = isShared;
			// Anything not an Activity is cast to Fragment in generated code, including classes
			// that are neither; such classes fail only when the generated code is compiled.
			enclosingType = enclosingElementIsActivity ?
				ClassName.get("androidx.appcompat.app", "AppCompatActivity") :
				ClassName.get("androidx.fragment.app", "Fragment");
		}

		/**
		 * Get the field name
		 * @return Field name
		 */
		private String getFieldName() {
			return field.getSimpleName().toString();
		}

		/**
		 * Get the field type
		 * @return Field type
		 */
		private TypeMirror getFieldType() {
			return field.asType();
		}

		/**
		 * Add code to <code>methodSpecBuilder</code> to initialise and assign the ViewModel for this field
		 * @param methodSpecBuilder The JavaPoet MethodSpecBuilder representing the <code>inject(Object)</code> method
		 */
		private void addToMethodSpec(MethodSpec.Builder methodSpecBuilder) {
			if(enclosingElementIsActivity) {
				// The field is assigned directly through a cast, so it must be visible from the
				// same package, not private.
				methodSpecBuilder.addStatement("(($T)$L).$L = $T.of(($T)$L).get($T.class)",
						enclosingElement.asType(), Generator.INJECTION_METHOD_INSTANCE_PARAM_NAME, getFieldName(),
						ClassName.get("androidx.lifecycle", "ViewModelProviders"),
						enclosingType, Generator.INJECTION_METHOD_INSTANCE_PARAM_NAME, getFieldType());
			}
			else {
				// A shared ViewModel is scoped to the host Activity via getActivity(), so sibling
				// Fragments get the same instance; the plain form scopes it to the Fragment
				// itself.
				String factoryString = isShared ? "(($T)$L).$L = $T.of((($T)$L).getActivity()).get($T.class)" :
					"(($T)$L).$L = $T.of(($T)$L).get($T.class)";

				methodSpecBuilder.addStatement(factoryString, enclosingElement.asType(), Generator.INJECTION_METHOD_INSTANCE_PARAM_NAME, getFieldName(),
					ClassName.get("androidx.lifecycle", "ViewModelProviders"),
					enclosingType, Generator.INJECTION_METHOD_INSTANCE_PARAM_NAME, getFieldType());
			}
		}
	}

	/**
	 * Add a code-gen target for the Fragment/Activity. Call {@link #createSpec()} once all targets have been added.
	 * @param field 			The field annotated with @ViewModel or @SharedViewModel
	 * @param isShared			True if the field is annotated with @SharedViewModel
	 * @throws ViewModelInjectorGeneratorException An exception is thrown if the provided field cannot be used as a ViewModel
	 */
	public void addInjectionForField(VariableElement field, boolean isShared) throws ViewModelInjectorGeneratorException {
		// Only a Fragment can share its Activity's ViewModel, so the shared form is rejected
		// anywhere else.
		if(isShared && !enclosingElementIsFragment) {
			throw new ViewModelInjectorGeneratorException("@SharedViewModels is only allowed inside Fragments", field);
		}
		targets.add(new InjectionTarget(field, isShared));
	}

	/**
	 * Create a {@link TypeSpec} for the generated class
	 * @return Created {@link TypeSpec}
	 */
	public TypeSpec createSpec() {

		final String enclosingElementName = enclosingElement.getSimpleName().toString();
		// For a class named MainActivity this yields MainActivityViewModelInjector; two same-named
		// classes in one package would collide.
		final String generatedClassName = enclosingElementName + GENERATED_CLASS_SUFFIX;

		TypeSpec.Builder typeSpecBuilder = TypeSpec.classBuilder(generatedClassName)
			.addModifiers(Modifier.PUBLIC)
			.addSuperinterface(ViewModelInjector.InjectionFunction.class);

		// Overrides the InjectionFunction method, so its name and Object parameter must match that
		// interface.
		MethodSpec.Builder methodSpecBuilder = MethodSpec.methodBuilder(Generator.INJECTION_METHOD_NAME)
			.addAnnotation(Override.class)
			.addModifiers(Modifier.PUBLIC)
			.addParameter(Object.class, Generator.INJECTION_METHOD_INSTANCE_PARAM_NAME);

		// Add code for each field to initialise and assign the ViewModel(s)
		for(InjectionTarget target : targets) {
			// Statements are emitted in the order fields were added, which follows element
			// discovery order.
			target.addToMethodSpec(methodSpecBuilder);
		}

		typeSpecBuilder.addMethod(methodSpecBuilder.build());

		return typeSpecBuilder.build();
	}
}
