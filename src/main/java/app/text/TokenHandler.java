/*
 * Callback contract for a markup tokenizer: it calls one method for each construct it reads,
 * passing names and text as strings and events as a code with a message.
 */
package app.text;

/**
 * Receives what MarkupTokenizer reads: tags, text, comments, processing instructions, the
 * document type, namespace bindings, entities and events.
 */
public interface TokenHandler {

    void characters(String keyword, String text);

    void onEvent(int code, String message);

    void comment(String text);

    void namespaceDecl(String prefix, String uri);

    void startTag(String uri, String localName, String qualifiedName, boolean empty);

    void endTag(String uri, String localName, String qualifiedName, boolean empty);

    void endPrefixMapping(String uri);

    void rawText(String text);

    void text(String text);

    void filterEntity(String entity, String[] value);

    void processingInstruction(String text);

    void doctype(String text);
}
