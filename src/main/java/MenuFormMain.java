/**
 * Main menu screen with three numbered entries under a fixed title, each tagged with an Integer
 * constant so selection code can tell them apart by data rather than by position.
 */
public final class MenuFormMain
 extends MenuScreen
{

    public static final TextItem TITLE = TextItem.createText("Бесплатная связь");
    public static final Integer ITEM_ABOUT = new Integer(1);
    public static final Integer ITEM_CONDITIONS = new Integer(2);
    public static final Integer ITEM_CONNECT = new Integer(3);

    private void buildItems()
    {
        clear();
        IconItem about = new IconItem("1. Об услуге", UiConstants.normalFont, '1');
        about.setData(ITEM_ABOUT);
        addItem(about);

        IconItem conditions = new IconItem("2. Условия", UiConstants.normalFont, '2');
        conditions.setData(ITEM_CONDITIONS);
        addItem(conditions);

        IconItem connect = new IconItem("3. Как подключиться", UiConstants.normalFont, '3');
        connect.setData(ITEM_CONNECT);
        addItem(connect);

        repaint();
    }

    public MenuFormMain()
    {
        super(TITLE);
         state = 15;
         buildItems();

        // Both soft-key actions are looked up by state, so state must already be 15 here.
        keyHandler.setSoftKey(Theme.noLabel(state), MenuAction.KIND_LABEL);
        keyHandler.setSoftKey(Theme.yesLabel(state), MenuAction.KIND_ACTION);
    }

}
