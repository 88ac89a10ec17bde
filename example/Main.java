package example;

import io.tordavik.myservice.MetaServiceLoader;
import io.tordavik.myservice.MetaServiceLoader.Implementation;

import java.util.List;
import java.util.TreeMap;

/** Prints what the loader finds for the example's id and for an id that nothing declares. */
public class Main {
    public static void main(String[] args) throws Exception {
        for (String id : new String[] {"greeter", "nobody"}) {
            List<Implementation> impls = MetaServiceLoader.load(id);
            System.out.println(id + ": " + impls.size() + " implementation(s)");
            for (Implementation impl : impls) {
                System.out.println("  " + impl.className() + " " + new TreeMap<>(impl.metadata()));
            }
        }
    }
}
