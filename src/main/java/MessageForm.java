/**
 * Single-message screen: show builds it with a title, a multi-line text and two soft-key actions,
 * sets its state and passes it to Navigator for display.
 */
public final class MessageForm
 extends ListScreen
{

    protected MultiLineTextItem messageText;

    private MessageForm(
            TextItem title, String message,
            MenuAction left, MenuAction right)
    {
        // left and right must be non-null, because their labels are read here.
        super(title, new Theme(), left.label, right.label);
        super.keyHandler.setSoftKey(left, MenuAction.KIND_LABEL);
        super.keyHandler.setSoftKey(right, MenuAction.KIND_ACTION);

        messageText = new MultiLineTextItem(message);
        addItem(messageText);
    }

    public static void show(
            TextItem title, String message,
            MenuAction left, MenuAction right)
    {
        // Callers that give no state get -256.
        show(title, message, left, right, -256);
    }

    public static void show(
            TextItem title, String message, MenuAction left, MenuAction right, int state)
    {
        MessageForm form = new MessageForm(title, message, left, right);
        form.state = state;
        Navigator.show(form);
    }

}
