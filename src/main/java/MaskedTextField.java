/**
 * Edits text against a pattern made of literal text and typed placeholders. buildMask splits the
 * pattern into one NumericField part per placeholder, held in a ChoiceField model, and records the
 * literal text before each part and a trailing suffix. Keypad presses go through charForKey, which
 * uses isAllowed to pick a character the current part accepts. buildDisplayChars rebuilds the
 * shown string and caret by placing the literals between the part texts. setText spreads a string
 * across the parts by their sizes, and the amount accessors treat part 0 and part 1 as an integer
 * and a fraction of decimals digits.
 */
public final class MaskedTextField extends ByteField {
    protected String pattern;
    /**
     * Literal text that comes before each placeholder, one entry per part, so literals[k] is drawn
     * just before part k.
     */
    protected String[] literals;
    /**
     * Character class of each part, indexed like the parts; isAllowed and charForKey switch on the
     * entry for the current part.
     */
    protected char[] specifiers;
    /**
     * Number of fraction digits used by setAmount; with 2 the carry divisor is 100.
     */
    protected int decimals;
    /**
     * Literal text after the last placeholder, appended once at the end of the display.
     */
    protected String suffix;
    /**
     * Length given to parts whose placeholder has no {n} length.
     */
    int defaultRepeat;

    public MaskedTextField(final String pattern, final int defaultRepeat) {
        super(-1, 255);
        this.decimals = 2;
        this.defaultRepeat = 0;
        this.suffix = "";
        this.pattern = pattern;
        this.defaultRepeat = defaultRepeat;
        // The model must exist before the caret is set to the first part, because charForKey,
        // isAllowed and buildDisplayChars all read the current part index from it.
        this.model = this.buildMask();
        ((ChoiceField)this.model).setCurrentIndex(0);
    }

    // the pattern is literal text with \X or \X{n} placeholders; X is the character class, n the part length
    private ChoiceField buildMask() {
        // The first pass counts backslashes so the arrays can be sized to one entry per
        // placeholder; the second pass fills them in.
        int matches = 0;
        int index = 0;
        while ((index = this.pattern.indexOf("\\", index)) > -1) {
            ++matches;
            ++index;
        }
        NumericField[] items = new NumericField[matches];
        this.literals = new String[matches];
        this.specifiers = new char[matches];
        int item = 0;
        String literal = "";
        // Example: for (\d{3})\d{3}-\d{2}-\d{2} the literals are "(", ")", "-" and "-", every
        // specifier is d, the lengths are 3, 3, 2 and 2, and the suffix stays empty.
        for (int i = 0; i < this.pattern.length(); ++i) {
            final char t = this.pattern.charAt(i);
            if ('\\' == t) {
                this.literals[item] = literal;
                literal = "";
                final char type = this.pattern.charAt(++i);
                this.specifiers[item] = type;
                String number = "";
                int ln = 0;
                if (this.pattern.length() > i + 1) {
                    final char u = this.pattern.charAt(i + 1);
                    if ('{' == u) {
                        ++i;
                        try {
                            // i and j move forward together over the digits, so when the loop ends
                            // i sits on the closing brace, which the for loop's ++i then skips.
                            int j = ++i;
                            while (this.pattern.charAt(j) != '}') {
                                number = number + this.pattern.charAt(j);
                                ++j;
                                ++i;
                            }
                            final int un = Integer.parseInt(number);
                            ln = un;
                        }
                        catch (Exception ex) {
                            // A non-numeric length, or a missing closing brace that runs charAt
                            // past the end, leaves ln at 0, so the part falls back to
                            // defaultRepeat.
                            ln = 0;
                        }
                    }
                    else if ('+' == u) {
                        // A + or * is consumed and has no other effect, so such a placeholder gets
                        // the same defaultRepeat length as a bare one.
                        ++i;
                    }
                    else if ('*' == u) {
                        ++i;
                    }
                }
                if (ln != 0) {
                    items[item++] = new NumericField((byte)2, ln, ' ');
                }
                else {
                    items[item++] = new NumericField((byte)3, this.defaultRepeat, ' ');
                }
            }
            else {
                literal += t;
            }
        }
        if (!literal.equals("")) {
            this.suffix = literal;
        }
        // The model's setText is overridden to do nothing, so text reaches the parts only through
        // MaskedTextField.setText, which writes to each part directly.
        return new ChoiceField(items) {
            public final void setText(final String s) {
            }
        };
    }

    // multi-tap input: cycles through the key's characters that the current part accepts
    protected final char charForKey(int keyCode) {
        // keyGroup returns -1 for keys outside the keypad groups. Such a key is taken as its own
        // character and committed at once if the current part accepts it; otherwise '\0' signals
        // no input.
        final int group = AmountValue.keyGroup(keyCode);
        if (group == -1) {
            if (!this.isAllowed((char)keyCode)) {
                return '\0';
            }
            super.committed = true;
            super.tapIndex = 0;
            return (char)keyCode;
        }
        // tapIndex counts repeated presses of the same key and is wrapped into the key's character
        // range to find where cycling resumes.
        int offset = super.tapIndex;
        int newlen = AmountValue.keyChars[group].length;
        if (offset >= newlen) {
            offset %= newlen;
        }
        int val = 0;
        char sym = '\0';
        // Walks the key's characters once, starting at offset. The first accepted character
        // becomes sym and tapIndex points past it. A second, different accepted character makes
        // the method return sym uncommitted, so the next press can cycle on. Otherwise sym is
        // returned committed with tapIndex reset, and '\0' means nothing on the key fits the part.
        for (int z = 0; z < newlen; ++z) {
            final int i = ((ChoiceField)this.model).getCurrentIndex();
            if (AmountValue.keyChars[group].length > 3) {
                // For a key with more than 3 characters, val is a quarter of its length minus one:
                // the capitals are the first val characters and the small letters the next val.
                val = (AmountValue.keyChars[group].length - 1) / 4;
            }
            char candidate;
            switch (this.specifiers[i]) {
                // Small letters are read from the second block: offset is folded into 0..val-1 and
                // shifted by val. Example: a 9-character key has val 2, so offsets 0, 1, 2 and 3
                // map to indexes 2, 3, 2 and 3.
                case 'a': {
                    if (val != 0 && offset >= val) {
                        offset %= val;
                    }
                    candidate = AmountValue.keyChars[group][offset + val];
                    break;
                }
                case 'A': {
                    if (val != 0 && offset >= val) {
                        offset %= val;
                    }
                    candidate = AmountValue.keyChars[group][offset];
                    break;
                }
                case 'd': {
                    // A digit part uses the group index itself as the digit, so every pass of the
                    // loop yields the same character and the result comes back committed.
                    candidate = "0123456789".charAt(group);
                    this.inputMode = 10;
                    break;
                }
                case 'w': {
                    candidate = AmountValue.keyChars[group][offset];
                    break;
                }
                default: {
                    candidate = AmountValue.keyChars[group][offset];
                    break;
                }
            }
            if (this.isAllowed(candidate)) {
                if (sym != '\0' && candidate != sym) {
                    super.committed = false;
                    return sym;
                }
                this.tapIndex = offset + 1;
                sym = candidate;
            }
            offset = (offset + 1) % newlen;
        }
        super.committed = true;
        super.tapIndex = 0;
        return sym;
    }

    /**
     * Builds literal[0], part[0], literal[1], part[1] and so on, then the suffix. The caret counts
     * everything before the current part, plus that part's literal and the cursor inside it.
     */
    protected final char[] buildDisplayChars(final boolean doCaret) {
        final NumericField[] items = ((ChoiceField)this.model).parts;
        final StringBuffer buffer = new StringBuffer(32);
        int m = ((ChoiceField)this.model).getCurrentIndex();
        int caretPos = 0;
        for (int l = 0; l < items.length; ++l) {
            if (l < m) {
                // Example: with the phone pattern, current part 1 and cursor 2, the caret is 1 for
                // "(" plus 3 for part 0, plus 1 for ")", plus 2, which gives 7.
                caretPos = (caretPos += this.literals[l].length()) + items[l].size();
            }
            else if (l == m) {
                caretPos += this.literals[l].length();
                caretPos += items[l].getCursor();
            }
            buffer.append(this.literals[l]);
            buffer.append(items[l].getText());
        }
        buffer.append(this.suffix);
        final char[] rv = buffer.toString().toCharArray();
        // The caret fields change only when doCaret is set, but textLength is refreshed on every
        // call.
        if (doCaret) {
            this.cursorPosition = caretPos;
            this.cursorX = this.measureWidth(rv, this.cursorPosition);
        }
        this.textLength = rv.length;
        return rv;
    }

    // each part takes only what its class allows: \d digits, \w word characters, a small and A
    // capital letters
    protected final boolean isAllowed(final char c) {
        switch (this.specifiers[((ChoiceField)this.model).getCurrentIndex()]) {
            case 'd':
                return Character.isDigit(c);
            case 'w':
                return Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_';
            case 'a':
                return Character.isLowerCase(c);
            case 'A':
                return Character.isUpperCase(c);
            default:
                return super.isAllowed(c);
        }
    }

    public final void setText(final String s) {
        // A null string leaves every part untouched.
        if (s == null) {
            return;
        }
        final NumericField[] items = ((ChoiceField)this.model).parts;
        int y = 0;
        int oldlen = 0;
        String text = s;
        String rest = null;
        oldlen = s.length();
        // Fills the parts in order, each taking size() characters from the front of the remaining
        // text. The last part takes everything left, and filling stops early once the remainder is
        // blank. Example: "9161234567" on parts of sizes 3, 3, 2 and 2 gives "916", "123", "45"
        // and "67".
        while (!"".equals(text.trim()) && y < items.length) {
            final int nl = items[y].size();
            if (nl < text.length() && y < items.length - 1) {
                final String t1 = text.substring(0, (nl != 0) ? nl : text.length());
                final String t2 = text.substring(nl, text.length());
                text = t2;
                rest = t1;
            }
            else {
                rest = text.substring(0, text.length());
                text = "";
            }
            items[y++].setText(rest);
        }
        // The length of the whole input string, not the text the parts kept, is passed on.
        this.textChanged(oldlen);
    }

    public final long getIntegerPart() {
        // Requires at least one part; the first part's number is the integer amount.
        return ((ChoiceField)this.model).parts[0].getNumber();
    }

    public final int getFractionPart() {
        // Requires a second part; its number is narrowed to int.
        return (int)((ChoiceField)this.model).parts[1].getNumber();
    }

    public final void setAmount(long integer, long fraction) {
        long divisor = 1L;
        for (int i = 0; i < this.decimals; ++i) {
            divisor *= 10L;
        }
        // Carries whole units out of the fraction: with decimals 2 the divisor is 100, so
        // setAmount(5, 250) stores 7 and 50.
        integer += fraction / divisor;
        fraction %= divisor;
        ((ChoiceField)this.model).parts[0].setNumber(integer);
        ((ChoiceField)this.model).parts[1].setNumber(fraction);
    }
}
