package io.tordavik.myservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * MyService marks an @interface as a service model (SPI analog).
 * Implementations are declared via its annotation; metadata is provided by @Metadata methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface MyService {
    /**
     * The service id; implementations are listed under META-INF/meta-services/<value> and
     * <value>.json.
     */
    String value();
}
