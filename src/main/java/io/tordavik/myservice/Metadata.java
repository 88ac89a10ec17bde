package io.tordavik.myservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method inside an @MyService annotation model as a metadata-provider.
 * Methods marked with this annotation define the metadata structure for services.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Metadata {
}
