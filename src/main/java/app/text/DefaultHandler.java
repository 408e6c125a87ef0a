/*
 * Empty subclass of ObjectIdentifier that adds no fields or behavior.
 */
package app.text;

public class DefaultHandler extends ObjectIdentifier
{
}
