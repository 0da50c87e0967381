/*
 * Encodes bill records as text and parses them back. A record is "A", then eleven fields each
 * prefixed by its length padded to fieldWidth characters, then a lengthFieldSize-wide count of hex
 * characters and the signature bytes in hex. A list is a fieldWidth-wide record count followed by
 * the records back to back. Parsing moves each record's own position cursor while recordLength
 * totals the characters consumed, and parseList uses that total to find where the next record
 * starts.
 */
import java.util.Vector;

public final class BillRecord
{

    public int number;
    public int flags;
    public String name;
    public String comment;
    public int groupId;
    public int groupFlag;
    public int discount;
    /**
     * The field widths are static and shared by encoding and parsing, so changing one makes text
     * written with the old value unreadable.
     */
    public static int lengthFieldSize = 4;
    public int sortOrder;
    public int fieldGroup;
    public String note;
    public byte[] signature;
    public String reference;
    public int revision;
    Vector lines;
    public static int fieldWidth = 3;
    /**
     * Parse cursor into the source string; it starts just past the 'A' marker.
     */
    public int position;
    /**
     * Characters consumed by this record; it starts at 1 to count the 'A' marker.
     */
    public int recordLength;

    /**
     * String fields start empty rather than null because toString measures each one with length(),
     * which would throw on null.
     */
    public BillRecord()
    {
        position = 0;
        recordLength = 1;
        signature = null;
        revision = 0;
        lines = new Vector();
        name = "";
        comment = "";
        reference = "";
        discount = 0;
        note = "";
    }

    public static String serializeList(Vector vector)
    {
        // A null list encodes as a count of 0, which parseList reads back as an empty list.
        if(null == vector) return FormatUtil.pad("0", fieldWidth, " ", true);
        String s1 = FormatUtil.pad(vector.size() + "", fieldWidth, " ", true);

        for(int i = 0; i < vector.size(); i++)
        {
            s1 += vector.elementAt(i).toString();
        }

        return s1;
    }

    public static Vector parseList(String s)
    {
        Vector vector = new Vector();

        try
        {
            if(null == s || s.length() < fieldWidth) return vector;
            int i = Integer.parseInt(s.substring(0, fieldWidth).trim());
            // The rest is trimmed before parsing, so record offsets count from the first 'A'.
            String s1 = s.substring(fieldWidth, s.length()).trim();
            int j = 0;

            for(int k = 0; k < i; k++)
            {
                BillRecord billrecord = parseRecord(s1, j);
                vector.addElement(billrecord);
                // Each record reports how many characters it used, so j lands on the next record's
                // 'A'; a default record with empty strings, zeros and no signature takes 1 + 28 +
                // 12 + 4 = 45 characters.
                j += billrecord.recordLength;
            }

        }
        catch(Exception exception)
        {
            // Any failure, such as a missing 'A', a non-numeric length or text that runs short,
            // discards everything parsed so far, so callers get the whole list or an empty one.
            vector.removeAllElements();
        }
        return vector;
    }

    public final String toString()
    {
        // The field order here must match the reads in parseRecord one for one.
        String result = "A" + encodeField(number + "") + encodeField(name) + encodeField(groupId + "") + encodeField(groupFlag + "") + encodeField(sortOrder + "") + encodeField(fieldGroup + "") + encodeField(note) + encodeField(comment) + encodeField(discount + "") + encodeField(reference + "") + encodeField(revision + "");
        if(null != signature)
        {
            String hex = "";

            for(int i = 0; i < signature.length; i++)
            {
                // Prefixing "00" and keeping the last two characters gives two hex digits for
                // either sign: 5 gives "05", and -1, whose toHexString is "ffffffff", gives "ff".
                String byteHex = "00" + Integer.toHexString(signature[i]);
                hex += byteHex.substring(byteHex.length() - 2);
            }

            // The prefix counts hex characters, which is twice the byte count, zero-padded.
            result = result + FormatUtil.pad(hex.length() + "", lengthFieldSize, "0", false) + hex;
        } else
        {
            result = result + FormatUtil.pad("0", lengthFieldSize, "0", false);
        }
        return result;
    }

    private static String encodeField(String s)
    {
        return "" + FormatUtil.pad(Integer.toString(s.length()), fieldWidth, " ", false) + s;
    }

    // reads the length-prefixed field at position and advances past it
    private String readField(String s)
    {
        // The prefix is trimmed, so padding spaces are allowed; "Bob" with its prefix at position
        // 10 is read from 13 to 16, and position moves to 16.
        int i = Integer.parseInt(s.substring(position, position + fieldWidth).trim());
        recordLength += fieldWidth + i;
        String s1 = s.substring(position + fieldWidth, i + position + fieldWidth);
        position += i + fieldWidth;
        return s1;
    }

    private static BillRecord parseRecord(String s, int i)
        throws Exception
    {
        if(s != null)
        {
            BillRecord billrecord;
            (billrecord = new BillRecord()).position = i + 1;
            // Any character other than 'A' at the start offset throws, and parseList turns that
            // into an empty list.
            if(s.charAt(i) != 'A')
            {
                throw new Exception();
            }

            billrecord.number = Integer.parseInt(billrecord.readField(s));
            billrecord.name = billrecord.readField(s).trim();
            billrecord.groupId = Integer.parseInt(billrecord.readField(s).trim());
            billrecord.groupFlag = Integer.parseInt(billrecord.readField(s).trim());
            billrecord.sortOrder = Integer.parseInt(billrecord.readField(s).trim());
            billrecord.fieldGroup = Integer.parseInt(billrecord.readField(s).trim());
            billrecord.note = billrecord.readField(s).trim();
            billrecord.comment = billrecord.readField(s).trim();
            billrecord.discount = Integer.parseInt(billrecord.readField(s).trim());
            billrecord.reference = billrecord.readField(s).trim();
            billrecord.revision = Integer.parseInt(billrecord.readField(s).trim());
            // The signature count is read here instead of through readField because its width is
            // lengthFieldSize, not fieldWidth.
            int signatureLength = Integer.parseInt(s.substring(billrecord.position, billrecord.position + lengthFieldSize).trim());
            billrecord.position += lengthFieldSize;
            billrecord.recordLength += lengthFieldSize;
            if(signatureLength != 0)
            {
                String hex;
                // Halving the hex length gives the byte count; each pair is parsed base 16 and
                // narrowed, so "ff" gives 255 and then -1.
                byte bytes[] = new byte[(hex = s.substring(billrecord.position, billrecord.position + signatureLength)).length() / 2];

                for(int k = 0; k < hex.length() / 2; k++)
                {
                    bytes[k] = (byte)Integer.parseInt(hex.substring(k * 2, k * 2 + 2), 16);
                }

                billrecord.signature = bytes;
                billrecord.position += signatureLength;
                billrecord.recordLength += signatureLength;
            }
            return billrecord;
        } else
        {
            return null;
        }
    }
}
