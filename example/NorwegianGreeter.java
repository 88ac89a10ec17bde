/*
 * Marks an empty class as a greeter with lang "no", keeping priority's default zero.
 */
package example;

@Greeter(lang = "no")
public class NorwegianGreeter {
}
