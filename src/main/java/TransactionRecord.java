/*
 * Stores one payment as plain fields and converts it to and from a single string with fixed-width
 * columns. A new record has status 50, the current time as its creation text, and a shifted
 * seconds timestamp.
 */
import java.util.Date;

/**
 * A single payment record stored as a fixed-width string.
 */
public final class TransactionRecord
{
    public long serial = 0; //un-assigned
	
    public long timestamp;  // seconds, shifted by a fixed offset
    public String payee;
    public String amount;
    public String comment;
    public int    status;   // 50 by default
    public String createdAt; // date and time the record was created
	
    public TransactionRecord ()
    {
      payee     = "";
      amount    = "";
      comment   = "";
      status    = 50;
      createdAt = FormatUtil.formatDateTime (System.currentTimeMillis ());
      // Milliseconds are turned into seconds and then reduced by a fixed offset.
      timestamp = (new Date ()).getTime ()/1000l - 946080000l;
    }
    public final String toRecordString ()
    {
	    // The column widths are 15, 10, 10, 10, 3 and 20, so parse must read the same offsets.
	    return FormatUtil.pad ("" + timestamp, 15, " ", true) + 
	           FormatUtil.pad ("" + payee,     10, " ",  true) + 
	           FormatUtil.pad ("" + amount,    10, " ", true) + 
	           FormatUtil.pad ("" + comment,   10, " ", true) + 
	           FormatUtil.pad ("" + status,     3, " ", true) + 
	           FormatUtil.pad ("" + createdAt, 20, " ", true);
    }
	  public static TransactionRecord parse (String recordString) 
	  {
		  TransactionRecord transactionRecord = new TransactionRecord ();
     
      // Each field is read in turn; the first failure stops reading, and the remaining fields keep
      // the defaults set by the constructor.
      try
      {
        transactionRecord.timestamp = Long.parseLong (recordString.substring (0, 15).trim () );
        transactionRecord.payee     =                   recordString.substring (15, 25).trim ();
        transactionRecord.amount    =                   recordString.substring (25, 35).trim ();
        transactionRecord.comment   =                   recordString.substring (35, 45).trim ();
        transactionRecord.status    = Integer.parseInt (recordString.substring (45, 48).trim ());
        transactionRecord.createdAt =                   recordString.substring (48, 67).trim ();
      } catch (Throwable t)
      {
      }
        
      return transactionRecord;
	  }

}
