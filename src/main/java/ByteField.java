/*
 * A text entry field for an lcdui Canvas UI. It keeps the text and cursor in an Editable model and
 * paints them inside a framed box, with optional masking, scrolling and alignment. It turns key
 * codes into cursor moves, deletions and multi-tap character entry. handleKey cancels any pending
 * timer, edits the model and then schedules a one-shot Timer whose task clears the multi-tap
 * state, moves the cursor on and repaints. paint needs buildDisplayChars to refresh the cached
 * length, cursor index and cursor x before it reads them.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class ByteField extends AmountValue {
    /**
     * Holds the text and cursor; initModel creates it as a TextBuffer only for a positive
     * capacity.
     */
    public Editable model;
    /**
     * Zero shows the text as typed; any other value is drawn in place of each character, and
     * measureWidth then sizes the text by this one glyph.
     */
    public char maskChar = 0;
    public int scrollOffset = 0;
    /**
     * Cursor index, cursor x and text length, cached by buildDisplayChars for paint; the first two
     * change only when it is called with withPosition set.
     */
    protected int cursorPosition;
    protected int cursorX;
    protected int textLength;
    /**
     * True when the last digit entered was 1 or 0; keeps the last masked character readable and
     * lets a timeout start in numeric mode.
     */
    protected boolean multiTapPending = false;

    public ByteField() {
        this(10);
    }

    public ByteField(int capacity) {
        this(capacity, 255);
    }

    public ByteField(int capacity, int maxLength) {
        super(maxLength);
        backgroundColor = 0xfefefe;
        foregroundColor = 0;
        initModel(capacity);
        setText(null);
    }

    protected final void initModel(int capacity) {
        setFont(UiConstants.normalFont);
        if (capacity > 0) {
            model = new TextBuffer(capacity);
        }
    }

    public final String getText() {
        return model.getText();
    }

    public void setText(String text) {
        model.setText(text);
    }

    protected final Editable getModel() {
        return model;
    }

    /**
     * When unmasked, returns the model's own buffer rather than a copy, and paint draws only its
     * first textLength characters. When masked, "abc" outside numeric mode becomes "**c".
     */
    protected char[] buildDisplayChars(boolean withPosition) {
        textLength = model.size();
        char[] buffer;
        if (maskChar != 0) {
            buffer = new char[textLength];
            for (int i = 0; i < textLength; i++)
                buffer[i] = maskChar;
            // the character still being typed stays readable
            if (textLength > 0 && (!numericMode || multiTapPending))
                buffer[textLength - 1] = model.getBuffer()[textLength - 1];
        } else {
            buffer = model.getBuffer();
        }
        if (withPosition) {
            cursorPosition = model.getCursor();
            cursorX = measureWidth(buffer, cursorPosition);
        }
        return buffer;
    }

    public final void paint(Graphics g) {
        paintBackground(g);
        int h = getFieldHeight();
        int w = fieldWidth;
        g.setColor(0x000000);
        g.drawRect(0, fieldTop, w - 1, h - 1);
        paintDecorations(g);
        char[] chars = buildDisplayChars(isFocused());
        int cursorX = this.cursorX;
        int cursorPos = this.cursorPosition;
        int textLen = this.textLength;
        if (chars.length != 0) {
            int top = fieldTop + 3;
            g.setClip(3, fieldTop, w - 3, h - 1);
            int drawX = 3 - scrollOffset;
            // alignment: 0 left, 1 centered, 2 right; a focused field is always left-aligned
            if (alignment != 0 && !isFocused()) {
                if (alignment == 2) {
                    // Anchor 24 is RIGHT|TOP at x = w - 3 + scrollOffset, e.g. 97 for a 100 px
                    // field with no scroll; anchor 17 below is HCENTER|TOP at w/2 - drawX.
                    g.drawChars(chars, 0, textLen, w - drawX, top, 24);
                } else if (alignment == 1) {
                    g.drawChars(chars, 0, textLen, w / 2 - drawX, top, 17);
                }
            } else {
                g.drawChars(chars, 0, textLen, drawX, top, 20);
            }
        }
        g.setClip(0, 0, ListScreen.screenWidth, ListScreen.screenHeight);
        if (isFocused()) {
            drawCursor(g, chars, cursorPos, cursorX, numericMode ? (byte) 2 : (byte) 1);
        }
    }

    protected final void updateHeight() {
        fieldHeight = font.getHeight() + 2 + 2 + 2;
    }

    /**
     * Gives the x of the gap before index startPos as 3 - scrollOffset plus the text width up to
     * it; a masked field with a 6 px glyph, index 4 and no scroll gives 27.
     */
    public final int measureWidth(char[] chars, int startPos) {
        int offset = 3 - scrollOffset;
        if (maskChar == 0)
            return offset + getFont().charsWidth(chars, 0, startPos);
        return offset + getFont().charWidth(maskChar) * startPos;
    }

    protected final void drawCursor(Graphics g, char[] chars, int pos, int cursorX, byte cursorStyle) {
        int top = fieldTop + 3;
        int h = font.getHeight();
        g.setColor(0xfefefe);
        // Style 1 paints a light block behind the character at pos and redraws that character in
        // black; any other style, or a cursor after the last character, draws a 1 px bar.
        if (cursorStyle == 1 && pos < chars.length) {
            char ch = chars[pos];
            int cw = font.charWidth(ch);
            // Fills one pixel wider than the glyph, then redraws the glyph clipped to its own
            // cell.
            g.fillRect(cursorX, top, cw + 1, h);
            g.setColor(0x000000);
            g.setClip(cursorX, top, cw, h);
            g.drawChar(ch, cursorX, top, 20);
            g.setClip(0, 0, ListScreen.screenWidth, ListScreen.screenHeight);
        } else {
            g.fillRect(cursorX, top, 1, h);
        }
    }

    /**
     * Stops any pending timer first, so that it cannot move the cursor during this edit. It then
     * applies navigation, and delete and character keys only when editable. It repaints only when
     * the model reports a change, and records the key in lastKeyCode.
     */
    public final synchronized boolean handleKey(int keyCode) {
        boolean changed = false;
        cancelTimer();
        // Outside numeric mode, a key reported as new first moves the cursor past the character
        // from the earlier taps.
        if (!numericMode && isNewKey(keyCode))
            model.moveRight();
        boolean wasPending = numericMode;
        if (keyCode == ListScreen.keyLeft)
            changed = model.moveLeft();
        if (keyCode == ListScreen.keyRight)
            changed = model.moveRight();
        if (editable) {
            // '*' deletes, '#' and the digit keys enter characters
            if (keyCode == 42 || keyCode == ListScreen.keySoftRight)
                changed = model.backspace();
            if (keyCode == 35 || keyCode >= 48 && keyCode <= 57) {
                char tapped;
                // A key with no character returns false with no repaint and without updating
                // lastKeyCode.
                if ((tapped = charForKey(keyCode)) == 0)
                    return false;
                multiTapPending = keyCode == 49 || keyCode == 48;
                changed = model.insert(tapped, wasPending);
                if (numericMode)
                    model.moveRight();
                scheduleMultiTapTimeout();
            }
        }
        if (changed)
            owner.repaint();
        lastKeyCode = keyCode;
        return changed;
    }

    protected final void resetMultiTap() {
        multiTapPending = false;
        super.resetMultiTap();
    }

    /**
     * The task runs once after multiTapTimeout ms; in numeric mode it is scheduled only after a 1
     * or 0.
     */
    protected final void scheduleMultiTapTimeout() {
        if (!numericMode || multiTapPending) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                private final AmountValue owner;
                { owner = ByteField.this; }
                public final void run() {
                    owner.resetMultiTap();
                    owner.getModel().moveRight();
                    owner.owner.repaint();
                    owner.cancelTimer();
                }
            }, multiTapTimeout);
        }
    }

    /**
     * Inserts the first character of the decimal form, so 7 gives '7', then always repaints; it
     * checks no editable flag and starts no timer.
     */
    public final void appendDigit(int keyCode) {
        boolean wasPending = numericMode;
        int tapped = digitForKey(keyCode);
        // ListScreen calls this for the digit keys only.
        model.insert(Integer.toString(tapped).charAt(0), wasPending);
        if (numericMode)
            model.moveRight();
        owner.repaint();
    }
}
