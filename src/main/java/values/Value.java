package values;

/** A value that an Observable delivers. */
public class Value {}
