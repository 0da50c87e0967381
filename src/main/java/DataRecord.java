/*
 * Encodes form field records as text and parses them back. A list is a countWidth-wide count
 * followed by records. Each record is a marker character and five length-prefixed fields: key,
 * label, position, text and rank. serializeAll writes every record in
 * WalletMidlet.providerStore.formFields. parseList appends parsed records to the caller's vector
 * and returns the index just past the last one. Here position is a stored value that is written
 * out and read back, while offset is the parse cursor.
 */
import java.util.Vector;

public final class DataRecord
{

    public String key;
    public String label;
    public static int countWidth = 2;
    public int position;
    public int recordLength;
    public int rank;
    public String text;
    public static int fieldWidth = 3;
    public int offset;
    public Object tag;

    public DataRecord()
    {
        position = 0;
        recordLength = 1;
        text = "";
        label = "";
        tag = null;
        key = "";
        rank = 0;
    }

    public static int parseList(String s, Vector vector)
    {
        // Null input, or input shorter than two characters, returns 0 and leaves the vector
        // unchanged; a non-numeric count throws NumberFormatException.
        if(null != s && s.length() >= 2) {
        int i = Integer.parseInt(s.substring(0, countWidth).trim());
        // Unlike BillRecord, nothing is trimmed, so offsets count from the start of s; two default
        // records end at 2 + 18 + 18 = 38.
        int j = countWidth;

        for(int k = 0; k < i; k++)
        {
            DataRecord dataRecord = parseRecord(s, j);
            vector.addElement(dataRecord);
            j += dataRecord.recordLength;
        }

        return j;
        }
        return 0;
    }

    public static String serializeAll()
    {
        String s1 = FormatUtil.pad(WalletMidlet.providerStore.formFields.size() + "", countWidth, " ", true);

        for(int i = 0; i < WalletMidlet.providerStore.formFields.size(); i++)
        {
            DataRecord dataRecord = (DataRecord)WalletMidlet.providerStore.formFields.elementAt(i);
            s1 += dataRecord.serialize();
        }

        return s1;
    }

    private static String encodeField(String s)
    {
        return "" + FormatUtil.pad(Integer.toString(s.length()), fieldWidth, " ", false) + s;
    }

    // reads the length-prefixed field at offset and advances past it
    private String readField(String s)
    {
        int i = Integer.parseInt(s.substring(offset, offset + fieldWidth).trim());
        recordLength += fieldWidth + i;
        String s1 = s.substring(offset + fieldWidth, i + offset + fieldWidth);
        offset += i + fieldWidth;
        return s1;
    }

    private String serialize()
    {
        return "F" + encodeField(key) + encodeField(label) + encodeField(position + "") + encodeField(text) + encodeField(rank + "");
    }

    private static DataRecord parseRecord(String s, int i)
    {
        if(s != null)
        {
            final DataRecord dataRecord;
            (dataRecord = new DataRecord()).offset = i + 1;
            s.charAt(i);
            try
            {
                dataRecord.key = dataRecord.readField(s);
                dataRecord.label = dataRecord.readField(s);
                dataRecord.position = Integer.parseInt(dataRecord.readField(s));
                dataRecord.text = dataRecord.readField(s);
                dataRecord.rank = Integer.parseInt(dataRecord.readField(s));
            }
            catch(Throwable throwable) {}
            return dataRecord;
        } else
        {
            return null;
        }
    }
}
