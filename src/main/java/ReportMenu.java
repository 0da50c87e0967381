/*
 * Reporting menu with seven numbered icon entries; each carries an Integer constant as data and an
 * icon read from an application resource. For several entries the shown number and the data value
 * differ, so handlers must dispatch on the data. An unreadable icon is ignored and the entry is
 * still added, just without its image set.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ReportMenu
 extends MenuScreen
{

    public static final TextItem TITLE = TextItem.createText("Отчетность");
    public static final Integer ITEM_ONLINE = new Integer(1);
    public static final Integer ITEM_OFFLINE = new Integer(2);
    public static final Integer ITEM_BALANCE = new Integer(3);
    public static final Integer ITEM_PROVIDERS = new Integer(4);
    public static final Integer ITEM_TRAFFIC = new Integer(6);
    public static final Integer ITEM_DAY_REPORT = new Integer(8);
    public static final Integer ITEM_RECEIPTS = new Integer(9);

    public static final Integer STATE_ZERO = new Integer(0);
    public static final Integer STATE_ONE = new Integer(1);
    /**
     * Holds 8, the same value as ITEM_DAY_REPORT; it is a mutable static shared by all instances.
     */
    public static int defaultId = 8;

    public ReportMenu()
    {
        super(TITLE);
        // Set before the soft keys below, which Theme looks up by state.
        state = 17;

        IconItem online = new IconItem("1. Отправленные платежи", UiConstants.normalFont, '1');
        try
        {
            // createImage throws IOException for a missing or unreadable resource; the empty catch
            // lets the menu keep building.
            online.image  = Image.createImage("/ic/onlinepays.png");
        }
        catch (IOException e)
        {
        }
        online.setData(ITEM_ONLINE);
        addItem(online);

        IconItem offline = new IconItem("2. Отложенные платежи", UiConstants.normalFont, '2');
        offline.setData(ITEM_OFFLINE);

        try
        {
            offline.image  = Image.createImage("/ic/offlinepays.png");
        }
        catch (IOException e)
        {
        }
        addItem(offline);

        IconItem dayRep = new IconItem("3. Дневной отчет", UiConstants.normalFont, '3');
        // Shown third but tagged 8, not 3.
        dayRep.setData(ITEM_DAY_REPORT);
        try
        {
            dayRep.image = Image.createImage("/ic/dayrep.png");
        }
        catch (IOException e)
        {
        }
        addItem(dayRep);

        IconItem rec = new IconItem("4. Поступления",UiConstants.normalFont,'4');
        // Shown fourth with data 9.
        rec.setData(ITEM_RECEIPTS);
        try
        {
            rec.image = Image.createImage("/ic/postup.png");
        }
        catch (IOException e)
        {
        }
        addItem(rec);


        IconItem balance = new IconItem("5. Баланс", UiConstants.normalFont, '5');
        // Shown fifth with data 3.
        balance.setData(ITEM_BALANCE);
        try
        {
            balance.image = Image.createImage("/ic/balans.png");
        }
        catch (IOException e)
        {
        }
        addItem(balance);



        IconItem providers = new IconItem("6. Провайдеры", UiConstants.normalFont, '6');
        // Shown sixth with data 4.
        providers.setData(ITEM_PROVIDERS);
        try
        {
            providers.image = Image.createImage("/ic/prv.png");
        }
        catch (IOException e)
        {
        }
        addItem(providers);

        IconItem traffic = new IconItem("7. Трафик", UiConstants.normalFont, '7');
        // Shown seventh with data 6, so no entry uses 5 or 7.
        traffic.setData(ITEM_TRAFFIC);
        try
        {
            traffic.image = Image.createImage("/ic/traf.png");
        }
        catch (IOException e)
        {
        }
        addItem(traffic);

        keyHandler.setSoftKey(Theme.noLabel(state), MenuAction.KIND_LABEL);
        keyHandler.setSoftKey(Theme.yesLabel(state), MenuAction.KIND_ACTION);

    }

}
