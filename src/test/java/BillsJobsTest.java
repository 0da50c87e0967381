import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J11 bills between two agents of the gateway stand-in: the issuer's and the payer's record
 * stores are put aside in turn, as two phones keep them. The parts run in the order of their
 * names, as the bills go from one agent to the other and back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillsJobsTest extends WalletHarness {
    static final String ISSUER = "9163000001", PAYER = "9163000002";

    @BeforeClass
    public static void registerBoth() throws Exception {
        // The payer registers first and its stores are put aside, so the issuer's stores are the
        // ones in use for part a.
        register(PAYER, "2 3333 4 5555 6 66666 22 888888");
        keepStores("payer");
        register(ISSUER, "2 3333 4 5555 6 66666 22 888888");
        // The alert that follows the issuer's registration must be closed before part a chooses
        // menu entries.
        dismiss();
    }

    /** Waits for the alert over the screen and closes it with its Done key. */
    static void dismiss() throws Exception {
        // Waits up to 100 × 100 ms for the alert.
        for (int i = 0; i < 100 && !(shown() instanceof Alert); i++) Thread.sleep(100);
        display().commandAction(Alert.DISMISS_COMMAND, shown());
        // Gives the display time to bring back the covered screen.
        Thread.sleep(300);
    }

    static void openBills(String entry) throws Exception {
        await("1. Провести платеж");
        choose("2. Счета");
        choose(entry);
    }

    static void issue(String phone, String sum, String comment) throws Exception {
        openBills("3. Выставить");
        type(phone);
        // The sum field is one item below the phone, and the comment field two below the sum.
        down(1);
        type(sum);
        down(2);
        // taps types by multi-tap, so "2 3" gives "AD".
        taps(comment);
        right();
    }

    /** The list entry: its text, the bill's sum and status, and " no icon" when it shows none. */
    static String entry(int index) {
        IconItem item = (IconItem) screen().items.elementAt(index);
        TransactionRecord bill = (TransactionRecord) item.getPayload();
        return item.text + " " + bill.amount + " " + bill.status + (item.icon == null ? " no icon" : "");
    }

    @Test
    public void a_issuesBillsKeptInTheOutgoingList() throws Exception {
        // The refused bill is not stored: the outgoing list below holds only two bills.
        issue("9163000009", "5", ""); // not registered at the gateway
        await("Неверные реквизиты!");
        dismiss();
        issue(PAYER, "30", "2 3"); // "AD"
        await("Счет отправлен!");
        dismiss();
        issue(PAYER, "12", "");
        await("Счет отправлен!");
        dismiss();
        assertTrue(gatewayOutput.toString().contains("request 30 from " + ISSUER + " -> 298"));

        openBills("2. Исходящие");
        await("Исходящие счета");
        // Entry 0 is "Обновить". The newest bill (12) comes before the older one (30).
        assertEquals("Исходящие счета\nОбновить\nк " + PAYER + "\nк " + PAYER + "\n", text());
        assertEquals("к " + PAYER + " 12.00 50", entry(1));
        assertEquals("к " + PAYER + " 30.00 50", entry(2));
        // Put aside after the bills were stored, for part c.
        keepStores("issuer");
    }

    @Test
    public void b_listsIncomingBillsPaysOneAndRejectsOne() throws Exception {
        startWithStores("payer");
        openBills("1. Входящие");
        await("Счета за период"); // today to today
        right();
        await("от " + ISSUER);
        assertEquals("Входящие\nот " + ISSUER + "\nот " + ISSUER + "\n", text());
        right(); // the newest first
        await("Сумма:12.00");
        choose("> ПРОВЕСТИ");
        await("Вы точно хотите провести платеж?");
        right();
        await("OK");
        dismiss();

        openBills("1. Входящие");
        right();
        await("от " + ISSUER);
        down(1);
        right();
        await("Комментарий:AD");
        assertTrue(text().contains("От:" + ISSUER + "\nСумма:30.00\n"));
        choose("> ОТКЛОНИТЬ");
        await("Вы точно хотите отклонить платеж?");
        right();
        await("OK");
        dismiss();
    }

    @Test
    public void c_refreshesTheOutgoingStatuses() throws Exception {
        startWithStores("issuer");
        openBills("2. Исходящие");
        await("Исходящие счета");
        choose("Обновить");
        await("Статусы обновлены");
        assertEquals("к " + PAYER + " 12.00 60", entry(1)); // paid
        assertEquals("к " + PAYER + " 30.00 150", entry(2)); // rejected
        dismiss();
        // Two steps down from "Обновить" is entry 2, the 30.00 bill.
        down(2);
        right(); // the stored bill, as it was issued
        await("Комментарий:AD");
        assertTrue(text().contains("К:" + PAYER + "\nСумма:30.00\n"));
    }
}
