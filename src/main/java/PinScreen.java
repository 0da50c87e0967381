/**
 * Present a screen which asks the user for the PIN
 */
public final class PinScreen extends ListScreen 
{
    public ByteField pinField;

    // hex digest of the given text
    public static String hashPin (String note)
    {                              
       WalletMidlet.session.reset ();
       WalletMidlet.session.update (note.getBytes (), 0, note.length ());
       return WalletMidlet.bytesToHex (WalletMidlet.session.digest ());
    }
    public PinScreen()
    {
    	super (TextItem.createText ("Проверка PIN"));
    	state = 14;
    	ListScreen p = this;
	    p.addItem (new TextItem ("Введите PIN :"));
	    pinField = new ByteField (4, 1);
	    // The mask character hides the typed PIN digits on screen.
	    pinField.maskChar = '*';
	    p.addItem (pinField);
	    p.keyHandler.setSoftKey (Theme.noLabel  (state), MenuAction.KIND_LABEL);
      p.keyHandler.setSoftKey (Theme.yesLabel (state), MenuAction.KIND_ACTION);
    }
}
