/*
 * Tests MetaServiceLoader against index files written into a per-test temporary directory that a
 * parentless URLClassLoader exposes as its only class path root. The cases cover JSON index
 * parsing and how metadata becomes Java values, the JSON index taking precedence over the
 * one-class-per-line legacy file, falling back to the thread context class loader, and which
 * malformed input fails the whole parse versus skipping single entries.
 */
package io.tordavik.myservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.tordavik.myservice.MetaServiceLoader.Implementation;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaServiceLoaderTest {

    @TempDir
    Path root;

    /**
     * Writes text to META-INF/meta-services/<name> under the temp root and returns a loader over
     * that root; the null parent keeps the test's own class path resources out of view, and files
     * written by earlier calls in the same test stay visible to later loaders.
     */
    private ClassLoader withFile(String name, String text) throws IOException {
        Path file = root.resolve("META-INF/meta-services/" + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return new URLClassLoader(new URL[] {root.toUri().toURL()}, null);
    }

    @Test
    void jsonIndexGivesClassesInFileOrderWithJavaValues() throws IOException {
        // The metadata exercises every JSON value kind: small and large integers, decimal and
        // exponent numbers, boolean, string, array, object and null.
        ClassLoader cl = withFile("greeter.json", """
                {"id": "greeter", "implementations": [
                  {"class": "b.Second", "metadata": {"small": 42, "big": 3000000000, "ratio": 1.5,
                    "exp": 2e3, "on": true, "name": "x", "tags": ["a", 1], "nested": {"k": "v"},
                    "gone": null}},
                  {"class": "a.First"}
                ]}""");

        List<Implementation> impls = MetaServiceLoader.load("greeter", cl);

        assertEquals(List.of("b.Second", "a.First"), impls.stream().map(Implementation::className).toList());
        // Integers become Integer or Long by size, so 3000000000, above Integer.MAX_VALUE, is a
        // Long; decimal and exponent forms become Double (2e3 is 2000.0); the null-valued key is
        // expected to be dropped.
        assertEquals(Map.of("small", 42, "big", 3000000000L, "ratio", 1.5, "exp", 2000.0, "on", true,
                "name", "x", "tags", List.of("a", 1), "nested", Map.of("k", "v")), impls.get(0).metadata());
        // An entry with no metadata field gets an empty map.
        assertEquals(Map.of(), impls.get(1).metadata());
        assertThrows(UnsupportedOperationException.class, () -> impls.add(impls.get(0)));
    }

    @Test
    void jsonWinsOverLegacyWhichWinsOverNothing() throws IOException {
        // Leading and trailing whitespace is trimmed and blank or whitespace-only lines are
        // skipped, giving two classes with empty metadata.
        ClassLoader legacyOnly = withFile("greeter", "  a.First \n\n\tb.Second\n   \n");
        assertEquals(List.of(new Implementation("a.First", Map.of()), new Implementation("b.Second", Map.of())),
                MetaServiceLoader.load("greeter", legacyOnly));

        // This root still holds the legacy file, so the result shows JSON winning; an index
        // without an id field is accepted.
        ClassLoader both = withFile("greeter.json", "{\"implementations\": [{\"class\": \"c.Json\"}]}");
        assertEquals(List.of(new Implementation("c.Json", Map.of())), MetaServiceLoader.load("greeter", both));

        // An id with neither file yields an empty list rather than an error.
        assertEquals(List.of(), MetaServiceLoader.load("nobody", both));
    }

    @Test
    void loadWithoutLoaderUsesContextClassLoader() throws IOException {
        ClassLoader cl = withFile("greeter", "a.First\n");
        Thread thread = Thread.currentThread();
        // Restored in finally so later tests on this thread keep their original loader.
        ClassLoader saved = thread.getContextClassLoader();
        thread.setContextClassLoader(cl);
        try {
            assertEquals(List.of(new Implementation("a.First", Map.of())), MetaServiceLoader.load("greeter"));
        } finally {
            thread.setContextClassLoader(saved);
        }
    }

    @Test
    void malformedIndexFailsWholeOrSkipsEntries() throws IOException {
        // Broken syntax, a top-level array and a non-array implementations field each fail the
        // whole parse.
        for (String bad : List.of("{not json", "[]", "{\"implementations\": {}}")) {
            assertThrows(IOException.class, () -> MetaServiceLoader.parseJsonIndex(bad), bad);
        }
        assertEquals(List.of(), MetaServiceLoader.parseJsonIndex("{}"));
        assertEquals(List.of(), MetaServiceLoader.parseJsonIndex("{\"implementations\": null}"));

        // Non-object entries and a missing, non-string or blank class skip only that entry;
        // non-object metadata just becomes an empty map.
        List<Implementation> impls = MetaServiceLoader.parseJsonIndex("""
                {"implementations": ["text", 3, {}, {"class": 7}, {"class": "  "},
                  {"class": "a.Good", "metadata": [1]}]}""");
        assertEquals(List.of(new Implementation("a.Good", Map.of())), impls);
    }
}
