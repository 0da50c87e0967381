/*
 * Lists the providers from the provider store that belong to one group id. Each provider becomes
 * an icon entry that carries its BillRecord as payload. The entries are gathered in a Vector and
 * added in ascending sortOrder. For group ids 922, 923 and 924, a fixed intro text goes before the
 * list and a closing text after it. A second constructor reuses this list under another state.
 * addProviderFields puts one provider's details and editable fields on any ListScreen, keeping
 * references to the commission and first-digits fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ProviderSelectForm extends MenuScreen {
    BillRecord provider;
    protected ByteField firstDigitsField;
    protected ByteField commissionField;

    public ProviderSelectForm(int providerType, boolean id) {
        // The list is built first. Then state becomes 12 and both soft keys are set again, so
        // their theme labels match the new state.
        this(providerType);
        state = 12;
        keyHandler.setSoftKey(Theme.noLabel(state), MenuAction.KIND_LABEL);
        keyHandler.setSoftKey(Theme.yesLabel(state), MenuAction.KIND_ACTION);
    }

    public ProviderSelectForm(int T) {
        super(TextItem.createText("Выбор провайдера"));
        state = 10;
        // Stays null if the resource fails to load, so group entries then get no image.
        Image arrow = null;
        try {
            arrow = Image.createImage("/ic/dir.gif");
        } catch (Exception e) {
        }
        Vector sort = new Vector();
        BillRecord provider;
        // Both texts stay empty unless the group id is one of the three handled in the switch.
        // Every matching provider has groupId equal to T, so each pass sets the same values.
        String adv = "", comment = "";
        for (int i = 0; i < WalletMidlet.providerStore.providers.size(); i++) {
            provider = (BillRecord) WalletMidlet.providerStore.providers.elementAt(i);
            if (provider.groupId == T) {
                IconItem item = new IconItem(provider.name, UiConstants.normalFont, 0, provider);
                // A non-zero groupFlag marks the entry with the arrow image.
                if (provider.groupFlag != 0) {
                    item.image = arrow;
                }
                // An embedded signature image replaces the arrow that a non-zero groupFlag would
                // show.
                if (provider.signature != null) {
                    // This call sits outside any try, so signature bytes that cannot be decoded as
                    // an image throw out of the constructor.
                    item.image = Image.createImage(provider.signature, 0, provider.signature.length);
                }
                switch (provider.groupId) {
                    case 922:
                        comment = "Антивирус Касперского Mobile 6.0 – надежная защита от мобильных вирусов в режиме реального времени для любых моделей смартфонов.\n Предлагаем 3 вида лицензии: ";
                        adv = " Подробнее узнать о продукте и скачать его Вы можете на http://mobile.kaspersky.ru\n Номер лицензионного ключа будет отправлен Вам по SMS.";
                        break;
                    case 923:
                        comment = "Антивирусные решения компании Доктор Веб для ПК на 1, 3, и 6 месяцев по специальным ценам!";
                        adv = "Подробнее узнать о продуктах и скачать дистрибутивы Вы можете по адресу: http://buy.drweb.com/mobile/ Номер лицензии будет отправлен Вам по SMS.";
                        break;
                    case 924:
                        comment = "Антивирус Avira AntiVir PersonalEdition Premium\nЗащита от вирусов для персональных компьютеров, работающих под управлением ОС Windows. Предлагаем лицензию на 12 месяцев:";
                        adv = "Подробнее узнать о продуктах и скачать его Вы можете на http://www.avira-antivir.ru Номер ключа Вам будет отправлен по SMS. Активация ключа https://license.avira.com/en/fac.html";
                        break;
                }
                // The intro text is added once, with the first provider, so it comes before the
                // sorted provider entries.
                if (!"".equals(comment) && sort.size() == 0) {
                    addItem(new MultiLineTextItem(comment));
                }
                sort.addElement(item);
            }
        }
        IconItem item;
        // sorts the providers by total while adding them
        for (int i = 0; i < sort.size(); i++) {
            // The inner loop swaps any later entry with a smaller sortOrder into position i, so
            // position i holds the smallest remaining value before it is added. For example,
            // sortOrders 3,1,2 become 1,3,2 at i=0, then 1,2,3 at i=1, and the entries are added
            // as 1, 2, 3.
            for (int j = i + 1; j < sort.size(); j++) {
                item = (IconItem) sort.elementAt(j);
                IconItem itemi = (IconItem) sort.elementAt(i);
                if (((BillRecord) itemi.getPayload()).sortOrder > ((BillRecord) item.getPayload()).sortOrder) {
                    sort.setElementAt(item, i);
                    sort.setElementAt(itemi, j);
                }
            }
            addItem((IconItem) sort.elementAt(i));
            IconItem f = (IconItem) sort.elementAt(i);
            f = null;
        }
        // The closing text is added only after every provider entry.
        if (!"".equals(adv)) {
            addItem( new MultiLineTextItem(adv));
        }
        keyHandler.setSoftKey(Theme.noLabel(state), MenuAction.KIND_LABEL);
        keyHandler.setSoftKey(Theme.yesLabel(state), MenuAction.KIND_ACTION);

    }

    /**
     * Adds the rows to the given form, not to this one. The two field references stay on this
     * object, so their values can be read back after editing.
     */
    public final void addProviderFields(ListScreen form, BillRecord provider) {
        form.addItem(new TextItem("Провайдер: " + provider.number));
        form.addItem(new MultiLineTextItem("Имя: " + provider.name));

        form.addItem(new TextItem("Комиссия(%): "));
        commissionField = new ByteField(5, 1);
        // Integer division: a discount of 250 shows as "2".
        commissionField.setText(""+provider.discount/100);
        form.addItem(commissionField);

        form.addItem(new TextItem("Первые цифры: "));
        // The field size comes from flags, or is 5 when flags is 0.
        firstDigitsField = new ByteField(provider.flags==0?5:provider.flags, 1);
        firstDigitsField.setText(provider.comment);
        form.addItem(firstDigitsField);

    }
}
