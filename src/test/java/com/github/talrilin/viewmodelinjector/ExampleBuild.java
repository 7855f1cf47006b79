package com.github.talrilin.viewmodelinjector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Assert;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Does for the tests the host part of an Android build: unpacks the classes of each aar in target/aars onto the
 * test class path, writes each aar's R class from its R.txt, and runs javac with the processor on the class path.
 */
class ExampleBuild {

	/**
	 * Where the example's classes go: on the test class path, so Robolectric's sandbox finds them
	 */
	static final Path CLASSES = Paths.get("target", "test-classes");

	/**
	 * Where the processor writes the example's generated sources, beside the aars' R classes
	 */
	static final Path GENERATED = Paths.get("target", "example-generated");

	/**
	 * Unpack classes.jar of each aar into {@link #CLASSES} and write its R.java into {@link #GENERATED}
	 * @return	The R.java files written
	 */
	private static List<File> unpackAars() throws IOException {
		List<File> rFiles = new ArrayList<>();
		// Throws if target/aars does not exist.
		try(Stream<Path> aars = Files.list(Paths.get("target", "aars"))) {
			for(Path aar : aars.collect(Collectors.toList())) {
				try(ZipFile zip = new ZipFile(aar.toFile())) {
					try(JarInputStream classes = new JarInputStream(zip.getInputStream(zip.getEntry("classes.jar")))) {
						// Files.copy reads a JarInputStream only to the end of the current entry,
						// so each class file gets just its own bytes.
						for(ZipEntry entry; (entry = classes.getNextEntry()) != null; ) {
							if(entry.getName().endsWith(".class")) {
								Path target = CLASSES.resolve(entry.getName());
								Files.createDirectories(target.getParent());
								// REPLACE_EXISTING is needed because a later run, or another aar,
								// may write the same class file.
								Files.copy(classes, target, StandardCopyOption.REPLACE_EXISTING);
							}
						}
					}
					// Only aars that have resources ship an R.txt; the others get no R class.
					ZipEntry rTxt = zip.getEntry("R.txt");
					if(rTxt != null) {
						// The manifest's package attribute names the R class's package. find()
						// must succeed before group(1), or group(1) throws IllegalStateException.
						Matcher manifest = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
						manifest.find();
						rFiles.add(writeR(manifest.group(1), read(zip, rTxt)));
					}
				}
			}
		}
		return rFiles;
	}

	/**
	 * Read an entry of a zip as text
	 */
	private static String read(ZipFile zip, ZipEntry entry) throws IOException {
		try(InputStream in = zip.getInputStream(entry)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Write the R class of a package from lines of R.txt such as <code>int drawable abc_btn 0x7f080001</code>
	 * or <code>int[] styleable ActionBar { 0x7f030031, 0x7f030032 }</code>
	 * @return	The R.java written
	 */
	private static File writeR(String packageName, String rTxt) throws IOException {
		// A TreeMap gives the nested classes a fixed order, so R.java comes out the same on every
		// run.
		Map<String, StringBuilder> kinds = new TreeMap<>();
		for(String line : rTxt.split("\n")) {
			// A limit of 4 keeps the last part whole, so a styleable array like { 0x7f030031,
			// 0x7f030032 } stays intact. Blank or shorter lines are skipped.
			String[] parts = line.trim().split(" ", 4);
			if(parts.length == 4) {
				// For example, "int drawable abc_btn 0x7f080001" becomes "public static int
				// abc_btn = 0x7f080001;" inside the nested class drawable.
				kinds.computeIfAbsent(parts[1], kind -> new StringBuilder())
						.append("public static ").append(parts[0]).append(' ').append(parts[2]).append(" = ").append(parts[3]).append(";\n");
			}
		}
		StringBuilder source = new StringBuilder("package " + packageName + ";\npublic final class R {\n");
		kinds.forEach((kind, fields) -> source.append("public static final class ").append(kind).append(" {\n").append(fields).append("}\n"));
		Path file = GENERATED.resolve(packageName.replace('.', '/')).resolve("R.java");
		Files.createDirectories(file.getParent());
		return Files.writeString(file, source.append("}\n")).toFile();
	}

	/**
	 * Whether the example is compiled already in this run
	 */
	private static boolean compiled;

	/**
	 * Compile the example and the aars' R classes into {@link #CLASSES}, once a run, with the processor found on
	 * the class path, and assert that javac succeeded; the generated sources of earlier runs are deleted first
	 */
	static synchronized void compileExample() throws IOException {
		// Several test classes call this. Being synchronized together with this flag means javac
		// runs once per JVM.
		if(compiled) {
			return;
		}
		if(Files.exists(GENERATED)) {
			try(Stream<Path> old = Files.walk(GENERATED)) {
				// Reverse order deletes files before their directories, because a directory that
				// is not empty cannot be deleted.
				old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		// The R sources are compiled along with the example, so their class files also land in
		// CLASSES.
		List<File> sources = unpackAars();
		try(Stream<Path> example = Files.walk(Paths.get("example"))) {
			example.filter(path -> path.toString().endsWith(".java")).forEach(path -> sources.add(path.toFile()));
		}
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		StandardJavaFileManager fileManager = ToolProvider.getSystemJavaCompiler().getStandardFileManager(null, null, null);
		boolean success = compile(fileManager.getJavaFileObjectsFromFiles(sources), CLASSES, GENERATED, diagnostics);
		// The message carries javac's diagnostics, so a failure shows the compile errors.
		Assert.assertTrue(diagnostics.getDiagnostics().toString(), success);
		compiled = true;
	}

	/**
	 * Run javac on <code>sources</code> against the test class path, where it finds the processor through
	 * META-INF/services
	 * @param sources		The sources to compile
	 * @param classes		Where class files go
	 * @param generated		Where generated sources go
	 * @param diagnostics	Collects the compiler's diagnostics
	 * @return				True if javac succeeded
	 */
	static boolean compile(Iterable<? extends JavaFileObject> sources, Path classes, Path generated, DiagnosticCollector<JavaFileObject> diagnostics) throws IOException {
		// The -s directory must already exist before javac runs.
		Files.createDirectories(generated);
		return ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics,
				List.of("-classpath", System.getProperty("java.class.path"), "-d", classes.toString(), "-s", generated.toString()),
				null, sources).call();
	}
}
