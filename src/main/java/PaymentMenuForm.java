/*
 * The main wallet screen, whose content depends on the profile's registrationState. An empty state
 * shows phone and password entry. A state of "0" shows the registered phone read-only, a field for
 * the SMS code and a reset item. Any other state shows eight numbered menu entries, each tagged
 * with an Integer id and an optional icon. The constructor picks the soft keys from the same
 * state, and beforePaint rewrites the shared title with a summary of the phone number and store
 * sizes on each paint.
 */
import javax.microedition.lcdui.Image;

public final class PaymentMenuForm extends MenuScreen {
    /**
     * Static, so every instance shares this one title item, and beforePaint on any instance
     * changes its text.
     */
    public static TextItem title = TextItem.createText("Приём платежей");

    /**
     * These Integer objects are attached to menu items through setData, and they identify which
     * entry a selection refers to.
     */
    public static final Integer paymentId = new Integer(1);
    public static final Integer settingsId = new Integer(2);
    public static final Integer reportId = new Integer(3);
    public static final Integer helpId = new Integer(4);

    static {
        new Integer(5);
        new Integer(6);
        new Integer(7);
    }

    public static final Integer freeId = new Integer(9);
    public static final Integer accountsId = new Integer(10);
    public static final Integer smsId = new Integer(11);
    public static final Integer antivirusId = new Integer(12);

    /**
     * Set only in the registration branches of buildItems. In the menu state it keeps its previous
     * value, null for a new form.
     */
    public ByteField phoneField;

    /**
     * Assigned only when registrationState is "0".
     */
    public ByteField smsCodeField;

    /**
     * Assigned only when registrationState is empty.
     */
    public ByteField passwordField;

    private void buildItems() {
        // Starts from an empty item list, so the items match only the current registration state.
        clear();
        if (WalletMidlet.profile.registrationState.equals("")) {
            addItem(new MultiLineTextItem("Для регистрации введите номер телефона в федеральном формате :"));
            // phoneNumber takes the entered phone before registration finishes, so summary() can
            // show it.
            WalletMidlet.profile.phoneNumber = WalletMidlet.phone;
            phoneField = new MaskedTextField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            // The phone is prefilled only when it has exactly 10 characters. Otherwise the field
            // starts empty.
            if (WalletMidlet.phone.length() == 10) {
                phoneField.setText(WalletMidlet.phone);
            }
            addItem(phoneField);
            addItem(new MultiLineTextItem("Введите Ваш пароль:"));
            passwordField = new ByteField(10, 23);
            passwordField.setText("");
            addItem(passwordField);
        } else if (WalletMidlet.profile.registrationState.equals("0")) {
            addItem(new MultiLineTextItem("Ваш номер телефона :"));
            phoneField = new MaskedTextField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
            // The field shows the number that was stored while registering. It is read-only, so
            // this step cannot change it.
            phoneField.setText(WalletMidlet.profile.phoneNumber);
            phoneField.editable = false;
            addItem(phoneField);
            addItem(new MultiLineTextItem("Код, полученный по смс :"));
            smsCodeField = new ByteField(4, 1);
            // Prefilled with the confirmation code already stored in the profile.
            smsCodeField.setText(WalletMidlet.profile.confirmCode);
            addItem(smsCodeField);
            IconItem exi = new IconItem("> СБРОСИТЬ");
            // A String tag, unlike the Integer ids used by the menu entries, marks this entry as
            // the reset action.
            exi.setData("rst");
            addItem(exi);

        } else {
            // In the menu state the shared title becomes parent, which beforePaint fills with the
            // summary text.
            parent = title;
            IconItem t = new IconItem("1. Провести платеж", UiConstants.normalFont, 49);
            t.setData(paymentId);
            addItem(t);
            try {
                // A missing or unreadable icon resource is ignored, and the entry is added without
                // an image being set. The same holds for each icon below.
                t.image = Image.createImage("/ic/pay.png");
            } catch (Exception e) {
            }
            t = new IconItem("2. Счета", UiConstants.normalFont, 50);
            t.setData(accountsId);
            addItem(t);
            try {
                t.image = Image.createImage("/ic/bills.png");
            } catch (Exception e) {
            }
            t = new IconItem("3. Послать SMS", UiConstants.normalFont, 51);
            t.setData(smsId);
            addItem(t);
            try {
                t.image = Image.createImage("/ic/sms.png");
            } catch (Exception e) {
            }
            t = new IconItem("4. Настройка", UiConstants.normalFont, 52);
            t.setData(settingsId);
            addItem(t);
            try {
                t.image = Image.createImage("/ic/setting.png");
            } catch (Exception e) {
            }
            t = new IconItem("5. Отчетность", UiConstants.normalFont, 53);
            t.setData(reportId);
            addItem(t);
            try {
                t.image = Image.createImage("/ic/report.png");
            } catch (Exception e) {
            }
            t = new IconItem("6. Антивирусы", UiConstants.normalFont, 54);
            t.setData(antivirusId);
            addItem(t);
            try {
                t.image = Image.createImage("/ic/webs.png");
            } catch (Exception e) {
            }
            t = new IconItem("7. Бесплатная связь", UiConstants.normalFont, 55);
            t.setData(freeId);
            addItem(t);
            try {
                t.image = Image.createImage("/ic/free.png");
            } catch (Exception e) {
            }
            t = new IconItem("8. Узнать больше", UiConstants.normalFont, 56);
            t.setData(helpId);
            addItem(t);
            try {
                t.image = Image.createImage("/ic/help.png");
            } catch (Exception e) {
            }
            // Only the menu branch asks for a repaint once its items are built.
            repaint();
        }
    }

    public PaymentMenuForm(MenuAction backAction, MenuAction nextAction) {
        super(title);
        // buildItems runs while state is still 1. The registration states then change it to 3
        // before the action soft key is chosen.
        state = 1;
        buildItems();
        keyHandler.setSoftKey(backAction, MenuAction.KIND_LABEL);
        // While registration is unfinished, the action key uses the theme's yes label for state 3
        // instead of nextAction.
        if (WalletMidlet.profile.registrationState.equals("")) {
            state = 3;
            keyHandler.setSoftKey(Theme.yesLabel(state), MenuAction.KIND_ACTION);
        } else if (WalletMidlet.profile.registrationState.equals("0")) {
            state = 3;
            keyHandler.setSoftKey(Theme.yesLabel(state), MenuAction.KIND_ACTION);
        } else {
            keyHandler.setSoftKey(nextAction, MenuAction.KIND_ACTION);
        }
    }

    /**
     * For example, a phoneNumber of " 123 " with 5 stored payments and 2 bills gives "123 Всего
     * 5/2".
     */
    private static String summary() {
        return "" + WalletMidlet.profile.phoneNumber.trim() + " Всего " + WalletMidlet.paymentHistory.payments.size() + "/" + WalletMidlet.billStore.billsList.size();
    }

    protected final void beforePaint() {
        // The summary is rebuilt before every paint, so the counts follow the current payment and
        // bill stores.
        parent.setText(summary());
    }
}
