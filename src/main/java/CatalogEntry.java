/*
 * Converts an entry to one fixed-width text record and back, and attaches a BillRecord from
 * WalletMidlet.providerStore when the record is read. toRecord lays out the fixed fields, then a
 * two-character extras count, then 30 characters for each extras pair. fromRecord reads the same
 * offsets in the same order. Any parsing failure stops fromRecord silently, so fields read before
 * the failure keep their parsed values and the rest keep the constructor defaults.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class CatalogEntry {

    public long recordNumber;
    public BillRecord provider;

    public String creditedAmount;
    public String name;
    public String amount;
    public String comment;

    /**
     * These defaults remain when fromRecord fails before it reaches these fields.
     */
    public String errorCode = "0";
    public int providerId = 0;
    public int status = 3;

    /**
     * toRecord and fromRecord both treat keys and values as Strings, so only String pairs survive
     * a write and read.
     */
    public Hashtable extras = new Hashtable();
    public String note = "";
    public String createdText;

    public CatalogEntry() {
        // Stamped at creation in the 16-character form that formatDateTime produces; fromRecord
        // overwrites it with the stored text.
        createdText = FormatUtil.formatDateTime(System.currentTimeMillis());
    }

    /**
     * Layout widths are 1,15,20,15,50,16,15,4,3,20 then a 2-wide extras count; fromRecord's
     * offsets depend on them staying the same. Longer values are cut, and a status above 9 shifts
     * every field.
     */
    public final String toRecord() {
        // name, amount, creditedAmount and the numbers go through StringBuffer, so a null name is
        // written as the text "null". comment, createdText and note go straight to pad and must be
        // non-null.
        String result = new StringBuffer()
                .append(status)
                .append(FormatUtil.pad(new StringBuffer().append(recordNumber).toString(), 15, " ", true))
                .append(FormatUtil.pad(new StringBuffer().append(name).toString(), 20, " ", true))
                .append(FormatUtil.pad(new StringBuffer().append(amount).toString(), 15, " ", true))
                .append(FormatUtil.pad(comment, 50, " ", true))
                .append(FormatUtil.pad(createdText, 16, " ", true))
                .append(FormatUtil.pad(new StringBuffer().append(creditedAmount).toString(), 15, " ", true))
                .append(FormatUtil.pad(new StringBuffer().append(providerId).toString(), 4, " ", true))
                .append(FormatUtil.pad(new StringBuffer().append(errorCode).toString(), 3, " ", true))
                .append(FormatUtil.pad(note, 20, " ", true))
                .append("").toString();

        // The count field is two characters wide, so it holds values up to 99.
        int count = 0;
        String data = "";

        // Hashtable enumeration order is unspecified, so pairs may be written in any order. With
        // one pair the record is 161 + 30 = 191 characters.
        for (Enumeration en = extras.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            ++count;
            String value = (String) extras.get(key);
            data = new StringBuffer()
                    .append(data)
                    .append(FormatUtil.pad(key, 15, " ", true))
                    .append(FormatUtil.pad(value, 15, " ", true))
                    .toString();
        }

        result = new StringBuffer()
                .append(result)
                .append(FormatUtil.pad(new StringBuffer().append(count).toString(), 2, " ", true))
                .append(data)
                .toString();

        return result;
    }

    /**
     * The offsets are running sums of toRecord's widths: 0, 1, 16, 36, 51, 101, 117, 132, 136,
     * 139, 159, and 161 where the pairs start. Every field is trimmed, so leading or trailing
     * spaces in stored values are lost.
     */
    public static CatalogEntry fromRecord(String data) {
        CatalogEntry car = new CatalogEntry();

        try {
            car.status = Integer.parseInt(data.substring(0, 1).trim());
            car.recordNumber = Long.parseLong(data.substring(1, 16).trim());
            car.name = data.substring(16, 36).trim();
            car.amount = data.substring(36, 51).trim();
            car.comment = data.substring(51, 101).trim();
            car.createdText = data.substring(101, 117).trim();
            car.creditedAmount = data.substring(117, 132).trim();
            car.providerId = Integer.parseInt(data.substring(132, 136).trim());
            car.errorCode = data.substring(136, 139).trim();
            car.note = data.substring(139, 159).trim();
            int len = Integer.parseInt(data.substring(159, 161).trim());

            int start = 161;
            int end = 0;
            // Each pair takes 15 characters of key followed by 15 of value, so the second pair
            // starts at 191.
            for (int i = 0; i < len; ++i) {
                end = start + 15;
                String key = data.substring(start, end).trim();
                String value = data.substring(end, end + 15).trim();
                car.extras.put(key, value);
                start = end + 15;
            }

            // Links the entry to the record whose number equals providerId; with duplicates the
            // last match wins.
            for (int i = 0; i < WalletMidlet.providerStore.providers.size(); i++) {
                BillRecord rec = (BillRecord) WalletMidlet.providerStore.providers.elementAt(i);
                if (rec.number == car.providerId) {
                    car.provider = rec;
                }
            }
        } catch (Throwable e) {
        }

        // The entry may be only partly filled, because a short record or a bad number throws and
        // the exception is caught. Later fields then keep their defaults and provider stays null.
        return car;
    }
}
