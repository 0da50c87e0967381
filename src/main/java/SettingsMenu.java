/*
 * Settings menu of five numbered icon entries whose data constants 1 to 5 match their shown
 * numbers. The constructor sets state 20, fills the list through buildItems and then installs the
 * two soft keys that Theme picks by that state. Icons come from application resources; a resource
 * that cannot be read is skipped and its entry is added anyway.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SettingsMenu
        extends MenuScreen
{

    public static final TextItem TITLE = TextItem
            .createText("Настройка");
    public static final Integer ITEM_AUTH = new Integer(
            1);
    public static final Integer ITEM_STORAGE = new Integer(
            2);
    public static final Integer ITEM_LOAD_CONFIG =new Integer(
            3);
    public static final Integer ITEM_RESET = new Integer(
            4);
    public static final Integer ITEM_PAY_SYSTEM = new Integer(
            5);

    /**
     * Calls clear before adding and repaint after the last entry, so the screen is redrawn once
     * with the full list.
     */
    private void buildItems()
    {
        clear();
        IconItem auth = new IconItem("1. Авторизация",
                                     UiConstants.normalFont,
                                     '1');
        auth.setData(ITEM_AUTH);
        try
        {
            // An IOException from a missing icon is swallowed, so one bad resource cannot stop the
            // menu from being built.
            auth.image = Image
                    .createImage("/ic/login.png");
        }
        catch (IOException e)
        {
        }
        addItem(auth);

        IconItem storage = new IconItem("2. Хранение платежей",
                                        UiConstants.normalFont,
                                        '2');
        storage.setData(ITEM_STORAGE);
        try
        {
            // The storage entry uses the generic default.png icon.
            storage.image = Image
                    .createImage("/ic/default.png");
        }
        catch (IOException e)
        {
        }
        addItem(storage);

        // Entries are built in display order, so list position and data value agree here, unlike
        // in ReportMenu.
        IconItem loadConfig=new IconItem("3. Получить конфигурацию",
                                     UiConstants.normalFont,
                                     '3');
        loadConfig.setData(ITEM_LOAD_CONFIG);
        try
        {
            loadConfig.image = Image
                    .createImage("/ic/loadconfig.png");
        }
        catch (IOException e)
        {
        }
        addItem(loadConfig);

        IconItem reset = new IconItem("4. Сбросить настройки",
                                      UiConstants.normalFont,
                                      '4');
        reset.setData(ITEM_RESET);
        try
        {
            reset.image = Image
                    .createImage("/ic/clear.png");
        }
        catch (IOException e)
        {
        }
        addItem(reset);

        IconItem paySystem = new IconItem("5. Система расчета",
                                  UiConstants.normalFont,
                                  '5');
        paySystem.setData(ITEM_PAY_SYSTEM);
        try
        {
            paySystem.image = Image
                    .createImage("/ic/paysys.png");
        }
        catch (IOException e)
        {
        }
        addItem(paySystem);
        repaint();
    }

    public SettingsMenu()
    {
        super(TITLE);
        // Must come before the soft-key calls, which read state.
        state = 20;
        buildItems();
        keyHandler.setSoftKey(Theme.noLabel(state),
                              MenuAction.KIND_LABEL);
        keyHandler.setSoftKey(Theme.yesLabel(state),
                              MenuAction.KIND_ACTION);
    }

}
