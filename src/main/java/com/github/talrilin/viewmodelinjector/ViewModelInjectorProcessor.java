package com.github.talrilin.viewmodelinjector;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

/**
 * The annotation processor javac runs; hands each round to one {@link Generator}, which gathers fields across
 * all rounds and writes its files in the last.
 */
public class ViewModelInjectorProcessor extends AbstractProcessor {

	/**
	 * The generator kept for all rounds
	 */
	private final Generator generator = new Generator();

	/**
	 * Process a round by handing it to the generator
	 * @param annotations		The annotations present in this round
	 * @param roundEnvironment	Annotation processing round environment
	 * @return					Returns true (always)
	 */
	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnvironment) {
		// The single generator instance sees every round, so fields gathered in earlier rounds are
		// still there when it writes in the last.
		return generator.process(annotations, processingEnv, roundEnvironment);
	}

	/**
	 * The annotations processed: {@link ViewModel} and {@link SharedViewModel}
	 * @return	Their fully qualified names
	 */
	@Override
	public Set<String> getSupportedAnnotationTypes() {
		// For these top-level annotations the canonical names are the fully qualified names that
		// javac matches against.
		return Set.of(ViewModel.class.getCanonicalName(), SharedViewModel.class.getCanonicalName());
	}

	/**
	 * The source version supported
	 * @return	The latest one
	 */
	@Override
	public SourceVersion getSupportedSourceVersion() {
		// Claiming the latest version avoids javac's warning about a processor supporting an older
		// version than the source.
		return SourceVersion.latestSupported();
	}
}
