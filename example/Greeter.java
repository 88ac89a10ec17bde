package example;

import io.tordavik.myservice.Metadata;
import io.tordavik.myservice.MyService;

/** The example's service model: classes marked with it are listed under the id "greeter". */
@MyService("greeter")
public @interface Greeter {
    @Metadata String lang();

    @Metadata int priority() default 0;
}
