package com.github.talrilin.viewmodelinjector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import org.junit.Test;

/**
 * The processor as javac runs it on an app's sources
 */
public class ProcessorTest {

	/**
	 * javac finds the processor, which writes the activity's and the fragment's injectors and the registry
	 */
	@Test
	public void compilesExample() throws Exception {
		// This writes the generated files that the checks below look for.
		ExampleBuild.compileExample();
		for(String generated : List.of("com/example/app/MainActivityViewModelInjector", "com/example/app/MainFragmentViewModelInjector",
				"com/github/talrilin/viewmodelinjector/GeneratedViewModelInjector")) {
			assertTrue(generated, Files.exists(ExampleBuild.GENERATED.resolve(generated + ".java")));
		}
	}

	/**
	 * A @SharedViewModel outside a Fragment is an error at that field, and the class's other fields are still generated
	 */
	@Test
	public void refusesSharedViewModelOutsideFragment() throws Exception {
		// Puts the androidx classes on the class path
		ExampleBuild.compileExample();
		// The @SharedViewModel field sits on the fifth line of this text, which is where the error
		// is expected.
		JavaFileObject source = source("misuse/MisusedActivity", "package misuse;\n"
				+ "import com.github.talrilin.viewmodelinjector.*;\n"
				+ "public class MisusedActivity extends androidx.appcompat.app.AppCompatActivity {\n"
				+ "	@ViewModel androidx.lifecycle.ViewModel own;\n"
				+ "	@SharedViewModel androidx.lifecycle.ViewModel shared;\n"
				+ "}\n");
		// One fresh directory takes both the classes and the generated sources, so the reads below
		// see only this compile's output.
		Path out = Files.createTempDirectory("misuse");
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		// javac must fail because of the refused field, yet the processor still writes the
		// injector for the class.
		assertFalse(ExampleBuild.compile(List.of(source), out, out, diagnostics));
		List<Diagnostic<? extends JavaFileObject>> errors = diagnostics.getDiagnostics().stream()
				.filter(diagnostic -> diagnostic.getKind() == Diagnostic.Kind.ERROR).collect(Collectors.toList());
		// Exactly one error is expected; the @ViewModel field must raise none.
		assertEquals(1, errors.size());
		assertEquals("@SharedViewModels is only allowed inside Fragments", errors.get(0).getMessage(null));
		assertEquals(5, errors.get(0).getLineNumber());
		String injector = Files.readString(out.resolve("misuse/MisusedActivityViewModelInjector.java"));
		// The valid field is still assigned, and the refused field is left out of the injector
		// entirely.
		assertTrue(injector, injector.contains(".own = ") && !injector.contains("shared"));
	}

	/**
	 * The registry names an Activity declared inside another class by its nested name
	 */
	@Test
	public void registersNestedActivity() throws Exception {
		ExampleBuild.compileExample();
		// Success means the generated injector and registry compile, which requires them to refer
		// to the nested class by a name javac accepts.
		JavaFileObject source = source("nested/Outer", "package nested;\n"
				+ "public class Outer {\n"
				+ "	public static class InnerActivity extends androidx.appcompat.app.AppCompatActivity {\n"
				+ "		@com.github.talrilin.viewmodelinjector.ViewModel androidx.lifecycle.ViewModel own;\n"
				+ "	}\n"
				+ "}\n");
		Path out = Files.createTempDirectory("nested");
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		boolean success = ExampleBuild.compile(List.of(source), out, out, diagnostics);
		assertTrue(diagnostics.getDiagnostics().toString(), success);
	}

	/**
	 * A source file held in memory
	 * @param name	The class's path, without the extension
	 * @param code	The file's text
	 * @return		The source file
	 */
	private static JavaFileObject source(String name, String code) {
		// The URI only gives javac a name ending in .java; the text itself comes from
		// getCharContent.
		return new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return code;
			}
		};
	}
}
