/**
 * The text that a ByteField edits: a TextBuffer, or the ChoiceField of a MaskedTextField.
 */
public interface Editable
{
    String getText();

    void setText(String s);

    int size();

    char[] getBuffer();

    int getCursor();

    boolean setCursor(int cursor);

    boolean moveLeft();

    boolean moveRight();

    /**
     * False when nothing before the cursor can be deleted, as at the start of a TextBuffer.
     */
    boolean backspace();

    // in shift mode the character is inserted, otherwise it overwrites the one at the cursor
    boolean insert(char ch, boolean shiftMode);
}
