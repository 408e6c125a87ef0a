/*
 * Element whose tagNumber is 2; writeContent sends its content with that tag through putUnsigned.
 */
package app.text;

/*
    An element with tag number 2.

    */
public class BaseElement extends AbstractElement {
    public BaseElement() { tagNumber = 2; }

    @Override
    public void writeContent(DataWriter writer) {
        writer.putUnsigned(content, tagNumber);
    }
}
