import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BillsScreen extends MenuScreen
{
    public static MaskedTextField amountOrFromField;
    public static MaskedTextField phoneOrToField;
    public static CheckBoxItem notifyCheck;
    public static ByteField commentField;
    public static final TextItem accountsTitle;
    public static final Integer INCOMING;
    public static final Integer ISSUE;
    public static final Integer OUTGOING;
    public MenuAction selectAction;

    public BillsScreen()
    {
        // State 26 is set before the labels are built because Theme.yesLabel and Theme.noLabel
        // both take it.
        super(BillsScreen.accountsTitle); state = 26;
        buildMenu();
        selectAction = Theme.yesLabel(state);
        keyHandler.setSoftKey(Theme.noLabel(state), MenuAction.KIND_LABEL);
        keyHandler.setSoftKey(selectAction, MenuAction.KIND_ACTION);
    }
    /**
     * Clears first so that a rebuild replaces the three entries instead of appending to them. A
     * missing icon file leaves that entry without an image but still added.
     */
    private void buildMenu() {
        clear();
        Image image;
        final IconItem incomingbills = new IconItem("1. Входящие", UiConstants.normalFont, 49);
        final IconItem bill = incomingbills;
        incomingbills.setData(BillsScreen.INCOMING);
        try {
            image = Image.createImage("/ic/billsin.png");
            bill.image = image;
        }
        catch (IOException ex) {}
        addItem(incomingbills);
        final IconItem outgoingbills = new IconItem("2. Исходящие", UiConstants.normalFont, 50);
        final IconItem item = outgoingbills;
        outgoingbills.setData(BillsScreen.OUTGOING);
        try {
            image = Image.createImage("/ic/billsout.png");
            item.image = image;
        }
        catch (IOException ex2) {}
        addItem(outgoingbills);
        final IconItem issuebill = new IconItem("3. Выставить", UiConstants.normalFont, 51);
        final IconItem item2 = issuebill;
        issuebill.setData(BillsScreen.ISSUE);
        try {
            image = Image.createImage("/ic/billsnew.png");
            item2.image = image;
        }
        catch (IOException ex3) {}
        addItem(issuebill);
        repaint();
    }
    /**
     * Direction n of 0 gives the incoming title and "от" prefixes. Any other value gives "к"
     * prefixes, and above 0 it also gives status icons and a refresh entry at the top.
     */
    public static ListScreen buildBillList(final Vector vector, final int n) {
        MenuScreen menuScreen = new MenuScreen(TextItem.createText(n == 0 ? "Входящие" : "Исходящие счета")) {
            public final void keyPressed(final int n) {
                // Fire or Enter on the refresh entry sends command 33 and redraws, and it never
                // reaches the default handling.
                if (n == ListScreen.keyFire || n == ListScreen.keyEnter) {
                    if (this.currentItem() == null) {
                        return;
                    }
                    // the refresh entry carries no payload
                    if (null == this.currentItem().getPayload()) {
                        WalletMidlet.requestThread.setRequestType(33);
                        WalletMidlet.requestThread.wakeUp();
                        Navigator.clearHistory();
                        Navigator.midlet.loadingScreen.startAnimation();
                        return;
                    }
                    // The chosen record is published through ServerRequestThread.current before
                    // the default handling runs, so anything fired from there can read it.
                    ServerRequestThread.currentRecord = (TransactionRecord)this.currentItem().getPayload();
                }
                super.keyPressed(n);
            }
        };
        final MenuScreen menuScreen2;
        (menuScreen2 = menuScreen).state = 30;
        menuScreen2.keyHandler.setSoftKey(Theme.noLabel(menuScreen2.state), MenuAction.KIND_LABEL);
        menuScreen2.keyHandler.setSoftKey(Theme.yesLabel(menuScreen2.state), MenuAction.KIND_ACTION);
        Image image = null;
        Image image2 = null;
        Image image3 = null;
        // With n of 0 or less the images stay null, so incoming entries get no status icon.
        if (n > 0) {
            try {
                image = Image.createImage("/ic/ok.png");
                image2 = Image.createImage("/ic/no.png");
                image3 = Image.createImage("/ic/yn.png");
            }
            catch (IOException ex) {}
            final IconItem iconItem;
            (iconItem = new IconItem("Обновить", UiConstants.boldFont, 0)).setData(null);
            menuScreen2.addItem(iconItem);
        }
        // Walks backwards so the last element of the vector is listed first.
        for (int i = vector.size() - 1; i >= 0; --i) {
            final TransactionRecord transactionRecord = (TransactionRecord)vector.elementAt(i);
            final IconItem filter;
            final IconItem iconItem2 = filter = new IconItem((n == 0 ? "от " : "к ") + transactionRecord.payee);
            // Statuses 150 and 160 share one icon. Statuses other than 50, 60, 150 and 160 keep
            // the item's default icon.
            switch (transactionRecord.status) {
                case 160:
                case 150: {
                    filter.icon = image2;
                    break;
                }
                case 60: {
                    filter.icon = image;
                    break;
                }
                case 50: {
                    filter.icon = image3;
                    break;
                }
            }
            iconItem2.setData(transactionRecord);
            menuScreen2.addItem(iconItem2);
        }
        return menuScreen2;
    }
    static {
        accountsTitle = TextItem.createText("Счета");
        INCOMING = new Integer(1);
        ISSUE = new Integer(2);
        OUTGOING = new Integer(3);
    }
}
