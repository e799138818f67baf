/*
 * Declares an empty public class with no fields or methods.
 */
package telvafen;

public class Logger {
}
