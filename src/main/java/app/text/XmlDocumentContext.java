package app.text;

/*
    This class wraps an XmlDocument, which it sets as its parameters.

    */
public class XmlDocumentContext
    extends AlgorithmIdentifier {
    public XmlDocument document;

    public XmlDocumentContext() {
        document = new XmlDocument();
        // The inner document is marked as having no parameters, so only the outer context holds a
        // parameters value.
        algorithm.id = AttributeTypes.CONTEXT_TYPE;
        parameters = document;
        document.parameters.present = false;
        document.algorithm.id = AttributeTypes.DOCUMENT_TYPE;
    }
}
