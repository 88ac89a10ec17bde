/*
 * Defines a service model with one metadata member of each kind (string, int, string array, enum,
 * class) plus an unmarked member, then annotates a top-level class, a nested class and an
 * interface for the processor tests.
 */
package io.tordavik.myservice.sample;

import io.tordavik.myservice.Metadata;
import io.tordavik.myservice.MyService;

/** A service model compiled by the tests' own compile, where the registered processor indexes it. */
@MyService("sample-greeter")
public @interface Greeter {
    @Metadata String lang() default "";

    @Metadata int priority() default 0;

    @Metadata String[] tags() default {};

    @Metadata Mood mood() default Mood.CALM;

    @Metadata Class<?> helper() default Object.class;

    String note() default "";

    enum Mood { CALM, LOUD }
}

@Greeter(tags = {"a", "b"}, mood = Greeter.Mood.LOUD, lang = "en", priority = 5, helper = String.class, note = "x")
class LoudGreeter {
}

@Greeter
class PlainGreeter {
}

class Outer {
    @Greeter(lang = "fr", priority = 0)
    static class Inner {
    }
}

/**
 * Annotated interface that the tests expect to be left out of the index.
 */
@Greeter(lang = "no")
interface GreeterInterface {
}
