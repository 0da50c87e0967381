/*
 * Shows the bills menu, whose three icon entries carry the shared INCOMING, OUTGOING and ISSUE
 * Integer objects as data. It also builds the list screens for incoming or outgoing bills. A list
 * screen holds TransactionRecord entries with status icons, and a refresh entry without payload
 * when the direction is positive. Choosing a bill stores it in ServerRequestThread.currentRecord
 * before the default key handling. Choosing refresh asks the request thread for request type 33
 * and starts the loading animation instead.
 */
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
        // state is set before buildMenu and the Theme lookups, which take it as argument to pick
        // the soft-key actions.
        super(BillsScreen.accountsTitle); state = 26;
        buildMenu();
        selectAction = Theme.yesLabel(state);
        keyHandler.setSoftKey(Theme.noLabel(state), MenuAction.KIND_LABEL);
        keyHandler.setSoftKey(selectAction, MenuAction.KIND_ACTION);
    }
    private void buildMenu() {
        // Clearing first lets the menu be rebuilt without duplicate entries.
        clear();
        final IconItem incomingbills = new IconItem("1. Входящие", UiConstants.normalFont, 49);
        incomingbills.setData(BillsScreen.INCOMING);
        try {
            // A missing icon is ignored; the entry is still added, only without its image.
            incomingbills.image = Image.createImage("/ic/billsin.png");
        }
        catch (IOException ex) {}
        addItem(incomingbills);
        final IconItem outgoingbills = new IconItem("2. Исходящие", UiConstants.normalFont, 50);
        outgoingbills.setData(BillsScreen.OUTGOING);
        try {
            outgoingbills.image = Image.createImage("/ic/billsout.png");
        }
        catch (IOException ex) {}
        addItem(outgoingbills);
        final IconItem issuebill = new IconItem("3. Выставить", UiConstants.normalFont, 51);
        issuebill.setData(BillsScreen.ISSUE);
        try {
            issuebill.image = Image.createImage("/ic/billsnew.png");
        }
        catch (IOException ex) {}
        addItem(issuebill);
        repaint();
    }
    /**
     * Direction 0 gives the incoming title and "от" prefixes. Any other value gives "к"
     * prefixes, and above 0 it also gives status icons and a refresh entry at the top.
     */
    public static ListScreen buildBillList(final Vector bills, final int direction) {
        // Only direction 0 gives the incoming title; any other value, negatives included, gives
        // the outgoing one.
        MenuScreen menuScreen = new MenuScreen(TextItem.createText(direction == 0 ? "Входящие" : "Исходящие счета")) {
            public final void keyPressed(final int keyCode) {
                if (keyCode == ListScreen.keyFire || keyCode == ListScreen.keyEnter) {
                    // With nothing selected the key is swallowed, because returning here skips
                    // super.keyPressed.
                    if (this.currentItem() == null) {
                        return;
                    }
                    // the refresh entry carries no payload
                    if (null == this.currentItem().getPayload()) {
                        WalletMidlet.requestThread.setRequestType(33);
                        WalletMidlet.requestThread.wakeUp();
                        // The refresh path also returns before super.keyPressed, so this key press
                        // only queues the request, clears history and shows the animation.
                        Navigator.clearHistory();
                        Navigator.midlet.loadingScreen.startAnimation();
                        return;
                    }
                    // The chosen record is published through ServerRequestThread.currentRecord before
                    // the default handling runs, so anything fired from there can read it.
                    ServerRequestThread.currentRecord = (TransactionRecord)this.currentItem().getPayload();
                }
                // Other keys, and fire or enter on a bill, go on to the usual MenuScreen handling.
                super.keyPressed(keyCode);
            }
        };
        // The state is set before the soft keys because Theme picks their labels by state.
        menuScreen.state = 30;
        menuScreen.keyHandler.setSoftKey(Theme.noLabel(menuScreen.state), MenuAction.KIND_LABEL);
        menuScreen.keyHandler.setSoftKey(Theme.yesLabel(menuScreen.state), MenuAction.KIND_ACTION);
        Image okIcon = null;
        Image noIcon = null;
        Image ynIcon = null;
        // With direction 0 or less the images stay null, so incoming entries get no status icon.
        if (direction > 0) {
            try {
                okIcon = Image.createImage("/ic/ok.png");
                noIcon = Image.createImage("/ic/no.png");
                ynIcon = Image.createImage("/ic/yn.png");
            }
            catch (IOException ex) {}
            final IconItem iconItem = new IconItem("Обновить", UiConstants.boldFont, 0);
            iconItem.setData(null);
            menuScreen.addItem(iconItem);
        }
        // Walking the vector from its end lists the last bill first, directly under the refresh
        // entry when there is one.
        for (int i = bills.size() - 1; i >= 0; --i) {
            final TransactionRecord transactionRecord = (TransactionRecord)bills.elementAt(i);
            final IconItem item = new IconItem((direction == 0 ? "от " : "к ") + transactionRecord.payee);
            // Status 150 and 160 share the "no" icon, 60 takes the "ok" icon and 50 the "yn" icon;
            // any other status leaves the icon unset.
            switch (transactionRecord.status) {
                case 160:
                case 150: {
                    item.icon = noIcon;
                    break;
                }
                case 60: {
                    item.icon = okIcon;
                    break;
                }
                case 50: {
                    item.icon = ynIcon;
                    break;
                }
            }
            item.setData(transactionRecord);
            menuScreen.addItem(item);
        }
        return menuScreen;
    }
    static {
        accountsTitle = TextItem.createText("Счета");
        // These Integer objects are the menu entries' data, and their values do not follow the
        // on-screen order, where OUTGOING comes second and ISSUE third.
        INCOMING = new Integer(1);
        ISSUE = new Integer(2);
        OUTGOING = new Integer(3);
    }
}
