/**
 * Settings form whose layout depends on the constructor flag: mode 1 edits the profile's phone,
 * password, confirmation code, PIN and three checkboxes, and any other value edits how many
 * payments are shown and stored. Every field starts from WalletMidlet.profile or paymentHistory.
 * Fields belonging to the layout that was not built stay null, so code reading them has to check
 * mode first.
 */
public final class PaymentSettingsForm
        extends ListScreen
{

    protected ByteField phoneField, confirmCodeField, passwordField, pinField;
    protected CheckBoxItem usePinCheck, useSmsCheck, addToQueueCheck;
    public ByteField paidAmountField;
    public ByteField storedAmountField;

    public int mode;

    public PaymentSettingsForm(int flag)
    {


        super(TextItem.createText("Настройка"));
        // state is set before the soft keys at the end, which are looked up by it.
        state = 19;
        this.mode = flag;

         if (mode == 1)
        {
            addItem(new TextItem("Телефон :"));
            phoneField = new MaskedTextField("(\\d{3})\\d{3}-\\d{2}-\\d{2}",
                                             10);

            addItem(phoneField);
            phoneField.setText(WalletMidlet.profile.phoneNumber);


            addItem(new TextItem("Пароль :"));
             passwordField = new ByteField(20, 23);
            // The password and PIN fields show a fixed four-star placeholder, not a stored value.
            passwordField.setText("****");
            passwordField.maskChar='*';

            addItem(passwordField);

            addItem(new TextItem("Код подтверждения :"));
            confirmCodeField = new ByteField(4, 1);
            confirmCodeField.setText(WalletMidlet.profile.confirmCode);
            addItem(confirmCodeField);
            // Each checkbox starts checked only when the profile value is exactly "1"; null or any
            // other value leaves it unchecked.
            addItem(usePinCheck = new CheckBoxItem(this,"Использовать PIN", "1".equals(WalletMidlet.profile.usePin)));
            addItem(new TextItem("Pin :"));


            pinField = new ByteField(4, 1);
            pinField.maskChar='*';
            addItem(pinField);
            pinField.setText("****");


            addItem(useSmsCheck = new CheckBoxItem(this, "Использовать SMS", "1".equals(WalletMidlet.profile.useSms)));


            addItem(new MultiLineTextItem("Добавлять платеж в очередь"));
            addItem (addToQueueCheck = new CheckBoxItem(this,"Добавлять", "1".equals(WalletMidlet.profile.addToQueue)));


        }
        else
        {
            addItem(new TextItem("Отображать Х платежей :"));
            paidAmountField = new ByteField(2, 1);
            // The limits arrive as strings from paymentHistory and are shown as they are.
            paidAmountField.setText(WalletMidlet.paymentHistory.getPageLimit());
            addItem(paidAmountField);

            addItem(new TextItem("Хранить Х платежей :"));
            storedAmountField = new ByteField(3, 1);
            storedAmountField.setText(WalletMidlet.paymentHistory.getRowsLimit());
            addItem(storedAmountField);
        }

         keyHandler.setSoftKey(Theme.noLabel(state), MenuAction.KIND_LABEL);
        keyHandler.setSoftKey(Theme.yesLabel(state), MenuAction.KIND_ACTION);

    }
}
