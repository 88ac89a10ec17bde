/*
 * Marks an empty class as a greeter with lang "en" and priority one.
 */
package example;

@Greeter(lang = "en", priority = 1)
public class EnglishGreeter {
}
