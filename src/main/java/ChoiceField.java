/**
 * The model of a MaskedTextField: its parts in order, one of them current. Editing goes to the
 * current part; the cursor moves on to the next part at the end of one, and back to the previous
 * part when deleting at the start of one.
 */
public class ChoiceField implements Editable
{
    public NumericField[] parts;
    protected int current = 0;

    public ChoiceField(NumericField[] parts)
    {
        this.parts = parts;
    }

    public final int getCurrentIndex()
    {
        return current;
    }

    public final void setCurrentIndex(int index)
    {
        current = index;
    }

    /**
     * The parts without the literals; the pad characters of a part that is not full are left out.
     */
    public String getText()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++)
            sb.append(parts[i].getText().trim());
        return sb.toString();
    }

    public void setText(String s)
    {
        parts[current].setText(s);
    }

    public int size()
    {
        // Counts the trimmed text, so pad characters never add to the size.
        return getText().length();
    }

    public char[] getBuffer()
    {
        return getText().toCharArray();
    }

    // the cursor counts the characters of the parts before the current one
    public int getCursor()
    {
        int position = parts[current].getCursor();
        for (int i = 0; i < current; i++)
            position += parts[i].size();
        return position;
    }

    /**
     * A position at the end of a full part is the start of the next one.
     */
    public boolean setCursor(int position)
    {
        int i = 0;
        // A position moves on past a part while it lies beyond the part's text or reaches its
        // capacity. The last part takes whatever remains. With the phone parts 3,3,2,2 all full,
        // position 3 becomes part 1 at 0.
        while (i < parts.length - 1 && (position > parts[i].size() || position >= parts[i].capacity()))
        {
            position -= parts[i].size();
            i++;
        }
        current = i;
        return parts[i].setCursor(position);
    }

    public boolean moveLeft()
    {
        if (parts[current].moveLeft())
            return true;
        if (current == 0)
            return false;
        current--;
        // Crossing to the previous part puts the cursor on its last character, not after it.
        parts[current].setCursor(parts[current].size());
        parts[current].moveLeft();
        return true;
    }

    public boolean moveRight()
    {
        boolean moved = parts[current].moveRight();
        // Moves on to the next part when the current one cannot move, or when its cursor has
        // reached the part's capacity.
        if (current < parts.length - 1 && (!moved || parts[current].getCursor() == parts[current].capacity()))
        {
            current++;
            parts[current].setCursor(0);
            return true;
        }
        return moved;
    }

    public boolean backspace()
    {
        if (parts[current].backspace())
            return true;
        if (current == 0)
            return false;
        current--;
        parts[current].setCursor(parts[current].size());
        // Deleting at the start of a part deletes the last character of the previous part.
        return parts[current].backspace();
    }

    public boolean insert(char ch, boolean shiftMode)
    {
        // An insert stays inside the current part and never spills into the next one.
        return parts[current].insert(ch, shiftMode);
    }
}
