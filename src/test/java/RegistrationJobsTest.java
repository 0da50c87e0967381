import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs J1-J6, J12, J17-J20 of shared/JOBS.md and the rules of Navigator's screen stack. */
public class RegistrationJobsTest extends WalletHarness {
    static final String PHONE = "9161000001", PASSWORD = "2 3333 4 5555 6 8888 7"; // "AdGjMtP"

    @BeforeClass
    public static void agent() throws Exception {
        register(PHONE, PASSWORD); // J2 and J3: request 20, the SMS code, request 120, the main menu
    }

    /** Its groups use different keys in turn, so each key commits the letter before it. */
    static void password() throws Exception {
        taps(PASSWORD.replace(" ", ""));
    }

    /** First run, "Восстановить" [35]: the authorization form, filled in and saved (J4). */
    static void restore(boolean filled) throws Exception {
        freshStart();
        await("зарегистрированный кошелёк");
        right();
        awaitScreen(PaymentSettingsForm.class);
        if (filled) {
            type(PHONE);
            down(1);
            type("****");
            password();
            down(1);
            type(smsCode(PHONE));
        }
        right();
        await("1. Провести платеж");
    }

    /** Runs the job with the gateway's address on a port that drops each request; the addresses asked. */
    static Set<String> gatewayDown(Job job) throws Exception {
        Set<String> tries = new ConcurrentSkipListSet<>();
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket dead = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    for (; ; ) try (Socket s = dead.accept()) {
                        tries.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    }
                } catch (Exception e) {
                }
            }).start();
            System.setProperty("http.proxyPort", "" + dead.getLocalPort());
            job.run();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        return tries;
    }

    interface Job {
        void run() throws Exception;
    }

    static int requests(String line) {
        return gatewayOutput.toString().split(line, -1).length - 1;
    }

    /** Waits until the alert over the screen has timed out. */
    static void alertGone() throws Exception {
        for (int i = 0; i < 120 && alertText() != null; i++) Thread.sleep(100);
    }

    /** The SMS sent since the log was that long. */
    static String smsSince(int length) throws Exception {
        return smsLog().substring(length);
    }

    static void exit() throws Exception {
        left();
        await("Вы действительно хотите выйти ?");
        right();
        awaitEnd();
    }

    @Test
    public void firstRunRefusesShortPhoneSimplePasswordAndKnownPhone() throws Exception {
        freshStart();
        await("Есть ли уже у Вас зарегистрированный кошелёк?");
        left();
        int sent = requests("request 20 ");
        type("91610");
        down(1);
        taps("2");
        right(); // a short phone: nothing is sent
        Thread.sleep(1000);
        assertEquals(sent, requests("request 20 "));
        assertTrue(text().contains("Для регистрации введите номер телефона"));
        key(-1); // back up to the phone to finish it
        type("00001");
        down(1);
        right();
        await("Пароль слишком простой!");
        alertGone();
        type("*");
        password();
        right();
        await("Такой пользователь уже зарегистрирован в системе!");
    }

    @Test
    public void loadingScreenShowsItsDots() throws Exception {
        LoadingScreen loading = Navigator.midlet.loadingScreen;
        Image image = Image.createImage(loading.getWidth(), loading.getHeight());
        loading.paint(image.getGraphics());
        int[] row = new int[loading.getWidth()];
        image.getRGB(row, 0, row.length, 0, loading.getHeight() - (loading.getHeight() - loading.logo.getHeight()) / 4 + LoadingScreen.dotSize / 2, row.length, 1);
        int dots = 0;
        for (int rgb : row) if ((rgb & 0xffffff) != 0xffffff) dots++;
        assertTrue(dots > 0);
    }

    @Test
    public void registersBySmsWhileTheGatewayIsDown() throws Exception {
        freshStart();
        await("зарегистрированный кошелёк");
        left();
        type(PHONE);
        down(1);
        password();
        int sms = smsLog().length();
        gatewayDown(() -> {
            right();
            await("хотители зарегистрироваться через SMS?");
            System.setProperty("sms.log", "target"); // the radio fails: the user is told, the stage stays
            right();
            await("Не удалось отправить SMS");
            System.setProperty("sms.log", SMS_LOG.getPath());
            assertEquals("", WalletMidlet.profile.registrationState);
            alertGone();
            right();
            awaitEnd();
        });
        assertEquals("SMS to sms://+70000000000: MR" + PHONE + "P:AdGjMtP\n", smsSince(sms));
        start();
        await("Код, полученный по смс");
        down(2);
        right();
        await("сбросить ВСЕ настройки?");
        left();
        String code = smsCode(PHONE), wrong = code.equals("1111") ? "2222" : "1111";
        key(-1); // up from "> СБРОСИТЬ" to the code
        type(wrong);
        right();
        await("Неверный код подтверждения");
        alertGone();
        down(1);
        type("****" + code);
        int codeSms = smsLog().length();
        gatewayDown(() -> {
            right();
            await("хотители зарегистрироваться через SMS?");
            right();
            awaitEnd();
        });
        assertEquals("SMS to sms://+70000000000: MR" + PHONE + "P:AdGjMtPC:" + code + "\n", smsSince(codeSms));
    }

    @Test
    public void restoredSettingsServeTheRequestsUntilTheGatewayIsDown() throws Exception {
        restore(true);
        assertEquals(PHONE + " Всего 0/0\n1. Провести платеж\n2. Счета\n3. Послать SMS\n4. Настройка\n"
                + "5. Отчетность\n6. Антивирусы\n7. Бесплатная связь\n8. Узнать больше\n", text());
        choose("5. Отчетность");
        choose("5. Баланс");
        await("Ваш баланс");
        alertGone();
        assertEquals("[POST http://app1.gateway.example/term2/xmlutf.jsp HTTP/1.1, "
                + "POST http://app1.gateway.example:8080/term2/xmlutf.jsp HTTP/1.1, "
                + "POST http://www.gateway.example/term2/xmlutf.jsp HTTP/1.1, "
                + "POST http://www.payments.example/term2/xmlutf.jsp HTTP/1.1]", gatewayDown(() -> {
            choose("5. Баланс");
            await("Проверьте настройки GPRS !");
        }).toString());
    }

    @Test
    public void pinAtTheNextStartThenTheMainMenuIsTheRoot() throws Exception {
        restore(false);
        choose("4. Настройка");
        choose("1. Авторизация");
        down(3);
        type("*"); // ticks "Использовать PIN"
        down(1);
        type("****1357");
        right();
        left();
        exit();
        start();
        await("Проверка PIN");
        type("1111");
        right();
        await("Неправильно введен PIN !");
        alertGone();
        type("1357");
        right();
        await("1. Провести платеж");
        ListScreen menu = screen();
        for (int state = 5; state <= 8; state++) { // "Нет" goes home: the PIN screen was replaced
            choose("4. Настройка");
            choose("1. Авторизация");
            MessageForm.show(TextItem.createText("?"), "?", Theme.noLabel(state), Theme.yesLabel(state), state);
            left();
            assertSame(menu, screen());
        }
    }

    @Test
    public void exitWaitsForTheStoresAndTheNextStartFindsThem() throws Exception {
        restore(true);
        choose("4. Настройка");
        choose("2. Хранение платежей");
        type("**5");
        down(1);
        type("***30");
        right();
        choose("3. Получить конфигурацию");
        await("Конфигурация загружена !");
        alertGone();
        left();
        ListScreen menu = screen();
        choose("1. Провести платеж");
        choose("Интернет и ТВ");
        choose("Домашний интернет");
        type("1234567890");
        down(1);
        type("50");
        key(-5); // fire: the form has put a new command on its right soft key
        await("Провести очередь сейчас ?");
        left();
        assertSame(menu, screen());
        StorageThread queue = WalletMidlet.paymentQueue; // a pause and resume keep the stores
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(queue, WalletMidlet.paymentQueue);
        WalletMidlet.paymentQueue.dirty = true; // a save still running
        left();
        await("Вы действительно хотите выйти ?");
        right();
        Thread.sleep(1000);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof WalletMidlet);
        WalletMidlet.paymentQueue.requestSave();
        awaitEnd();
        start();
        await("У вас осталось  1 не проведенных платежей. Провести их сейчас ?");
        left();
        choose("4. Настройка");
        choose("2. Хранение платежей");
        assertTrue(text(), text().contains("платежей :\n5\nХранить Х платежей :\n30\n"));
    }

    @Test
    public void settingsEntriesOpenAndResetEndsTheMidlet() throws Exception {
        restore(true);
        choose("4. Настройка");
        choose("5. Система расчета");
        await("Кошельки");
        left();
        choose("4. Сбросить настройки");
        await("Вы действительно хотитие сбросить ВСЕ настройки?");
        right();
        awaitEnd();
        start();
        await("Есть ли уже у Вас зарегистрированный кошелёк?");
    }

    @Test
    public void freeCallsAndLearnMoreShowTheirTexts() throws Exception {
        restore(false);
        choose("7. Бесплатная связь");
        int sms = smsLog().length();
        String[][] free = {{"1. Об услуге", "Об услуге\nХотите говорить"}, {"2. Условия", "Условия\nПодключение"},
                {"3. Как подключиться", "Как подключиться\nПерейдите по wap-ссылке"}};
        for (String[] entry : free) {
            choose(entry[0]);
            assertTrue(text(), text().startsWith(entry[1]));
            right();
        }
        assertEquals("SMS to sms://0000: mobw\n", smsSince(sms));
        left();
        choose("8. Узнать больше");
        String[][] help = {{"Наш сайт", "www.wallet.example"}, {"Как пополнить", "Пополнить Ваш баланс"},
                {"О программе", "Mobile wallet  Версия J2ME v1.0.0"}};
        for (String[] entry : help) {
            choose(entry[0]);
            assertTrue(text(), text().contains(entry[1]));
            right();
        }
    }

    @Test
    public void navigatorGoesBackHomeResetsAndReplaces() throws Exception {
        restore(false);
        ListScreen a = new ListScreen(), b = new ListScreen(), c = new ListScreen();
        Navigator.resetStack();
        Navigator.show(a);
        Navigator.show(b);
        Navigator.show(c);
        Navigator.goBack();
        assertSame(b, Navigator.currentScreen());
        Navigator.replace(c);
        Navigator.clearHistory();
        assertSame(a, Navigator.currentScreen());
        Navigator.goBack(); // the root stays
        assertSame(a, Navigator.currentScreen());
        Navigator.show(b);
        Navigator.resetStack();
        Navigator.show(c);
        Navigator.clearHistory();
        assertSame(c, Navigator.currentScreen());
        Thread.sleep(300);
        assertSame(c, shown());
    }
}
