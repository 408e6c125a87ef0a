package ui;

/**
 * UI customisation handed to initialize; the SDK keeps it as given.
 */
public class Headers {
}
