/*
 * Holds up to three soft-key actions for a menu and runs the one matching a key code, passing the
 * screen's state code to it. The static helpers relabel two shared MenuAction objects from
 * per-state text tables, and fall back to "Да" and "Нет" when a state has no entry.
 */
import java.util.Hashtable;

/**
 * Soft-key handler of a {@code MenuScreen}.
 */
public final class Theme extends Widget
{
    public static int LEFT_KEY = 1, CENTER_KEY = 2, RIGHT_KEY = 3;
    protected MenuAction leftSoftKey, centerSoftKey, rightSoftKey;  // executed when the user clicks the left/center/right menu key
    public static MenuAction noSoftKey,
                             yesSoftKey;
    public static Hashtable  yesTexts,
                             noTexts;
    public Theme ()
    {
        textColor = 0;
        bgColor = 0xAAAAFF;
        itemHeight = font.getHeight () + 1;
        setFont (UiConstants.boldFont);
    }
    /** Set a softkey control for the menu */
    public final void setSoftKey (MenuAction s, int type)
    {
        // A kind that matches none of the three constants is ignored, so the existing action
        // stays.
        if (type == MenuAction.KIND_LABEL)
            this.leftSoftKey  = s;
        else if (type == MenuAction.KIND_VALUE)
            this.centerSoftKey = s;
        else if (type == MenuAction.KIND_ACTION)
            this.rightSoftKey = s;
        // otherwise, unknown type
    }
    /** Dispatch a key event to the soft key handler */
    protected final boolean handleKey (int key, int contextCode)
    {
        // Returns false when no action is set for the key, which lets MenuScreen continue its
        // normal key processing.
        if (key == LEFT_KEY && leftSoftKey != null)
        {
            leftSoftKey.perform (contextCode);
            return true;
        }
        else if (key == CENTER_KEY && centerSoftKey != null)
        {
            centerSoftKey.perform (contextCode);
            return true;
        }
        else if (key == RIGHT_KEY && rightSoftKey != null)
        {
            rightSoftKey.perform (contextCode);
            return true;
        }
        return false;
    }
    public static MenuAction yesLabel (int state)
    {
       // yesTexts and yesSoftKey must be set before the first call. Every call returns the same
       // object, so the label set last applies wherever that object is used.
       String v = (String)yesTexts.get (new Integer (state));
       yesSoftKey.label = (null != v? v:"Да");
       return yesSoftKey;
    }
    public static MenuAction noLabel (int state)
    {
       String v = (String)noTexts.get (new Integer (state));
       noSoftKey.label = (null != v? v:"Нет");
       return noSoftKey;
    }
}
