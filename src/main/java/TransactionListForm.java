/*
 * Lists payment records by mode: 3 takes paymentHistory.payments, 4 takes
 * paymentQueue.queuedPayments and 8 takes paymentHistory.menuItems. In modes 3 and 4 a button row
 * with null data comes first, and keyPressed relabels the right soft key depending on whether that
 * row is current. loadItems sums the amounts of the rows it shows into totalSum, which the
 * constructor then writes into the parent title. buildDetailForm expects selected to have been set
 * to a CatalogEntry before it is called.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final
class TransactionListForm
        extends MenuScreen
{

    public static final TextItem TITLE = TextItem
            .createText("Список");
    /**
     * Chooses the data source and which labels and request types apply; only 3, 4 and 8 load any
     * rows.
     */
    public int mode;
    public Object selected;
    public final MenuAction actionCommand2;

    private int totalSum = 0;

    public final void keyPressed(int keyCode)
    {
        // The right soft key queues a request on the shared request thread (type 110 for mode 3,
        // 10 otherwise), wakes it and starts the loading animation before normal key handling
        // runs.
        if (keyCode == ListScreen.keySoftRight)
        {
            WalletMidlet.requestThread.setRequestType(mode == 3
                                    ? 110
                                    : 10);
            WalletMidlet.requestThread.wakeUp();
            Navigator.midlet.loadingScreen.startAnimation();
        }

        super.keyPressed(keyCode);

        // Checked after super.keyPressed so currentIndex already reflects any move the key caused.
        if (mode == 3
            || mode == 4)
        {
            // the first row is the action button, the others are entries
            if (currentIndex() == 0)
            {
                setRightLabel("Выполнить");
                removeActionCommand();
                // actionCommand2 is the installed action, so its label is changed as well to match
                // the visible label.
                actionCommand2.label = "Выполнить";

            }
            else
            {
                setRightLabel("Подробнее");
                removeActionCommand();
                actionCommand2.label ="Подробнее";
            }

        }

    }

    public final void loadItems()
    {
        clear();
        // Modes other than 3, 4 and 8 keep this empty vector and show no entry rows.
        Vector entries = new Vector();
        switch (mode)
        {
            case 3:
                entries = WalletMidlet.paymentHistory.payments;
                break;

            case 4:
                entries = WalletMidlet.paymentQueue.queuedPayments;
                break;

            case 8:
                entries = WalletMidlet.paymentHistory.menuItems;
                break;
        }

        Image okIcon = null;
        Image noIcon = null;
        Image ynIcon = null;


        try
        {
             okIcon = Image.createImage("/ic/ok.png");
             noIcon = Image.createImage("/ic/no.png");
             ynIcon = Image.createImage("/ic/yn.png");
        }
        catch (IOException e)
        {
        }

        // The page limit is a string; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int countRow=Integer.parseInt(WalletMidlet.paymentHistory.getPageLimit());


        if (mode == 3
            || mode == 4)
        {

            IconItem buttonRefresh =
                new IconItem(mode == 3
                             ? "Обновить"
                             : "Провести",
                             UiConstants.boldFont, 0);

            // Null data sets the button row apart from the entry rows.
            buttonRefresh.setData(null);

            addItem(buttonRefresh);
        }

        // Walks from the last element back, so the final entries in the vector are listed first.
        for (int i = entries.size() - 1; i >= 0; i--)
        {
            Object data = entries.elementAt(i);
            IconItem item = new IconItem("0", UiConstants.normalFont, 0);

            if (mode > 2)
            {
                // show no more than the configured number of rows
                if(entries.size()-i>countRow)return;
                String s = ((CatalogEntry) data).name;
                // Only the rows actually shown add to totalSum.
                totalSum += FormatUtil.parseFixed(((CatalogEntry) data).amount);
                // A status outside 0 to 2 leaves the item without an icon.
                switch (((CatalogEntry) data).status)
                {
                    case 0:
                        item.icon=okIcon;
                        break;
                    case 1:
                        item.icon=noIcon;
                        break;
                    case 2:
                        item.icon=ynIcon;
                        break;
                }
                item.text = s;
            }
            else
            {
                item.text = "0";
            }
            item.setData(data);
            addItem(item);
        }


    }

    public TransactionListForm(boolean order, int mode)
    {
        super(TITLE);
        state = 25;
        this.mode = mode;
        loadItems();
        // Kept in a field so keyPressed can rename it later.
        actionCommand2 = Theme.yesLabel(state);
        keyHandler.setSoftKey(actionCommand2, MenuAction.KIND_ACTION);
        keyHandler.setSoftKey(Theme.noLabel(state), MenuAction.KIND_LABEL);

        if (order)
        {
            setRightLabel("Выбрать");
            // This renames the shared back command too, which buildDetailForm installs on detail
            // screens.
            WalletMidlet.backCommand.label ="Выбрать";

        }
        else
        {
            if (mode > 2)
                setRightLabel(3 == mode
                            || 4 == mode
                            ? "Выполнить"
                            : "Детали");
        }

      if (mode > 2)
            setParentTitle("Cумма :" + FormatUtil.formatFixed(totalSum));
    }

    private static void addDetailLines(ListScreen form, CatalogEntry entry)
    {
        Widget point =new TextItem("Провайдер: " + entry.provider.name);
        form.addItem(point);

        point = new TextItem("Транзакция: " + entry.recordNumber);
        form.addItem(point);

        point = new TextItem("Номер: " + entry.name);
        form.addItem(point);

        // Provider 501 gets an extra line with the code stored in extras.
        if (entry.providerId == 501)
        {
            point = new MultiLineTextItem("Код для получения денег : " +entry.extras.get("code"));
            form.addItem(point);
        }



        point = new TextItem("От клиента: " + entry.amount);
        form.addItem(point);

        point =  new TextItem("На счет: " + entry.creditedAmount);
        form.addItem(point);


        point = new MultiLineTextItem("Дата: " + entry.createdText);
        form.addItem(point);

        // status indexes statusNames directly, so it must stay within that array.
        point =new TextItem("Статус: " + UiConstants.statusNames[entry.status]);
         form.addItem(point);

         point = new TextItem("Комментарий: "+ entry.comment);
         form.addItem(point);

        // errorCode must be non-null, because it is trimmed to look up the message text.
        point = new MultiLineTextItem( "Состояние:"+WalletMidlet.errorMessages.get(entry.errorCode.trim()));
         form.addItem(point);

        point = new TextItem("Код ошибки: " + entry.errorCode.trim());
         form.addItem(point);

    }

    public final ListScreen buildDetailForm()
    {

        ListScreen form = new ListScreen(TextItem
                                         .createText("Детализация"));
        // All three modes add the same lines; any other mode leaves the form with no lines.
        switch (mode)
        {
            case 3:

                addDetailLines(form, (CatalogEntry)selected);
                break;

            case 4:

              addDetailLines(form, (CatalogEntry)selected);
                break;
              case 8:
                addDetailLines(form, (CatalogEntry)selected);
                break;

        }

        form.keyHandler.setSoftKey(WalletMidlet.backCommand,
                MenuAction.KIND_ACTION);

        // Modes 4 and 3 replace the back action with the yes action for their own state and a
        // mode-specific right label; other modes keep back on both keys.
        if (mode == 4)
        {
            form.state = 22;
            form.keyHandler.setSoftKey(Theme.yesLabel(form.state), MenuAction.KIND_ACTION);
            form.setRightLabel("Удалить");
        }

        if (mode == 3)
        {
            form.state = 24;
            form.keyHandler.setSoftKey(Theme.yesLabel(form.state), MenuAction.KIND_ACTION);
            form.setRightLabel("Повторить");
        }

        form.keyHandler.setSoftKey(WalletMidlet.backCommand,
                                   MenuAction.KIND_LABEL);
        return form;
    }
}
