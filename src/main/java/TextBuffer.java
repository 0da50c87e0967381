/**
 * Fixed-capacity character buffer with an edit cursor. length counts the characters in use, slots
 * past length are kept zero, and the cursor may range from 0 to the capacity. Editing uses insert
 * (shifting or overwriting), deleteAtCursor, and backspace, which is moveLeft followed by a
 * delete. setText replaces everything and puts the cursor at the end.
 */
public class TextBuffer
        implements Editable
{

    protected char[] buffer;
    protected int cursor = 0;
    protected int length = 0;

    public TextBuffer(int capacity)
    {
        // A negative capacity leaves buffer null, so any later call that touches it throws.
        if (capacity >= 0)
            buffer = new char[capacity];
    }

    public final int capacity()
    {
        return buffer.length;
    }

    public boolean moveLeft()
    {
        if (cursor > 0)
        {
            cursor -= 1;
            return true;
        }
        return false;
    }

    public boolean moveRight()
    {
        if (cursor < length && cursor < buffer.length)
        {
            cursor += 1;
            return true;
        }
        return false;
    }

    public boolean backspace()
    {
        if (moveLeft())
            return deleteAtCursor();
        return false;
    }

    public boolean deleteAtCursor()
    {
        if (cursor < 0)
            return false;
        if (cursor >= length)
            return false;

        // E.g. "abcd" with cursor 1: length becomes 3, "cd" moves down to give "acd", and the
        // freed slot 3 is zeroed.
        length -= 1;
        if (cursor != length)
            System.arraycopy(buffer, cursor + 1, buffer, cursor, length - cursor);

        buffer[length] = 0;
        return true;
    }

    // in shift mode the character is inserted, otherwise it overwrites the one at the cursor
    public boolean insert(char ch, boolean shiftMode)
    {
        // A full buffer refuses shifting inserts but still allows overwriting.
        if (length >= buffer.length && shiftMode)
            return false;

        if (cursor >= length)
            cursor = length;
        while (cursor >= buffer.length)
            moveLeft();
        while (cursor < 0)
            moveRight();
        // E.g. "abc" with cursor 2 becomes "abxc"; the cursor stays on the new character.
        if (shiftMode && cursor != length)
        {
            if (cursor != length)
                System.arraycopy(buffer, cursor, buffer, cursor + 1, length - cursor);
            buffer[cursor] = ch;
            length += 1;
            return true;
        }
        else
        {
            buffer[cursor] = ch;
            if (cursor != length)
                return true;
            length += 1;
            return true;
        }
    }

    public final int size()
    {
        return length;
    }

    public final String getText()
    {
        return new String(buffer, 0, length);
    }

    public final char[] getBuffer()
    {
        return buffer;
    }

    public void setText(String s)
    {
        int length1 = 0;
        if (s != null)
            length1 = s.length();

        for (int i = 0; i < buffer.length; i++)
            buffer[i] = i < length1? s.charAt(i): 0;
        // Text longer than the capacity is cut; e.g. capacity 4 and "hello" keep "hell" with the
        // cursor at 4.
        length = length1 <= buffer.length? length1: buffer.length;
        cursor = length;
    }

    public int getCursor()
    {
        return cursor;
    }

    public boolean setCursor(int cursor)
    {
        if (cursor < 0 || cursor > buffer.length)
            return false;
        this. cursor = cursor;
        return true;
    }

}
