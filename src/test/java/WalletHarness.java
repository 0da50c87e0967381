import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Runs WalletMidlet in MicroEmulator's Headless host in this JVM, with the gateway stand-in on
 * loopback, and works it as a user does: soft keys, keypad keys and what the screen shows.
 */
public class WalletHarness {
    /**
     * The reader thread appends while tests read, so this needs a synchronized buffer.
     */
    static final StringBuffer gatewayOutput = new StringBuffer();
    static final File SMS_LOG = new File("target/test-sms.log");
    /** The gateway's catalogue: a copy of stubs/gateway/catalog.txt that a test may change. */
    static final File CATALOG = new File("target/gateway-catalog.txt");
    static Process gateway;
    static boolean hostStarted;

    /** Starts the gateway stand-in (once) and the MIDlet on empty record stores. */
    static void freshStart() throws Exception {
        if (gateway == null) {
            int port;
            // Port 0 picks a free port, which is released here so the gateway can bind it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Files.copy(Paths.get("stubs/gateway/catalog.txt"), CATALOG.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            gateway = new ProcessBuilder("java", "stubs/gateway/Gateway.java", "" + port, "1000.00", "pom.xml", CATALOG.getPath())
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream(), "UTF-8"));
            String line;
            // Waits for the ready line. If the process ends first, readLine gives null and the
            // loop ends without it. Earlier lines stay for failure messages.
            while ((line = out.readLine()) != null && !line.startsWith("gateway on")) {
                gatewayOutput.append(line).append('\n');
            }
            // Keeps draining the output so the gateway never blocks on a full pipe, and so smsCode
            // sees later codes.
            new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) gatewayOutput.append(l).append('\n');
                } catch (Exception e) {
                }
            }).start();
            Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
            // These JDK proxy properties send the MIDlet's HTTP requests, whatever their host, to
            // the local port.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            System.setProperty("sms.log", SMS_LOG.getPath());
        }
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        if (stores.exists()) {
            // the files only: two stores saved at once into a new folder race to create it in the
            // emulator, and the loser's save is lost ("Unable to create recordStore directory")
            try (Stream<java.nio.file.Path> s = Files.walk(stores.toPath())) {
                s.map(java.nio.file.Path::toFile).filter(File::isFile).forEach(File::delete);
            }
        }
        start();
    }

    /** Starts the MIDlet again on the stores it left, as a new start of the phone's VM would. */
    static void start() throws Exception {
        // Static fields outlive a MIDlet run in this JVM, so they are reset before each start.
        WalletMidlet.appState = 0;
        Navigator.resetStack();
        // Headless.main runs only once per JVM. Later starts go through the emulator already
        // running.
        if (!hostStarted) {
            hostStarted = true;
            // The system class loader lets tests read the same static fields, such as
            // WalletMidlet.profile, that the MIDlet uses.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "WalletMidlet",
                    "--propertiesjad", "src/main/jad/WalletMidlet.jad"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** What the display shows: an alert over the screen, or the screen. */
    static Displayable shown() {
        return display().getCurrent();
    }

    static ListScreen screen() {
        return (ListScreen) Navigator.currentScreen();
    }

    /** The title and every item's text of the current screen, one line each. */
    static String text() {
        ListScreen s = screen();
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // The parent's text is the screen's title line.
        if (s.parent != null) b.append(s.parent.text).append('\n');
        for (int i = 0; i < s.items.size(); i++) {
            Object w = s.items.elementAt(i);
            if (w instanceof TextItem) b.append(((TextItem) w).text);
            else if (w instanceof MultiLineTextItem) b.append(new String(((MultiLineTextItem) w).layout.chr));
            else if (w instanceof ByteField) b.append(((ByteField) w).getText());
            else if (w instanceof CheckBoxItem) b.append(((CheckBoxItem) w).checked);
            b.append('\n');
        }
        return b.toString();
    }

    static String alertText() {
        Displayable d = shown();
        return d instanceof Alert ? ((Alert) d).getString() : null;
    }

    /** Waits until the screen (or an alert over it) shows the text. */
    static void await(String expected) throws Exception {
        // Gives up after 200 polls of 100 ms, about 20 seconds.
        for (int i = 0; i < 200; i++) {
            String a = alertText();
            if (text().contains(expected) || a != null && a.contains(expected)) return;
            Thread.sleep(100);
        }
        fail("never shown: " + expected + "\nscreen:\n" + text() + "\nalert: " + alertText() + "\ngateway:\n" + gatewayOutput);
    }

    /** Waits until the current screen is of the class. */
    static <T> T awaitScreen(Class<T> type) throws Exception {
        // Gives up after about 20 seconds, as await does.
        for (int i = 0; i < 200 && !type.isInstance(screen()); i++) Thread.sleep(100);
        if (!type.isInstance(screen())) fail("never shown: " + type + "\nscreen:\n" + text());
        return type.cast(screen());
    }

    /** The left soft key: the command the emulator's left soft button holds now. */
    static void left() throws Exception {
        softKey("SOFT1");
    }

    /** The right soft key: the command the emulator's right soft button holds now (screens relabel it). */
    static void right() throws Exception {
        softKey("SOFT2");
    }

    static void softKey(String name) throws Exception {
        // the display takes the screen Navigator shows through its event queue, a moment later
        for (int i = 0; i < 30 && shown() != screen() && !(shown() instanceof Alert); i++) Thread.sleep(100);
        for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
            SoftButton s = (SoftButton) b;
            if (s.getName().equals(name) && s.getCommand() != null) {
                display().commandAction(s.getCommand(), shown());
                // Gives the MIDlet time to act on the command before the next step.
                Thread.sleep(300);
                return;
            }
        }
        fail("no command on the soft key " + name);
    }

    /**
     * A press and a release together make one complete key stroke.
     */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(50);
    }

    static void down(int times) throws Exception {
        // Key code -2 moves down, and choose uses -1 to move up.
        for (int i = 0; i < times; i++) key(-2);
    }

    /** Presses each keypad key once, as for digits in a numeric field. */
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) key(keys.charAt(i));
    }

    /**
     * Multi-tap text: each group of one key pressed in turn gives one character ("2" A, "22" B),
     * and the pause after it commits it.
     */
    static void taps(String groups) throws Exception {
        for (String g : groups.split(" ")) {
            type(g);
            // The 1200 ms pause must outlast the multi-tap commit delay. Two letters on the same
            // key need separate groups.
            Thread.sleep(1200);
        }
    }

    /** Waits until the MIDlet has ended and the emulator shows its launcher. */
    static void awaitEnd() throws Exception {
        // Up to 600 polls of 100 ms, about one minute.
        for (int i = 0; i < 600 && MIDletBridge.getCurrentMIDlet() instanceof WalletMidlet; i++) Thread.sleep(100);
        if (MIDletBridge.getCurrentMIDlet() instanceof WalletMidlet) fail("the MIDlet did not end");
    }

    /** Chooses the entry of the current list that starts with the text, and presses fire. */
    static void choose(String entry) throws Exception {
        ListScreen s = screen();
        for (int i = 0; i < s.items.size(); i++) {
            Object w = s.items.elementAt(i);
            if (w instanceof TextItem && ((TextItem) w).text.startsWith(entry)) {
                // Moves focus toward the entry, at most 30 steps.
                for (int n = 0; n < 30 && s.focusIndex != i; n++) key(s.focusIndex < i ? -2 : -1);
                right();
                return;
            }
        }
        fail("no entry " + entry + " in\n" + text());
    }

    /** The last confirmation code the gateway sent by SMS to the phone. */
    static String smsCode(String phone) {
        // Keeps the last match, because a repeated registration sends a new code. Gives null when
        // no code was sent.
        Matcher m = Pattern.compile("SMS to " + phone + ": confirmation code (\\d+)").matcher(gatewayOutput);
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    static String smsLog() throws Exception {
        return SMS_LOG.exists() ? new String(Files.readAllBytes(Paths.get(SMS_LOG.getPath())), "UTF-8") : "";
    }

    /** Registers the phone at the gateway and confirms it with the code sent by SMS. */
    static void register(String phone, String password) throws Exception {
        freshStart();
        await("зарегистрированный кошелёк");
        left();
        type(phone);
        down(1);
        taps(password);
        right();
        await("Дождитесь СМС");
        // Registration ends the MIDlet, and it is started again on the stores it saved.
        awaitEnd();
        start();
        await("Код, полученный по смс");
        down(1);
        type(smsCode(phone));
        right();
        await("успешно зарегистрированы");
    }

    /**
     * Puts the running MIDlet's record stores aside under a name once they are saved, as the
     * phone of that user keeps them; another user can then start on empty stores.
     */
    static void keepStores(String name) throws Exception {
        StorageThread[] all = {WalletMidlet.profile, WalletMidlet.paymentHistory, WalletMidlet.providerStore,
                WalletMidlet.paymentQueue, WalletMidlet.trafficStats, WalletMidlet.billStore};
        // Waits up to 5 seconds per store for its pending save to finish.
        for (StorageThread t : all) for (int i = 0; i < 100 && t.dirty; i++) Thread.sleep(50);
        copyStores(storesDir(), new File("target/stores-" + name));
    }

    /** Starts the MIDlet again on the stores put aside under the name. */
    static void startWithStores(String name) throws Exception {
        copyStores(new File("target/stores-" + name), storesDir());
        start();
    }

    static File storesDir() {
        return new File(System.getProperty("user.home"), ".microemulator");
    }

    /** Replaces the folder "to" by a copy of "from". */
    static void copyStores(File from, File to) throws Exception {
        if (to.exists()) {
            try (Stream<java.nio.file.Path> s = Files.walk(to.toPath())) {
                // Reverse order deletes files before the folders that hold them.
                s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // The walk yields each folder before its contents. Copying a folder creates it empty, so
        // its files have a place to go.
        try (Stream<java.nio.file.Path> s = Files.walk(from.toPath())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) s::iterator)
                Files.copy(f, to.toPath().resolve(from.toPath().relativize(f)));
        }
    }
}
