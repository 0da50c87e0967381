/**
 * Base for key-bound menu actions. The KIND constants tell keyHandler.setSoftKey which role an
 * action fills.
 */
public abstract class MenuAction {

    public static int KIND_LABEL  = 1;
    public static int KIND_VALUE  = 2;
    public static int KIND_ACTION = 3;
    public String label;

    public MenuAction(String s) {
        label = s;
    }

    public abstract void perform(int key);
}
