/*
 * Subclass of BaseElement that adds no fields or methods of its own.
 */
package app.text;

public class TeaParams extends BaseElement {
}
