/*
 * Holds shared interface constants: service category names, payment status names and the two fonts
 * used for drawing.
 */
import javax.microedition.lcdui.Font;

public interface UiConstants {
    String[] serviceTypes = new String[] {"Сотовая связь", "Платное ТВ", "Интернет и IP телефония", "Другие услуги", "Сервис"};

    String[] statusNames = createStatusNames();
    /**
     * getFont(64, 0, 0) asks MIDP for the proportional face, plain style, medium size; boldFont
     * differs only in style 1, bold.
     */
    Font normalFont = Font.getFont(64, 0, 0);
    Font boldFont = Font.getFont(64, 1, 0);

    static String[] createStatusNames() {
        final String[] labels = {"Номер телефона", "ИД субагента", "Номер карты", "Номер лицевого счета", "E-mail", "Номер договора", "Номер квитанции"};
        final String[] statuses = {"Проведен", "Не проведен", "В обработке", "Не отправлен"};
        return statuses;
    }
}
