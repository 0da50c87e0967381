/**
 * Holds a number in a fixed-size TextBuffer with an editing mode chosen by fieldType; the
 * constructor rejects type 1. Type 2 is fixed-width: the buffer is filled with padChar, setText
 * and clearing set length to the full buffer, and deleting overwrites with padChar instead of
 * shifting. Other types start empty and edit as the base buffer does. setNumber checks
 * minValue..maxValue and capacity, and writes 7 as "07" in a two-character type-2 field. getNumber
 * keeps only digit characters, so pad characters drop out, and throws NumberFormatException when
 * none remain. insert first clears a lone "0" so that typing replaces it.
 */
public final class NumericField extends TextBuffer
{

    protected final byte fieldType;
    public char padChar;
    public long minValue;
    public long maxValue;

    public NumericField(byte type, int size, char pad)
    {
        super(size);
        padChar = ' ';
        minValue = -9223372036854775808L;
        maxValue = 9223372036854775807L;
        if(type == 1) throw new RuntimeException();
        fieldType = type;
        padChar = pad;
        clearField();
    }

    private void clearField()
    {
        if(fieldType == 1) return;
        
        for(int i = 0; i < buffer.length; i++)
        {
            buffer[i] = padChar;
        }

        length = fieldType == 2 ? buffer.length : 0;
        cursor = 0;
    }

    public final boolean moveLeft()
    {
        if(fieldType == 1)
        {
            return false;
        } else
        {
            return super.moveLeft();
        }
    }

    public final boolean moveRight()
    {
        if(fieldType == 1)
        {
            return false;
        } else
        {
            return super.moveRight();
        }
    }

    public final boolean backspace()
    {
        if(fieldType == 1)
        {
            return false;
        } else
        {
            return super.backspace();
        }
    }

    public final boolean deleteAtCursor()
    {
        if(fieldType == 1)
        {
            return false;
        }
        if(cursor < 0 || cursor >= length)
        {
            return false;
        }
        if(fieldType == 2)
        {
            buffer[cursor] = padChar;
            return true;
        } else
        {
            return super.deleteAtCursor();
        }
    }

    public final boolean insert(char c, boolean negateFlag)
    {
        if(getText().equals("0")) setText("");
        if(fieldType == 1)
        {
            return false;
        }
        if(fieldType == 2)
        {
            return super.insert(c, false);
        }
        return super.insert(c, capacity() == size() ? false : negateFlag);
    }

    public final int getCursor()
    {
        if(fieldType == 1)
        {
            return 0;
        } else
        {
            return super.getCursor();
        }
    }

    public final boolean setCursor(int i)
    {
        if(fieldType == 1)
        {
            if(i != 0) return false;
            return true;
        } else
        {
            return super.setCursor(i);
        }
    }

    public final void setText(String s)
    {
        if(fieldType == 1)
        {
            buffer = s.toCharArray();
            length = buffer.length;
        } else
        {
            super.setText(s);
            cursor = 0;
            if(fieldType == 2)
            {
                for(int i = s.length(); i < buffer.length; i++)
                {
                    buffer[i] = padChar;
                }

                length = buffer.length;
            }
        }
    }

    public static boolean isAlwaysValid()
    {
        return true;
    }

    public final boolean setNumber(long value)
    {
        if(minValue > value || maxValue < value)
        {
            return false;
        }
        String value2;
        if((value2 = String.valueOf(value)).length() > capacity()) return false;
        if(value < 10L && fieldType == 2 && buffer.length == 2) value2 = "0" + value2;
            setText(value2);
        return true;
    }

    public final long getNumber()
    {
        char chars[] = getBuffer();
        StringBuffer sb = new StringBuffer(chars.length);

        for(int i = 0; i < chars.length; i++)
        {
            char c = chars[i];
            if(Character.isDigit(c)) sb.append(c);
        }

        return Long.parseLong(sb.toString());
    }
}
