import java.util.Enumeration;

/**
 * This class encapsulates a list of text items.
 * Each string can be selected individually,
 * and a single item is selected at any given time.
 */
public class MenuScreen extends ListScreen
{
    /** Create a new menu consisting of a title */
    public MenuScreen (TextItem title)
    {
        super (title);
    }
    /** Create a new menu with a title and soft key implementations */
    public MenuScreen (TextItem title, MenuAction left, MenuAction right)
    {
        super (title);
        keyHandler.setSoftKey (left,  MenuAction.KIND_LABEL);
        keyHandler.setSoftKey (right, MenuAction.KIND_ACTION);
    }
    /** Get the currently selected item by object reference */
    public final ItemSource currentItem ()
    {
        // This returns null when nothing is focused (for example a negative focusIndex) or when
        // the index is past the end of the list.
        return (focusIndex >= 0 && focusIndex < items.size ()) ?
            (ItemSource)items.elementAt (focusIndex) : null;
    }
    /** Get the currently selected item by number of items */
    public final int currentIndex ()
    {
        return focusIndex;
    }
    /** Process a key-down event */
    public void keyPressed (int key)
    {
        int gameAction;
        // Left soft key, fire and enter go to the soft-key handler first. When it handles the key,
        // no focus change happens.
        if ((ListScreen.keySoftLeft == key ||
             ListScreen.keyFire     == key ||
             ListScreen.keyEnter    == key) && 
            keyHandler != null && keyHandler.handleKey (key, state))
            return;
            
        gameAction = getGameAction (key);
        // jump to the menu item that this key represents
        Enumeration enumeration = items.elements ();
        // i counts every element, not only ItemSource ones, so it stays equal to the element's
        // position for setFocus.
        int i = 0;
        while (enumeration.hasMoreElements ())
        {
            Object current = enumeration.nextElement ();
            if (current instanceof ItemSource)
            {
                ItemSource source = (ItemSource)current;
                    
                // A key equal to an item's index focuses that item and activates it as if fire had
                // been pressed.
                if (source.getIndex () == key)
                {
                    setFocus (i);
                    super.keyPressed (ListScreen.keyFire);
                    return;
                }
            }
            i++;
        }
        // wrap around when the list cannot move or scroll further (bit 1: up, bit 2: down)
        if (gameAction == ListScreen.keyUp &&
            key != '2' && key != '8'       &&
            findPrevFocusable () == -1     && 
            (scrollFlags () & 1) == 0)
        {
            setFocus (findLastFocusable ());
            return;
        }
        else if (gameAction == ListScreen.keyDown &&
                 key != '8'  && key != '2'        &&
                 findNextFocusable () == -1       && 
                 (scrollFlags () & 2) == 0)
        {
            setFocus (findFirstFocusable ());
            return;
        } 
        else
        {
          super.keyPressed (key);
          return;
        }
    }
}
