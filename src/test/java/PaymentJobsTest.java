/*
 * Drives the whole MIDlet through the WalletHarness helpers, with one registration and
 * configuration load shared by all tests. Each test starts at the main menu through home(), goes
 * down a provider's lists to its PaymentScreen, fills it, and answers the queue prompts. Results
 * are checked in the gateway output log, the SMS log and the form's fields. Many helpers wait in
 * bounded loops because the display shows a screen some time after Navigator makes it current, and
 * keys go to what is shown.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs J7-J10 and J14: payments, the queue, payments by SMS, the special fields, SMS, antiviruses. */
public class PaymentJobsTest extends WalletHarness {
    /**
     * The wallet's phone number, which also follows "MW" at the start of each payment SMS.
     */
    static final String PHONE = "9162000001";

    /** Registers, declines the configuration that "3. Послать SMS" offers, loads the one that payments offer. */
    @BeforeClass
    public static void registerAndLoadTheConfiguration() throws Exception {
        register(PHONE, "2 3333 4 5555 6 66666 22 888888");
        home();
        pick("3. Послать SMS");
        await("хотите загрузить конфигурацию");
        // Left answers no, so this first offer loads nothing; the right key at 967 then accepts
        // the second offer.
        left();
        pick("1. Провести платеж");
        await("хотите загрузить конфигурацию");
        right();
        await("Конфигурация загружена");
    }

    @Test
    public void paysFromTheQueueAndTheGatewayTakesOrRefuses() throws Exception {
        PaymentScreen form = provider("Сотовая связь", "Оператор «Восток»");
        down(1);
        right(); // empty account
        key(-1);
        type("9035550101");
        down(1);
        right(); // zero sum
        // A zero sum is refused and the same form stays current.
        assertSame(form, screen());
        type("150");
        right();
        await("Провести очередь сейчас");
        right();
        await("Платеж на (903)555-01-01 отправлен");
        // The log gives the sum with two decimals, the provider number, and the account as
        // formatted by the mask.
        assertTrue(gatewayOutput.toString().contains("150.00 to 1/(903)555-01-01 -> 0"));

        pay("Сотовая связь", "Оператор «Восток»", "9035550102", "2000");
        await("Провести очередь сейчас");
        // Left declines sending now, so this payment stays in the queue.
        left();
        pay("Сотовая связь", "Оператор «Восток»", "9035550102", "2000");
        await("Такой платеж уже в очереди");
        // Confirming adds the duplicate anyway, so two payments are sent.
        right();
        await("Провести очередь сейчас");
        right();
        await("Отправлено 2 платежей из 2");
        assertTrue(gatewayOutput.toString().contains("2000.00 to 1/(903)555-01-02 -> 220"));

        pay("Сотовая связь", "Оператор «Восток»", "9035550101", "150");
        // The first payment was sent earlier in this test, so repeating it the same day is
        // flagged.
        await("Такой платеж уже был отправлен сегодня");
        left();
        awaitScreen(PaymentMenuForm.class);
    }

    @Test
    public void paysBySmsWhenTheSettingsSaySo() throws Exception {
        // The log length before paying, so only the SMS added afterwards is checked.
        int sent = smsLog().length();
        setSmsAndAsk(true);
        pay("Сотовая связь", "Оператор «Запад»", "9035550104", "50");
        await("Добавить платеж N 9035550104 в очередь");
        right();
        await("Провести очередь сейчас");
        right();
        await("с помощью 1 sms сообщений?");
        right();
        await("Отправлено 1 платежей из 1");
        // (?s) lets the dot cross lines; the body is MW, the phone, then one or more groups of 16
        // hex digits (8 bytes each).
        assertTrue(smsLog().substring(sent).matches("(?s).*MW" + PHONE + "([0-9a-f]{16})+\\s*"));
        // No gateway line for provider 2, so this payment went only by SMS.
        assertFalse(gatewayOutput.toString().contains("50.00 to 2/"));
        // Restored so the other tests pay through the gateway again.
        setSmsAndAsk(false);
    }

    @Test
    public void specialFieldsWriteIntoTheForm() throws Exception {
        PaymentScreen form = provider("Переводы", "Мобильный кошелёк");
        right();
        typeInto(form, "+79162000002");
        // The +7 prefix is dropped, leaving the ten-digit number.
        assertEquals("9162000002", field(1));

        provider("Коммунальные услуги", "Электроэнергия");
        down(2);
        right();
        await("Типы платежей");
        pick("3.Безналичная");
        // The chosen payment type's number is written into field 5.
        assertEquals("3", field(5));

        form = provider("Переводы", "Перевод в банк");
        down(3);
        right();
        await("Центральный округ");
        pick("Центральный округ");
        await("Москва");
        pick("Москва");
        await("Банк «Надёжный»");
        pick("Банк «Надёжный»");
        await("ИД: 044525002");
        right();
        assertSame(form, screen());
        // The region, city and bank lists end back on the same form, with the bank's ID written
        // into field 7.
        assertEquals("044525002", field(7));
    }

    @Test
    public void sendsAnSmsThroughProvider199() throws Exception {
        home();
        pick("3. Послать SMS");
        PaymentScreen form = shownScreen(PaymentScreen.class);
        await("SMS на любой номер");
        type("9162000003");
        down(1);
        right();
        typeInto(form, "Privet");
        assertEquals("Privet", field(3));
        down(2);
        right();
        await("Провести очередь сейчас");
        right();
        await("Платеж на (916)200-00-03 отправлен");
        assertTrue(gatewayOutput.toString().contains("3.00 to 199/(916)200-00-03 -> 0"));
    }

    @Test
    public void paysAnAntivirusOfGroup917() throws Exception {
        home();
        pick("6. Антивирусы");
        pick("Антивирус для ПК");
        await("Доктор Веб");
        pick("Лицензия на 1 месяц");
        shownScreen(PaymentScreen.class);
        // The prefilled sum is in kopecks: 6000 is sent as 60.00.
        assertEquals("6000", field(3));
        type("9162000004");
        down(1);
        right();
        await("Провести очередь сейчас");
        right();
        await("Платеж на (916)200-00-04 отправлен");
        assertTrue(gatewayOutput.toString().contains("60.00 to 611/(916)200-00-04 -> 0"));
    }

    /**
     * Back to the main menu with the left key, once the alert has ended (dismissed early, its timer
     * still ends the next alert).
     */
    static void home() throws Exception {
        // Waits up to 100 × 100 ms for the alert to end.
        for (int i = 0; i < 100 && shown() instanceof Alert; i++) Thread.sleep(100);
        // Presses left at most 10 times, checking Navigator's screen each time, then waits for the
        // display to catch up.
        for (int i = 0; i < 10 && !(Navigator.currentScreen() instanceof PaymentMenuForm); i++) left();
        shownScreen(PaymentMenuForm.class);
    }

    static PaymentScreen provider(String group, String name) throws Exception {
        home();
        pick("1. Провести платеж");
        pick(group);
        pick(name);
        return shownScreen(PaymentScreen.class);
    }

    /** Chooses the entry once the display shows the list (keys go to what it shows). */
    static void pick(String entry) throws Exception {
        // Waits up to 100 × 50 ms, and stops early if an alert is shown instead.
        for (int i = 0; i < 100 && shown() != Navigator.currentScreen() && !(shown() instanceof Alert); i++) Thread.sleep(50);
        choose(entry);
    }

    /** Waits until the display shows the screen that the MIDlet has just made current (keys go there). */
    static <T> T shownScreen(Class<T> type) throws Exception {
        T s = awaitScreen(type);
        // awaitScreen gives the instance once it is current; this waits until the display actually
        // shows it.
        for (int i = 0; i < 100 && shown() != s; i++) Thread.sleep(50);
        return s;
    }

    /** Fills the account and the sum of the provider's form and presses the right key. */
    static void pay(String group, String name, String account, String sum) throws Exception {
        provider(group, name);
        type(account);
        down(1);
        type(sum);
        right();
    }

    static String field(int item) {
        // trim drops the pad characters of a part that is not full.
        return ((ByteField) screen().items.elementAt(item)).getText().trim();
    }

    /** Types the text into the phone's text box or phone entry shown over the form, and presses Ok. */
    static void typeInto(PaymentScreen form, String text) throws Exception {
        Displayable d = Navigator.currentScreen();
        // Either a TextBox or a Form whose first item is the TextField.
        if (d instanceof TextBox) ((TextBox) d).setString(text);
        else ((TextField) ((Form) d).get(0)).setString(text);
        // Sends the form's Ok command as if from d, then sleeps so the MIDlet can write the text
        // back.
        display().commandAction(form.okCommand, d);
        Thread.sleep(300);
    }

    /** Settings 1: "Использовать SMS" and "Добавлять" (asks before queueing), set or cleared with the '*' key. */
    static void setSmsAndAsk(boolean on) throws Exception {
        home();
        pick("4. Настройка");
        pick("1. Авторизация");
        PaymentSettingsForm form = shownScreen(PaymentSettingsForm.class);
        for (int i = 0; i < form.items.size(); i++) {
            Object w = form.items.elementAt(i);
            if (w instanceof CheckBoxItem && !((CheckBoxItem) w).text.endsWith("PIN")) {
                // Moves focus down to the checkbox, with at most 20 presses.
                for (int n = 0; n < 20 && form.focusIndex != i; n++) down(1);
                // '*' toggles, so it is pressed only when the state differs from on.
                if (((CheckBoxItem) w).checked != on) key('*');
            }
        }
        right();
        home();
    }
}
