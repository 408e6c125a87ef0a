/*
 * Declares an empty public class with no members of its own.
 */
package app.text;

public class UnusedMarker {}
