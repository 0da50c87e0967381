/*
 * Canvas screen that stacks Widget items under an optional header TextItem, keeps one focused item
 * and a pixel scroll offset, and routes keys to a Theme, then to the focused widget, then to focus
 * or scroll movement. paint measures the header, fills the area below it, and places each item at
 * its running height minus scrollOffset, drawing only the visible ones. It then draws the header
 * over them and adds the scroll arrows. Key codes and screen size are static and shared by every
 * screen; each constructor rewrites the key codes and copies three of them into Theme. setFocus
 * only marks a scroll as pending, and the next paint moves scrollOffset so the focused item is
 * fully visible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Базовый класс canvas-экрана со списком Widget-элементов и двумя
 * командными soft-кнопками (left/right).
 */
public class ListScreen extends Canvas {

    // -- Базовое "состояние" -- \\
    public int state;

    // -- Виджеты -- \\
    protected TextItem parent;
    /**
     * Widgets in display order; focusIndex refers to positions in this Vector.
     */
    protected Vector items;
    /**
     * When set, paint draws here and copies the image to the screen at the end.
     */
    protected Image buffer;

    // -- Ввод -- \\
    protected Theme keyHandler;

    // -- Прокрутка/Фокус -- \\
    protected int contentTop;
    /**
     * A reserved strip at the bottom for the scroll arrows; paint sets it to 0 each time.
     */
    protected int bottomMargin;
    /**
     * The visible item height: screen height minus the header and the bottom margin.
     */
    protected int contentHeight;
    /**
     * -1 means no item has focus.
     */
    protected int focusIndex;
    /**
     * The number of content pixels scrolled above contentTop.
     */
    protected int scrollOffset;
    /**
     * Set by requestScrollUpdate and consumed by keepFocusVisible on the next paint.
     */
    protected boolean scrollPending;

    // -- Команды soft-кнопок -- \\
    public Command actionCommand;
    public Command helpCommand;
    /**
     * Holds its own left and right commands. setRightLabel replaces only the right one held here,
     * so the rightCommand field keeps the first one.
     */
    private CommandDispatcher commandListener;
    public Command leftCommand;
    public Command rightCommand;

    // -- Статические размеры -- \\
    public static final int screenWidth;
    public static final int screenHeight;

    // -- Coded keys -- \\
    public static int keyUp;
    public static int keyLeft;

    public static int keyDown;
    public static int keyRight;
    public static int keyFire;

    public static int keyEnter;
    public static int keySoftLeft;
    public static int keySoftRight;
    public static int alignMode;
    /**
     * Set on each press so that keyRepeated lets through only the first repeat.
     */
    private boolean keyHeld = false;

    /**
     * An index at or past the end gives null; a negative index reaches Vector.elementAt and
     * throws.
     */
    public final Widget getItem(int i) {
        if (i < items.size()) {
            return (Widget) items.elementAt(i);
        } else {
            return null;
        }
    }

    public final void setRightLabel(String newText) {
        // Removal must use the listener's command, since that is the one currently added to the
        // screen.
        removeCommand(commandListener.rightCommand);
        commandListener.rightCommand = new Command(newText, Command.OK, 1);
        addCommand(commandListener.rightCommand);
    }

    public final void removeActionCommand() {
        if (actionCommand != null)
            removeCommand(actionCommand);
    }

    /**
     * No header and empty soft-key labels.
     */
    public ListScreen() {
        this(null, new Theme(), "", "");
    }

    public ListScreen(TextItem parent) {
        this(parent, new Theme(), "\u041d\u0430\u0437\u0430\u0434", "OK");
    }

    /**
     * A null parent means no header, and setParentTitle then cannot be used.
     */
    public ListScreen(TextItem parent, Theme handler, String left, String right) {
        state = 0;
        keyHeld = false;
        items = null;
        keyHandler = null;
        focusIndex = -1;
        scrollOffset = 0;
        scrollPending = false;
        setFullScreenMode(false);
        // These values replace the static block's defaults for every screen. keyUp, keyLeft,
        // keyRight, keyDown and keyFire equal Canvas.UP, LEFT, RIGHT, DOWN and FIRE, so
        // dispatchKey can compare them with getGameAction. The second group repeats the same
        // assignments.
        keySoftRight = 42;
        keyLeft = 2;
        keyRight = 5;
        keyDown = 6;
        keyUp = 1;
        alignMode = 8;

        keySoftLeft = 255;
        keyEnter = 8;
        keyFire = 8;

        keySoftLeft = 255;
        keySoftRight = 42;
        keyUp = 1;
        keyDown = 6;
        keyLeft = 2;
        keyRight = 5;
        alignMode = 8;

        keyFire = 8;
        keyEnter = 8;
        leftCommand = new Command(left, Command.BACK, 1);
        rightCommand = new Command(right, Command.OK, 1);
        addCommand(leftCommand);

        // Command listener.
        addCommand(rightCommand);
        // Created after both commands are added, so it maps the same Command objects.
        commandListener = new CommandDispatcher(this, leftCommand, rightCommand);
        this.setCommandListener(commandListener);
        // Theme's static keys follow the values just set and apply to every Theme.
        Theme.LEFT_KEY = keySoftLeft;
        Theme.RIGHT_KEY = keyFire;
        Theme.CENTER_KEY = keyEnter;

        this.parent = parent;
        items = new Vector();
        keyHandler = handler;
    }

    /**
     * Called first in paint, before any layout values are computed.
     */
    protected void beforePaint() {
        // hook for subclasses
    }

    public void paint(Graphics og) {
        beforePaint();
        Graphics g = og;
        int origin = g.getColor();

        if (buffer != null) {
            g = buffer.getGraphics();
        }

        // Recomputed on every paint, so a header whose height changes takes effect on the next
        // repaint.
        contentTop = parent != null ? parent.itemHeight : 0;
        bottomMargin = 0;
        contentHeight = screenHeight - contentTop - bottomMargin;

        // Fill background.
        g.setClip(0, 0, screenWidth, screenHeight);
        paintBackground(g);

        // Draw items.
        paintItems(g);

        // Draw the header item.
        if (parent != null) {
            // Drawn after the items so the header covers any item scrolled up beneath it.
            parent.drawSelected(g);
        }

        // Draw scroll arrows.
        paintScrollArrows(g);
        g.setColor(origin);

        // Flush.
        if (g != og) {
            // Runs only when drawing went to buffer.
            og.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected final void paintBackground(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, contentTop, screenWidth, contentHeight);
    }

    /**
     * Bit 1 draws an arrow at the top of the bottom margin and bit 2 draws one at the screen's
     * last line. The half-width is half the margin minus one pixel.
     */
    protected final void paintScrollArrows(Graphics g) {
        int sf = scrollFlags();
        int halfBot = bottomMargin / 2 - 1;

        if ((sf & 1) > 0) {
            drawTriangle(g, screenWidth / 2, screenHeight - bottomMargin, halfBot, 1, 0);
        }

        if ((sf & 2) > 0) {
            drawTriangle(g, screenWidth / 2, screenHeight - 1, halfBot, 2, 0);
        }

    }

    /**
     * Draws halfWidth horizontal lines, each one pixel wider on each side and one row further from
     * the tip. Direction 1 grows downward and direction 2 grows upward. Example: x 10, y 50,
     * halfWidth 3, direction 1 gives spans 10..10, 9..11 and 8..12 on rows 50, 51 and 52. A
     * foregroundColor of -1 keeps the current color.
     */
    public static void drawTriangle(Graphics g, int width, int height, int halfWidth, int direction, int foregroundColor) {
        int heightInc = 1;
        if (direction == 2) {
            heightInc = -1;
        }

        if (foregroundColor != -1) {
            g.setColor(foregroundColor);
        }

        for (int i = 0; i < halfWidth; i++) {
            g.drawLine(width, height, width + i * 2, height);
            --width;
            height += heightInc;
        }

    }

    /**
     * The soft-left, fire and enter codes go first to the Theme with their raw values; other keys,
     * and those the Theme declines, continue below.
     */
    public final void dispatchKey(int k) {
        int actualKey = k;

        // Сначала soft-кнопки передаются обработчику.
        if (k != keySoftLeft && actualKey != keyFire && actualKey != keyEnter || keyHandler == null || !keyHandler.handleKey(actualKey, state)) {

            // The game action lets directional keys reach the Theme as action codes. Keys 53 and
            // 48, which are Canvas.KEY_NUM5 and KEY_NUM0, skip this second Theme call.
            final int action = getGameAction(k);

            // Обрабатываем специальные коды.
            if (actualKey != 53 && actualKey != 48 && keyHandler != null && keyHandler.handleKey(action != 0 ? action : actualKey, state)) {
                return;
            }

            // Фокусные события.
            if (focusIndex >= 0 && focusIndex < items.size()) {
                // The focused widget sees the key before focus can move, so a widget that consumes
                // the key keeps focus.
                Widget ie = (Widget) items.elementAt(focusIndex);

                // Стрелки, кроме цифровых 4 и 6, передаются как игровые действия.
                if (action == keyLeft && actualKey != 52) {
                    actualKey = action;
                }

                if (action == keyRight && actualKey != 54) {
                    actualKey = action;
                }

                if (ie.handleKey(actualKey)) {
                    return;
                }

            }

            // Различные клавиши.
            int newFocusIndex = 0;

            // Keys 50 and 56 (KEY_NUM2 and KEY_NUM8) never move focus, even when they map to up or
            // down. When no focusable item lies in that direction, the screen scrolls 10 pixels
            // instead.
            if (action == keyUp && actualKey != 50 && actualKey != 56) {
                // Вверх.
                if ((newFocusIndex = findPrevFocusable()) != -1) {
                    setFocus(newFocusIndex);
                } else {
                    scrollUp();
                }

            } else if (action == keyDown && actualKey != 56 && actualKey != 50) {
                // Вниз.
                if ((newFocusIndex = findNextFocusable()) != -1) {
                    setFocus(newFocusIndex);
                } else {
                    scrollDown();
                }
            }
        }
    }

    /**
     * Hardware presses and the presses that CommandDispatcher simulates go through the same
     * dispatch.
     */
    protected void keyPressed(int key) {
        keyHeld = true;
        dispatchKey(key);
    }

    /**
     * Only the first repeat after a press of a digit key reaches an editable ByteField in mode 23
     * or 255.
     */
    protected void keyRepeated(int keyCode) {
        Object item;
        if (focusIndex >= 0 && focusIndex < items.size() && (item = items.elementAt(focusIndex)) instanceof ByteField) {
            if (keyHeld) {
                if (((ByteField) item).editable && AmountValue.keyGroup(keyCode) != -1 && (((ByteField) item).getMode() == 23 || ((ByteField) item).getMode() == 255)) {
                    ((ByteField) item).appendDigit(keyCode);
                }
                // Cleared even when no digit was appended, so later repeats of the same hold are
                // ignored.
                keyHeld = false;

            }
        }
    }

    protected final int scrollFlags() {
        // 1 -- можно двигать вверх, 2 -- вниз.
        int ret = 0;

        if (scrollOffset > 0) {
            ret = 1;
        }

        // Bit 2 is set while content remains below the visible area.
        if (scrollOffset + contentHeight < getContentHeight()) {
            ret |= 2;
        }

        return ret;
    }

    /**
     * The first focusable item added gets focus, but no scroll update is requested.
     */
    public final void addItem(Widget i) {
        // Enlist in.
        i.owner = this;
        items.addElement(i);

        // Автоматическая инициализация фокуса.
        if (i.focusable && focusIndex == -1) {
            i.gainFocus();
            focusIndex = items.size() - 1;
        }
    }

    /**
     * Focus returns to none, so the next focusable item added takes it; scrollOffset is left as it
     * was.
     */
    public final void clear() {
        focusIndex = -1;
        items.removeAllElements();
    }

    public final void paintItems(Graphics g) {
        int ys = 0;
        int yd = 0, y2 = 0;
        Object ifi = null;
        // Runs first so item positions use the corrected scrollOffset.
        keepFocusVisible();

        int itemCount = items.size();
        int scanLimit = screenHeight - bottomMargin;

        for (int i = 0; i < itemCount; ++i) {
            Widget ie = (Widget) items.elementAt(i);
            int ieHeight = ie.getItemHeight();
            // Screen y is the running content height, minus the scroll, plus the header height.
            int yp = ys - scrollOffset + contentTop;
            yd = yp;
            ie.offsetY = yp;
            // An item is active when it overlaps the band from contentTop to the bottom margin;
            // only active items are drawn.
            ie.active = yd + ieHeight > contentTop && yd < scanLimit;
            if (ie.active) {
                ie.draw(g);
            }

            ys += ieHeight;
        }

    }

    /**
     * If the focused item is not fully inside the band, scrolls just enough to align its top with
     * contentTop or its bottom with the band's bottom. Example: contentTop 20, a screen 300 high,
     * scrollOffset 0, and an item at content y 300 with height 20 give y1 320 and y2 340.
     * scrollOffset then becomes 40 and the item spans 280 to 300.
     */
    protected final void keepFocusVisible() {
        if (scrollPending) {
            int i = 0;
            Object ite = null;
            int bottomLine = screenHeight - bottomMargin;

            if (focusIndex >= 0 && focusIndex < items.size()) {
                int y1 = -scrollOffset + contentTop;

                for (i = 0; i < focusIndex; ++i) {
                    y1 += ((Widget) items.elementAt(i)).getItemHeight();
                }

                i = y1 + ((Widget) items.elementAt(focusIndex)).getItemHeight();
                int y2 = i;
                if (!(y2 > contentTop && y1 < bottomLine && y2 <= bottomLine && y1 >= contentTop)) {
                    if (y1 < contentTop) {
                        i = scrollOffset - (contentTop - y1);
                    } else {
                        i = scrollOffset + (y2 - bottomLine);
                    }

                    scrollOffset = i;
                }
            }

            scrollPending = false;
        }

    }

    protected final int getContentHeight() {
        int ret = 0;
        Object ie = null;

        int i = 0;
        for (int end = items.size(); i < end; ++i) {
            ret += ((Widget) items.elementAt(i)).getItemHeight();
        }

        return ret;
    }

    /**
     * Moves up 10 pixels, or by the remaining offset when that is less than 10, so the offset
     * never goes below 0.
     */
    protected final boolean scrollUp() {
        if ((scrollFlags() & 1) > 0) {
            scrollOffset -= scrollOffset > 10 ? 10 : scrollOffset;
            repaint();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves down 10 pixels, or only the remaining distance. Content 250 high in a 220 band at
     * offset 25 leaves 5, so the offset becomes 30 and the last item sits flush with the bottom.
     */
    protected final boolean scrollDown() {
        if ((scrollFlags() & 2) > 0) {
            int summaryScrollOffset;
            summaryScrollOffset = getContentHeight() - contentHeight - scrollOffset;
            scrollOffset += 10 - (summaryScrollOffset >= 10 ? 0 : 10 - summaryScrollOffset);
            repaint();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns -1 when nothing focusable lies above; with focusIndex -1 the loop does not run.
     */
    protected final int findPrevFocusable() {
        int ret = -1;
        Object ie = null;
        if (focusIndex == 0) {
            return -1;
        }

        for (int i = focusIndex - 1; i >= 0; --i) {
            ie = items.elementAt(i);
            if (((Widget) ie).focusable) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * With focusIndex -1 the search starts at item 0.
     */
    protected final int findNextFocusable() {
        int ret = -1;
        Object ie = null;
        if (focusIndex == items.size()) {
            return -1;
        }

        for (int i = focusIndex + 1; i < items.size(); ++i) {
            ie = items.elementAt(i);
            if (((Widget) ie).focusable) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    protected final int findFirstFocusable() {
        int ret = -1;
        Object ie = null;

        int i = 0;
        for (int end = items.size(); i < end; ++i) {
            ie = items.elementAt(i);
            if (((Widget) ie).focusable) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    protected final int findLastFocusable() {
        int ret = -1;

        for (int i = items.size() - 1; i >= 0; --i) {
            Object ie = items.elementAt(i);
            if (((Widget) ie).focusable) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * idx must be a valid index, since the new item's gainFocus is called without a check; the old
     * item loses focus first.
     */
    public final void setFocus(int idx) {
        if (idx != focusIndex) {
            if (focusIndex >= 0 && focusIndex < items.size()) {
                ((Widget) items.elementAt(focusIndex)).loseFocus();
            }

            focusIndex = idx;
            ((Widget) items.elementAt(focusIndex)).gainFocus();
            requestScrollUpdate();
        }

    }

    public final void requestScrollUpdate() {
        scrollPending = true;
        repaint();
    }

    /**
     * Needs a non-null parent; the new text shows on the next repaint.
     */
    public final void setParentTitle(String newText) {
        parent.text = newText;
    }

    static {
        // Статические ширина/высота.
        Canvas c = new Canvas() {
            public final void paint(Graphics g) {
            }
        };
        // Measured with full-screen mode off, the same mode every ListScreen sets in its
        // constructor.
        c.setFullScreenMode(false);
        screenWidth = c.getWidth();
        screenHeight = c.getHeight();

        // Default key codes.
        keyUp = -1;
        keyLeft = -3;
        keyRight = -4;
        keyDown = -2;
        keySoftLeft = -6;
        keyFire = -7;
        keyEnter = -5;
        keySoftRight = -8;
        alignMode = -5;
    }

}
