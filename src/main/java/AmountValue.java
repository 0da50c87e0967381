import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * Input field of a ListScreen: the box it draws, the editable flag, the input mode and the
 * multi-tap state of the phone keypad. Mode 1 takes digits only; modes 23 and 255 take text, each
 * digit key giving its characters in turn until a pause or another key commits one.
 */
public abstract class AmountValue extends Widget {
    /**
     * The characters of the digit keys 0 to 9. A letter key holds its Latin capitals, Latin small
     * letters, Cyrillic capitals, Cyrillic small letters and last its digit, so that a quarter of
     * the letters is one Latin group.
     */
    protected static final char[][] keyChars = {
        " 0".toCharArray(),
        ".,?!-()1".toCharArray(),
        "ABCabcАБВГабвг2".toCharArray(),
        "DEFdefДЕЖЗдежз3".toCharArray(),
        "GHIghiИЙКЛийкл4".toCharArray(),
        "JKLjklМНОПмноп5".toCharArray(),
        "MNOmnoРСТУрсту6".toCharArray(),
        "PQRSpqrsФХЦЧфхцч7".toCharArray(),
        "TUVtuvШЩЪЫшщъы8".toCharArray(),
        "WXYZwxyzЬЭЮЯьэюя9".toCharArray()
    };

    /**
     * The field keeps its own width, which starts as the widget's width and may be set apart from
     * it.
     */
    public int backgroundColor;
    public int foregroundColor;
    public int fieldWidth;
    protected int fieldTop = 0;
    protected int fieldHeight = 0;
    public int alignment = 0;
    public boolean editable = true;
    protected int inputMode;
    protected final boolean numericMode;

    protected Timer timer;
    protected int multiTapTimeout = 1000;
    // the next character of the key in turn; committed: the character typed last is final
    protected int tapIndex = 0;
    protected boolean committed = false;
    protected int lastKeyCode = 0;

    protected AmountValue(int mode) {
        inputMode = mode;
        // Fixed at construction: only mode 1 restricts the keys to digits, and it cannot change
        // later.
        numericMode = mode == 1;
        focusable = true;
        fieldWidth = width;
    }

    public final int getMode() {
        return inputMode;
    }

    protected abstract Editable getModel();

    public abstract void paint(Graphics g);

    protected abstract void updateHeight();

    public void draw(Graphics g) {
        paint(g);
    }

    protected void updateItemHeight() {
        updateHeight();
        // Two pixels more than the field: one above it (fieldTop is offsetY + 1) and one below.
        itemHeight = fieldHeight + 2;
    }

    public final int getFieldHeight() {
        return fieldHeight;
    }

    protected void paintBackground(Graphics g) {
        // One pixel below the item's top, which matches the 2 extra pixels counted in
        // updateItemHeight.
        fieldTop = offsetY + 1;
        g.setFont(font);
        g.setColor(backgroundColor);
        g.fillRect(0, fieldTop, fieldWidth, fieldHeight);
    }

    protected void paintDecorations(Graphics g) {
        // a focused field gets a double frame
        if (isFocused())
            g.drawRect(1, fieldTop + 1, fieldWidth - 3, fieldHeight - 3);
        g.setColor(foregroundColor);
    }

    /**
     * The digit of a digit key (0 for '0' to 9 for '9'), -1 for any other key.
     */
    public static int keyGroup(int keyCode) {
        // 48 to 57 are the codes of '0' to '9', so '7' (55) gives 7.
        return keyCode >= 48 && keyCode <= 57 ? keyCode - 48 : -1;
    }

    protected final int digitForKey(int keyCode) {
        return keyGroup(keyCode);
    }

    protected boolean isAllowed(char c) {
        return !numericMode || c >= '0' && c <= '9';
    }

    /**
     * The next allowed character of the key, from tapIndex on; 0 when the key has none.
     */
    protected char charForKey(int keyCode) {
        int group = keyGroup(keyCode);
        if (group == -1) {
            // A key that is no digit key stands for its own character and is final at once.
            if (!isAllowed((char) keyCode))
                return 0;
            committed = true;
            tapIndex = 0;
            return (char) keyCode;
        }
        char[] chars = keyChars[group];
        // The modulo wraps round, so the first character comes again after the last.
        int offset = tapIndex % chars.length;
        char sym = 0;
        // Finds the first allowed character from offset on, then looks on for a second one. If
        // there is a second, the first is only a candidate and further taps of the key can replace
        // it. For example, key 2 in mode 255 with tapIndex 0 gives 'A', sets tapIndex to 1 and
        // leaves committed false.
        for (int z = 0; z < chars.length; z++) {
            if (isAllowed(chars[offset])) {
                if (sym != 0) {
                    committed = false;
                    return sym;
                }
                tapIndex = offset + 1;
                sym = chars[offset];
            }
            offset = (offset + 1) % chars.length;
        }
        // Only one character of the key is allowed, so it is final at once. In mode 1, key 2 gives
        // '2', and the next press of key 2 types a new character.
        if (sym != 0) {
            committed = true;
            tapIndex = 0;
        }
        return sym;
    }

    /**
     * True when a character typed before waits at the cursor and this key ends it: it is final, or
     * this is another key. Then the key starts again from its first character.
     */
    protected final boolean isNewKey(int keyCode) {
        // The same key while its character is not final keeps cycling, and nothing new is started.
        if (keyCode == lastKeyCode && !committed)
            return false;
        // Something was typed when the key cycle had moved on, or when its character was already
        // final.
        boolean typed = tapIndex != 0 || committed;
        tapIndex = 0;
        committed = false;
        return typed;
    }

    protected void resetMultiTap() {
        tapIndex = 0;
        committed = false;
    }

    protected final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called when the text was set from outside: the character being typed is dropped and the
     * cursor goes to position (0 is the start; a mask counts the parts without the literals).
     */
    public final void textChanged(int position) {
        // Stops the pause timer and clears the multi-tap state before the cursor moves, so the
        // next key starts from its first character.
        cancelTimer();
        resetMultiTap();
        getModel().setCursor(position);
    }
}
