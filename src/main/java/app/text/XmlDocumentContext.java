package app.text;

/*
    This class wraps an inner algorithm identifier, which it sets as its parameters.

    */
public class XmlDocumentContext
    extends AlgorithmIdentifier {
    public AlgorithmIdentifier document;

    public XmlDocumentContext() {
        document = new AlgorithmIdentifier();
        // The inner document is marked as having no parameters, so only the outer context holds a
        // parameters value.
        algorithm.oidText = AttributeTypes.CONTEXT_TYPE;
        parameters = document;
        document.parameters.definiteLength = false;
        document.algorithm.oidText = AttributeTypes.DOCUMENT_TYPE;
    }
}
