/*
 * Splits a string into lines no wider than maxWidth pixels in a given Font, storing each line as a
 * start and end index into chr. wrap resets all state first and can be called again; a null string
 * or font, or a non-positive width, leaves zero lines. A newline ends a line and becomes a space
 * in chr, and spaces at the start of a line are skipped.
 */
import javax.microedition.lcdui.Font;

final class TextWrapper
{

    protected char chr[];
    // start/end index pairs, one pair per line
    protected int breaks[];
    protected int count;

    public TextWrapper(String s, Font font, int i)
    {
        wrap(s, font, i);
    }

    private void addBreak(int start, int end)
    {
        // When the array is full it grows to twice its size plus two, so 2 becomes 6.
        if(count * 2 >= breaks.length)
        {
            int grown[] = new int[breaks.length * 2 + 2];
            System.arraycopy(breaks, 0, grown, 0, breaks.length);
            breaks = grown;
        }
        breaks[count * 2] = start;
        breaks[count * 2 + 1] = end;
        count++;
    }

    public final void wrap(String s, Font font, int maxWidth)
    {
        reset();
        if(s == null || font == null || maxWidth <= 0) return;
        int lineStart = 0;
        char ch = '\0';
        int lastSpace = -1;
        int lineWidth = 1;
        int len = s.length();
        setText(s);

        for(int pos = 0; pos < len; pos++)
        {
            if((ch = chr[pos]) == '\n')
            {
                addBreak(lineStart, pos);
                lineStart = lastSpace = pos + 1;
                lineWidth = 1;
                chr[pos] = ' ';
                continue;
            }
            if(ch == ' ')
            {
                lastSpace = pos;
                if(lineStart == pos)
                {
                    lineStart++;
                    continue;
                }
            }
            lineWidth += font.charWidth(ch);
            // Width starts at 1 and a break happens once it reaches maxWidth - 1, so a line ends
            // before the measured width reaches maxWidth.
            if(lineWidth >= maxWidth - 1)
            {
                // break after the last space of the line, or at the current char if there is none;
                // a char that fills a line alone keeps that line
                int breakAt = lastSpace <= lineStart ? (pos > lineStart ? pos : pos + 1) : lastSpace + 1;
                addBreak(lineStart, breakAt);
                lineStart = lastSpace = breakAt;
                lineWidth = 1;
                // Resetting pos makes the loop's increment resume at breakAt, so characters after
                // the last space are measured again on the new line.
                pos = breakAt - 1;
            }
        }

        // The last line is always recorded, so an empty string gives one line from 0 to 0.
        addBreak(lineStart, len);
    }

    public final int getLineCount()
    {
        return count;
    }

    private void reset()
    {
        chr = null;
        breaks = null;
        count = 0;
    }

    private void setText(String s)
    {
        chr = s.toCharArray();
        breaks = new int[2];
        count = 0;
    }
}
