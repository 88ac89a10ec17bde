/*
 * Collects, across compilation rounds, every class annotated with an annotation type that is
 * itself marked with the service-model annotation, grouped by the model's id string. For each such
 * class it also reads the values of the model's members marked as metadata. Both results build up
 * in two instance maps that survive between rounds. Only in the final round does it write, per id,
 * a plain class list and a JSON index with sorted classes and optional metadata. Write failures
 * are reported as compiler errors, and a model with an empty id is skipped with a warning.
 */
package io.tordavik.myservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;

/**
 * Annotation processor that generates:
 * 1) Legacy service resource file: META-INF/meta-services/<id> (one implementation class per line)
 * 2) Structured index resource:   META-INF/meta-services/<id>.json
 */
@SupportedSourceVersion(SourceVersion.RELEASE_17)
public class ServiceAnnotationProcessor extends AbstractProcessor {

    /**
     * Annotation types are matched by comparing these names as strings against mirror types, so
     * moving or renaming either annotation means updating these constants.
     */
    private static final String SERVICE_ANNOTATION_FQN = "io.tordavik.myservice.MyService";
    private static final String METADATA_ANNOTATION_FQN = "io.tordavik.myservice.Metadata";
    /**
     * Same directory that MetaServiceLoader reads from; if the two differ, the generated files are
     * never found at runtime.
     */
    private static final String SERVICES_DIR = "META-INF/meta-services/";
    /**
     * With HTML escaping off, characters such as < > = & in class names or metadata strings are
     * written literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Assigned in init; process depends on it being set.
     */
    private Elements elements;

    /**
     * Maps an id to the binary names of its implementing classes; being a set, a class found more
     * than once is listed once. It is kept across rounds because files are written only in the
     * last round.
     */
    private final Map<String, Set<String>> services = new HashMap<>();
    /**
     * Holds an entry only for classes whose metadata is non-empty; a class can appear more than
     * once here, and the entries are merged when the JSON is written.
     */
    private final Map<String, List<ServiceImplMeta>> servicesWithMetadata = new HashMap<>();

    private static final class ServiceImplMeta {
        final String binaryName;
        final Map<String, Object> metadata;

        ServiceImplMeta(String binaryName, Map<String, Object> metadata) {
            this.binaryName = Objects.requireNonNull(binaryName);
            // Map.copyOf rejects null keys and values; readMetadataValues never puts nulls in, so
            // this holds for every entry it builds.
            this.metadata = Map.copyOf(Objects.requireNonNull(metadata));
        }
    }

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        this.elements = processingEnv.getElementUtils();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Every annotation is supported: a service model declared in a library or an earlier
        // compilation is known only by its own name, which this processor cannot list in advance.
        return Set.of("*");
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // If the service annotation cannot be resolved, nothing is collected, and the files are
        // not written even in the final round.
        TypeElement serviceAnnotation = elements.getTypeElement(SERVICE_ANNOTATION_FQN);
        if (serviceAnnotation == null) {
            return false;
        }

        // May be null; findMetadataKeys then yields no keys, so no metadata is collected.
        TypeElement metadataAnnotation = elements.getTypeElement(METADATA_ANNOTATION_FQN);

        // Models declared in this round's sources, and models present on its elements, which also
        // covers a model compiled before, in a library or an earlier compilation.
        Set<Element> models = new HashSet<>(roundEnv.getElementsAnnotatedWith(serviceAnnotation));
        models.addAll(annotations);
        for (Element annotationElement : models) {
            // The set also holds every annotation type in use this round, so only annotation types
            // that themselves carry the service annotation pass. For example, @Override is in the
            // set but is dropped here.
            if (annotationElement.getKind() != ElementKind.ANNOTATION_TYPE
                    || !hasAnnotation(annotationElement, serviceAnnotation)) {
                continue;
            }

            // Returns null when the mirror or its value is not found; both null and "" lead to the
            // warning below.
            String id = readServiceId(annotationElement, serviceAnnotation);
            if (id == null || id.isEmpty()) {
                processingEnv.getMessager().printMessage(
                        Diagnostic.Kind.WARNING,
                        "@MyService value is empty",
                        annotationElement
                );
                continue;
            }

            TypeElement annotationType = (TypeElement) annotationElement;

            Set<String> metadataKeys = findMetadataKeys(annotationType, metadataAnnotation);

            // Only plain classes are registered; interfaces, enums, records and non-type elements
            // using the model are ignored.
            for (Element target : roundEnv.getElementsAnnotatedWith(annotationType)) {
                if (target.getKind() != ElementKind.CLASS) {
                    continue;
                }
                TypeElement type = (TypeElement) target;
                // Binary names use $ for nested classes, e.g. a.b.Outer$Inner, which is the form
                // Class.forName accepts.
                String binaryName = elements.getBinaryName(type).toString();

                // Every class is registered here whether or not it has metadata, so it appears in
                // both output files.
                services.computeIfAbsent(id, k -> new HashSet<>()).add(binaryName);

                Map<String, Object> meta = readMetadataValues(target, annotationType, metadataKeys);
                if (!meta.isEmpty()) {
                    servicesWithMetadata
                            .computeIfAbsent(id, k -> new ArrayList<>())
                            .add(new ServiceImplMeta(binaryName, meta));
                }
            }
        }

        // The Filer lets a given resource be created only once per compilation, so writing earlier
        // would miss classes from later rounds and a second write of the same name would fail.
        if (roundEnv.processingOver()) {
            writeServiceFiles();
            writeServiceJsonFiles();
        }

        return false;
    }

    /**
     * Reads only explicitly written values, which is enough because value has no default. The
     * result is the string form of that value.
     */
    private String readServiceId(Element annotationElement, TypeElement serviceAnnotation) {
        for (AnnotationMirror mirror : annotationElement.getAnnotationMirrors()) {
            if (!mirror.getAnnotationType().toString()
                    .equals(serviceAnnotation.getQualifiedName().toString())) {
                continue;
            }
            for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry
                    : mirror.getElementValues().entrySet()) {
                if ("value".equals(entry.getKey().getSimpleName().toString())) {
                    Object value = entry.getValue().getValue();
                    return value == null ? null : value.toString();
                }
            }
        }
        return null;
    }

    /**
     * Lines follow HashSet order, so they are unsorted and may differ between builds. Each class
     * ends with a newline, and MetaServiceLoader trims lines and skips blank ones.
     */
    private void writeServiceFiles() {
        for (Map.Entry<String, Set<String>> entry : services.entrySet()) {
            String id = entry.getKey();
            Set<String> classes = entry.getValue();
            if (classes.isEmpty()) {
                continue;
            }

            String resourceName = SERVICES_DIR + id;
            try (Writer writer = processingEnv.getFiler()
                    .createResource(StandardLocation.CLASS_OUTPUT, "", resourceName)
                    .openWriter()) {
                for (String cls : classes) {
                    writer.write(cls);
                    writer.write('\n');
                }
            } catch (IOException e) {
                processingEnv.getMessager().printMessage(
                        Diagnostic.Kind.ERROR,
                        "Failed to write " + resourceName + ": " + e.getMessage()
                );
            }
        }
    }

    private void writeServiceJsonFiles() {
        for (Map.Entry<String, Set<String>> entry : services.entrySet()) {
            String id = entry.getKey();
            Set<String> classes = entry.getValue();
            if (classes.isEmpty()) {
                continue;
            }

            List<ServiceImplMeta> metas = servicesWithMetadata.getOrDefault(id, List.of());

            Map<String, Map<String, Object>> metaByClass = new HashMap<>();
            for (ServiceImplMeta m : metas) {
                // When a class has several entries, later keys overwrite earlier ones; {a=1} then
                // {a=2, b=3} merges to {a=2, b=3}.
                metaByClass.merge(m.binaryName, m.metadata, (a, b) -> {
                    Map<String, Object> merged = new HashMap<>(a);
                    merged.putAll(b);
                    return merged;
                });
            }

            // Sorting keeps the JSON output stable between builds, unlike the plain list.
            List<String> sortedClasses = new ArrayList<>(classes);
            Collections.sort(sortedClasses);

            String resourceName = SERVICES_DIR + id + ".json";
            try (Writer writer = processingEnv.getFiler()
                    .createResource(StandardLocation.CLASS_OUTPUT, "", resourceName)
                    .openWriter()) {

                JsonObject root = new JsonObject();
                root.addProperty("id", id);

                JsonArray impls = new JsonArray();
                for (String cls : sortedClasses) {
                    JsonObject impl = new JsonObject();
                    impl.addProperty("class", cls);

                    Map<String, Object> md = metaByClass.get(cls);
                    if (md != null && !md.isEmpty()) {
                        // TreeMap orders metadata keys alphabetically before Gson turns the values
                        // (strings, numbers, booleans, lists) into JSON.
                        impl.add("metadata", GSON.toJsonTree(new TreeMap<>(md)));
                    }
                    impls.add(impl);
                }
                root.add("implementations", impls);

                JsonWriter jw = new JsonWriter(writer);
                jw.setSerializeNulls(false);
                jw.setHtmlSafe(false);
                // The output has the shape
                // {"id":"x","implementations":[{"class":"a.B","metadata":{"k":1}}]}, which matches
                // what MetaServiceLoader.parseJsonIndex expects.
                GSON.toJson(root, jw);
                jw.flush();

            } catch (IOException e) {
                processingEnv.getMessager().printMessage(
                        Diagnostic.Kind.ERROR,
                        "Failed to write " + resourceName + ": " + e.getMessage()
                );
            }
        }
    }

    /**
     * Considers only methods declared directly in the model annotation and collects their simple
     * names, which become the metadata keys.
     */
    private Set<String> findMetadataKeys(TypeElement annotationType, TypeElement metadataAnnotation) {
        if (metadataAnnotation == null) {
            return Set.of();
        }

        Set<String> keys = new HashSet<>();
        for (Element enclosed : annotationType.getEnclosedElements()) {
            if (enclosed.getKind() != ElementKind.METHOD) {
                continue;
            }
            if (!hasAnnotation(enclosed, metadataAnnotation)) {
                continue;
            }
            keys.add(enclosed.getSimpleName().toString());
        }
        return keys;
    }

    /**
     * Compares qualified names as strings instead of comparing elements, so matching depends only
     * on the name the annotation type resolves to.
     */
    private boolean hasAnnotation(Element element, TypeElement annotationType) {
        String fqn = annotationType.getQualifiedName().toString();
        for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
            if (mirror.getAnnotationType().toString().equals(fqn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the model's mirror on the class and returns the metadata members as a map. It returns
     * an empty map when there are no keys or no such mirror.
     */
    private Map<String, Object> readMetadataValues(Element target, TypeElement annotationType,
                                                   Set<String> metadataKeys) {
        if (metadataKeys.isEmpty()) {
            return Map.of();
        }

        for (AnnotationMirror mirror : target.getAnnotationMirrors()) {
            if (!mirror.getAnnotationType().toString()
                    .equals(annotationType.getQualifiedName().toString())) {
                continue;
            }

            // ServiceImplMeta keeps no key order; writeServiceJsonFiles sorts the keys when it writes.
            Map<String, Object> out = new TreeMap<>();
            for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> e
                    : elements.getElementValuesWithDefaults(mirror).entrySet()) {

                // Defaulted members not written at the use site are included with their default.
                String key = e.getKey().getSimpleName().toString();
                // Members not marked as metadata are skipped, even when they have values.
                if (!metadataKeys.contains(key)) {
                    continue;
                }

                Object v = unwrapAnnotationValue(e.getValue());
                if (v != null) {
                    out.put(key, v);
                }
            }
            return out;
        }

        return Map.of();
    }

    /**
     * Strings, numbers and booleans pass through unchanged. An enum constant becomes its simple
     * name (Level.HIGH gives "HIGH"), and a class literal becomes the type's string form. A char
     * and a nested annotation fall through to toString. Integers read back through
     * MetaServiceLoader come out as Integer when they fit in int, and decimals come out as Double.
     */
    private Object unwrapAnnotationValue(AnnotationValue v) {
        if (v == null) return null;

        Object raw = v.getValue();
        if (raw == null) return null;

        if (raw instanceof String s) return s;
        if (raw instanceof Number n) return n;
        if (raw instanceof Boolean b) return b;

        if (raw instanceof VariableElement ve) {
            return ve.getSimpleName().toString();
        }

        if (raw instanceof TypeMirror tm) {
            return tm.toString();
        }

        // Array members arrive as a list of AnnotationValue. Each item is unwrapped recursively,
        // and any item that unwraps to null is dropped, so the list can be shorter than the source
        // array.
        if (raw instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof AnnotationValue av) {
                    Object unwrapped = unwrapAnnotationValue(av);
                    if (unwrapped != null) out.add(unwrapped);
                }
            }
            return out;
        }

        return raw.toString();
    }
}
