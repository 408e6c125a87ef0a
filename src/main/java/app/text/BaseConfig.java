/*
 * Declares an empty public class with no members of its own beyond the implicit constructor.
 */
package app.text;

public class BaseConfig {
}
