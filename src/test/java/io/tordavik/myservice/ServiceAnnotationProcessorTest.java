/*
 * Checks what the annotation processor wrote, both in resources produced for the sample package
 * and in fresh javac runs inside temporary directories. The checks cover the order of indexed
 * classes, metadata values including defaults, enum, class and array members, alphabetical key
 * order in the JSON, a model read from an earlier compilation's class files, and the warning for
 * an empty id.
 */
package io.tordavik.myservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.tordavik.myservice.MetaServiceLoader.Implementation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The test compile ran the registered processor over the sample package; these tests read what it wrote. */
class ServiceAnnotationProcessorTest {

    /**
     * Package prefix of the sample classes, joined with simple or binary names.
     */
    private static final String SAMPLE = "io.tordavik.myservice.sample.";

    /**
     * Reads a generated index from the test class path as UTF-8 text.
     */
    private static String resource(String name) throws IOException {
        try (InputStream in = ServiceAnnotationProcessorTest.class.getClassLoader()
                .getResourceAsStream("META-INF/meta-services/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void compileWritesIndexThatLoaderReads() throws IOException {
        // Uses the context class loader, which in the test run sees the generated resources.
        List<Implementation> impls = MetaServiceLoader.load("sample-greeter");

        // Expected order matches alphabetical order of binary names, with the nested class as
        // Outer$Inner; the annotated interface GreeterInterface is expected to be absent.
        List<String> classes = List.of(SAMPLE + "LoudGreeter", SAMPLE + "Outer$Inner", SAMPLE + "PlainGreeter");
        assertEquals(classes, impls.stream().map(Implementation::className).toList());
        // The note member is absent since it lacks @Metadata; the enum is stored as its constant
        // name, the class as its qualified name and the array as a list.
        assertEquals(Map.of("lang", "en", "priority", 5, "tags", List.of("a", "b"), "mood", "LOUD",
                "helper", "java.lang.String"), impls.get(0).metadata());
        // Members not given in the annotation are filled in from the model's defaults.
        assertEquals(Map.of("lang", "fr", "priority", 0, "tags", List.of(), "mood", "CALM",
                "helper", "java.lang.Object"), impls.get(1).metadata());
        assertEquals(Map.of("lang", "", "priority", 0, "tags", List.of(), "mood", "CALM",
                "helper", "java.lang.Object"), impls.get(2).metadata());
        // Compared as sets, so the legacy file's line order is not checked.
        assertEquals(Set.copyOf(classes), Set.of(resource("sample-greeter").trim().split("\n")));
    }

    @Test
    void metadataKeysAreWrittenSorted() throws IOException {
        // Gson keeps object keys in document order, so keySet shows the order the processor wrote.
        Set<String> keys = JsonParser.parseString(resource("sample-greeter.json")).getAsJsonObject()
                .getAsJsonArray("implementations").get(0).getAsJsonObject()
                .getAsJsonObject("metadata").keySet();
        // Alphabetical, not the model's declaration order of lang, priority, tags, mood, helper.
        assertEquals(List.of("helper", "lang", "mood", "priority", "tags"), new ArrayList<>(keys));
    }

    /** Compiles one source with javac, which runs the processor registered on the class path. */
    private static DiagnosticCollector<JavaFileObject> compile(String classpath, Path out, Path source)
            throws IOException {
        // Needs a JDK; without a system compiler this returns null.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            // Passing the test class path lets javac find and run the registered processor; a
            // failed compile fails the assertion and prints the diagnostics.
            assertTrue(javac.getTask(null, files, diagnostics, List.of("-classpath", classpath, "-d", out.toString()),
                    null, files.getJavaFileObjects(source)).call(), diagnostics.getDiagnostics()::toString);
        }
        return diagnostics;
    }

    @Test
    void modelFromAnEarlierCompilationIsFound(@TempDir Path dir) throws IOException {
        String classpath = System.getProperty("java.class.path");
        Path lib = Files.createDirectory(dir.resolve("lib"));
        compile(classpath, lib, Files.writeString(dir.resolve("Model.java"), "@io.tordavik.myservice.MyService(\"lib\")"
                + " public @interface Model { @io.tordavik.myservice.Metadata int rank() default 3; }\n"));
        Path out = Files.createDirectory(dir.resolve("out"));
        // User is compiled against lib, so the Model annotation is only available as a class file,
        // not as source.
        compile(lib + File.pathSeparator + classpath, out, Files.writeString(dir.resolve("User.java"), "@Model class User {}\n"));

        // Output is compact JSON, and rank 3 comes from the default stored in Model's compiled
        // class.
        assertEquals("{\"id\":\"lib\",\"implementations\":[{\"class\":\"User\",\"metadata\":{\"rank\":3}}]}",
                Files.readString(out.resolve("META-INF/meta-services/lib.json")));
    }

    @Test
    void emptyIdWarnsAndWritesNothing(@TempDir Path dir) throws IOException {
        Path source = Files.writeString(dir.resolve("Blank.java"),
                "@io.tordavik.myservice.MyService(\"\") @interface Blank {}\n@Blank class User {}\n");
        Path out = Files.createDirectory(dir.resolve("out"));
        DiagnosticCollector<JavaFileObject> diagnostics = compile(System.getProperty("java.class.path"), out, source);

        assertTrue(diagnostics.getDiagnostics().stream().anyMatch(d -> d.getKind() == Diagnostic.Kind.WARNING
                && d.getMessage(null).equals("@MyService value is empty")), diagnostics.getDiagnostics()::toString);
        // Not even a META-INF directory is created, so neither the legacy nor the JSON index
        // exists.
        assertFalse(Files.exists(out.resolve("META-INF")));
    }
}
