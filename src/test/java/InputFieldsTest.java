/*
 * Exercises the input fields on a headless emulator device: the buffers and numeric parts on their
 * own, masks split into parts, multi-tap typing, numeric mode with a mask character, locked
 * fields, and painting. Key presses go through one static ListScreen, built after the device is
 * set up. Each test that types first calls shown, so the field under test is the screen's only
 * item. The assertions compare getText, which has no literals, with shownText, which is what the
 * field draws.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class InputFieldsTest {
    /**
     * PHONE splits into four digit parts shown as (916)123-45-67. SUM has a digit part of any
     * length and a two-digit part, with the ruble and kopeck words as literals.
     */
    static final String PHONE = "(\\d{3})\\d{3}-\\d{2}-\\d{2}", SUM = "\\d+руб.\\d{2}коп.";
    /**
     * Shared by all tests; shown replaces its item before each one types.
     */
    static ListScreen screen;

    @BeforeClass
    public static void device() throws Exception {
        // the fields measure fonts and the screen, so the emulator's headless device is set up
        org.microemu.app.Headless h = new org.microemu.app.Headless();
        // The Common instance held in Headless's emulator field is reached by reflection and set
        // up with in-memory record stores and the default device.
        Field f = h.getClass().getDeclaredField("emulator");
        f.setAccessible(true);
        ((org.microemu.app.Common) f.get(h)).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        screen = new ListScreen();
    }

    // the field is the focused item of a fresh screen, which gets the keys as in the MIDlet
    static <T extends ByteField> T shown(T field) {
        screen.clear();
        screen.addItem(field);
        return field;
    }

    static void type(String keys) {
        // Each character is sent as its own key code, so '2' is 50, which keyGroup maps to digit
        // 2, while '#' and '*' keep their character codes.
        for (int i = 0; i < keys.length(); i++)
            screen.keyPressed(keys.charAt(i));
    }

    static String shownText(ByteField field) {
        // Only the first textLength characters are text; the rest of the buffer is ignored.
        return new String(field.buildDisplayChars(false), 0, field.textLength);
    }

    static NumericField[] parts(MaskedTextField field) {
        return ((ChoiceField) field.model).parts;
    }

    @Test
    public void buffersInsertOverwriteDeleteAndKeepTheirLimits() {
        TextBuffer b = new TextBuffer(4);
        b.setText("abc");
        // setText leaves the cursor after the text, here at 3.
        assertEquals(3, b.getCursor());
        b.setCursor(1);
        assertTrue(b.insert('x', true));
        assertEquals("axbc", b.getText());
        assertFalse(b.insert('y', true));   // full: no insert, but overwrite
        assertTrue(b.insert('y', false));
        assertEquals("aybc", b.getText());
        // The first backspace removes 'a' and leaves the cursor at the start, so the second has
        // nothing to delete.
        assertTrue(b.backspace());
        assertFalse(b.backspace());
        assertEquals("ybc", b.getText());
        b.setText("abcdef");
        // A text longer than the capacity of 4 is cut to its first four characters.
        assertEquals("abcd", b.getText());
        assertFalse(b.moveRight());
        NumericField fixed = new NumericField((byte) 2, 2, ' ');   // fixed width: full of pads
        assertTrue(fixed.setNumber(7));
        assertEquals("07", fixed.getText());
        assertFalse(fixed.setNumber(123));
        fixed.setCursor(1);
        assertTrue(fixed.deleteAtCursor());
        // Deleting leaves a pad in place, so the fixed part keeps its width of 2.
        assertEquals("0 ", fixed.getText());
        NumericField free = new NumericField((byte) 3, 5, ' ');
        free.maxValue = 999;
        // 1000 is above maxValue 999, so it is refused.
        assertFalse(free.setNumber(1000));
        free.setText("0");
        free.insert('5', true);
        // A lone zero gives way to the typed digit, giving "5" and not "05".
        assertEquals("5", free.getText());
        free.setText("-4a2");
        // The sign and the letter are skipped, so "-4a2" reads as 42.
        assertEquals(42, free.getNumber());
    }

    @Test
    public void maskSplitsIntoParts() {
        MaskedTextField phone = new MaskedTextField(PHONE, 10);
        assertEquals(4, parts(phone).length);
        phone.setText("916");
        assertEquals("916", phone.getText());   // an unfinished number is shorter
        phone.setText("9161234567");
        assertEquals("9161234567 (916)123-45-67", phone.getText() + " " + shownText(phone));
        MaskedTextField date = new MaskedTextField("\\d{2}.\\d{2}.\\d{4}", 8);
        date.setText("01052024");
        assertEquals("01.05.2024", shownText(date));
        MaskedTextField sum = new MaskedTextField(SUM, 7);
        // The kopecks carry over: 5 rubles plus 250 kopecks is 7 rubles 50.
        sum.setAmount(5, 250);
        assertEquals("7руб.50коп. 7 50", shownText(sum) + " " + sum.getIntegerPart() + " " + sum.getFractionPart());
    }

    @Test
    public void partsTakeWhatTheirClassAllowsAndSkipTheLiterals() {
        MaskedTextField phone = shown(new MaskedTextField(PHONE, 10));
        // Three digits fill the first part, so the cursor is already in the second; the later text
        // shows '#' adds nothing.
        type("911#");
        assertEquals(1, ((ChoiceField) phone.model).getCurrentIndex());
        type("2334455");
        assertEquals("9112334455 (911)233-44-55", phone.getText() + " " + shownText(phone));
        phone.textChanged(3);   // start of the second part: '*' deletes back into the first
        type("*");
        assertEquals("(91 )233-44-55", shownText(phone));
        assertEquals(0, ((ChoiceField) phone.model).getCurrentIndex());
        MaskedTextField f = shown(new MaskedTextField("\\A{2}\\w{2}", 0));
        type("223");   // capitals of key 2 in turn, another key commits
        type("1#");    // \w: of key 1 only its digit
        // The second part keeps a pad after its 1.
        assertEquals("BD1 ", parts(f)[0].getText() + parts(f)[1].getText());
        MaskedTextField letters = shown(new MaskedTextField("\\A{2}", 0));
        type("0");     // key 0 has no capitals: a space at most
        assertEquals("", letters.getText().trim());
    }

    @Test
    public void sumTypedOnTheKeypad() {
        MaskedTextField sum = shown(new MaskedTextField(SUM, 7));
        parts(sum)[0].setText("0");
        parts(sum)[1].setText("00");
        // Drops any pending tap and puts the cursor at the start, so "12" replaces the lone zero.
        sum.textChanged(0);
        type("12");
        // The right key moves into the kopeck part, where "50" overwrites "00".
        screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
        type("50");
        assertEquals("12руб.50коп. 12 50", shownText(sum) + " " + sum.getIntegerPart() + " " + sum.getFractionPart());
    }

    @Test
    public void multiTapCyclesAndCommits() throws Exception {
        ByteField f = shown(new ByteField(10, 255));
        // Trace: 222 gives C; 3 commits C and starts D; 22 commits D and cycles A then B, with B
        // still pending.
        type("222322");
        // Set before the next key, so the timer that key starts uses 50 ms.
        f.multiTapTimeout = 50;
        type("3");   // another key commits
        assertEquals("CDBD", f.getText());
        Thread.sleep(300);   // a pause commits
        // After the pause commits D, this 3 starts a new D rather than cycling to E.
        type("3");
        assertEquals("CDBDD", f.getText());
        type("*");
        assertEquals("CDBD", f.getText());
        screen.keyPressed('5');
        screen.keyRepeated('5');   // a held key types its digit
        // The press gave J, the first character of key 5, and the repeat replaced it with 5.
        assertEquals("CDBD5", f.getText());
    }

    @Test
    public void numericModeMaskCharAndNotEditable() {
        ByteField pin = shown(new ByteField(4, 1));
        pin.maskChar = '*';
        // Trace: 1, '#' refused, 2, 'a' refused, 2, '*' deletes that 2, then 5.
        type("1#2a2*5");
        assertEquals("125", pin.getText());
        // Each of the three digits is drawn as the mask character.
        assertEquals("***", shownText(pin));
        ByteField locked = shown(new ByteField(4, 255));
        locked.editable = false;
        screen.keyPressed('2');
        screen.keyRepeated('2');
        assertEquals("", locked.getText());
    }

    @Test
    public void focusedFieldsPaintWithTheCursorAfterTheText() {
        Graphics g = Image.createImage(200, 60).getGraphics();
        ByteField password = shown(new ByteField(4, 23));
        password.maskChar = '*';
        password.paint(g);   // empty
        password.setText("****");
        password.paint(g);
        type("****");
        // The four '*' keys delete the four characters, so the emptied field is painted again.
        password.paint(g);
        MaskedTextField phone = shown(new MaskedTextField(PHONE, 10));
        phone.setText("9161234567");
        phone.paint(g);
        screen.keyPressed(-1);   // a held key that is not a digit types nothing
        screen.keyRepeated(-1);
        assertEquals("9161234567", phone.getText());
    }

    @Test
    public void narrowTextAndFontlessItemsPaint() {
        TextWrapper lines = new TextWrapper("ab", UiConstants.normalFont, 3);   // each char is wider than the line
        assertEquals(3, lines.getLineCount());
        Image image = Image.createImage(200, 60);
        TextItem item = new TextItem("x");
        // drawSelected must cope with an item that has no font; the test passes if nothing is
        // thrown.
        item.setFont(null);
        item.drawSelected(image.getGraphics());
    }
}
