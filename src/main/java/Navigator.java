import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The MIDlet's screen stack: shows a screen on the display, keeping the screen it covers, and
 * goes back to it.
 */
public final class Navigator {
    public static WalletMidlet midlet;
    private static Vector stack = new Vector();
    private static Displayable current;

    public static void init(WalletMidlet m) {
        midlet = m;
    }

    /** Shows d, keeping the current screen under it. */
    public static synchronized void show(Displayable d) {
        if (current != null) {
            // Only a shown screen is kept, so after resetStack the next screen has nothing under
            // it.
            stack.addElement(current);
        }
        setCurrent(d);
    }

    /** Shows again the screen that the current one covers. */
    public static synchronized void goBack() {
        // With an empty stack nothing happens and the current screen stays.
        if (!stack.isEmpty()) {
            Displayable d = (Displayable) stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
            setCurrent(d);
        }
    }

    public static synchronized Displayable currentScreen() {
        return current;
    }

    /** Goes back to the first screen of the stack. */
    public static synchronized void clearHistory() {
        if (!stack.isEmpty()) {
            // The bottom of the stack. The screens above it, and the current one, are dropped.
            Displayable d = (Displayable) stack.firstElement();
            stack.removeAllElements();
            setCurrent(d);
        }
    }

    /** Forgets the whole stack: the next screen shown is the first. */
    public static synchronized void resetStack() {
        stack.removeAllElements();
        // With current null, the next show pushes nothing.
        current = null;
    }

    /** Shows d in place of the current screen, which is not kept. */
    public static synchronized void replace(Displayable d) {
        // The stack is untouched, so goBack returns to the screen under the replaced one.
        setCurrent(d);
    }

    /**
     * Shows an alert over the current screen, which comes back when the alert ends. The alert
     * waits in the display's queue behind the screens shown before it.
     */
    public static synchronized void showAlert(String title, String text, int millis, AlertType type) {
        final Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(millis);
        // Taken now, because callSerially runs later, when current may have changed.
        final Displayable next = current;
        final Display display = Display.getDisplay(midlet);
        display.callSerially(new Runnable() {
            public void run() {
                if (next != null) {
                    // The display returns to next when the alert ends. With no screen, the alert
                    // is shown alone.
                    display.setCurrent(alert, next);
                } else {
                    display.setCurrent(alert);
                }
            }
        });
    }

    private static void setCurrent(Displayable d) {
        // current changes at once, but the display may switch later. This is why the tests wait
        // until the display shows the screen.
        current = d;
        Display.getDisplay(midlet).setCurrent(d);
    }
}
