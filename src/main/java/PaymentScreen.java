/*
 * Builds a payment form for a BillRecord. The form takes the provider's field definitions whose
 * rank equals the record's field group or is 0, and shows each one as a label plus masked field or
 * as a checkbox. A sum field is placed before the last field, and a read-only credited sum follows
 * it when the record has a discount. The CatalogEntry constructor then fills these fields with
 * saved values. keyPressed opens a phone editor, an SMS editor, a bank request or a payment-type
 * list for certain focus positions and transaction numbers. Otherwise it defers to MenuScreen,
 * relabels the right soft key and recomputes the credited sum. commandAction writes the editor's
 * result back into the payment screen's field at item index 1 or 3.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PaymentScreen extends MenuScreen implements CommandListener
{
  public ByteField input;
  protected MaskedTextField sumField;
  protected MaskedTextField balanceField;
  protected BillRecord transaction;
  protected CatalogEntry invoice = null;
  public MenuAction softKey;
  boolean accountSelected = false;
  public Command                   exitCommand = new Command ("Exit", Command.EXIT, 1), 
				   okCommand    = new Command ("Ok",     Command.OK,   1);
  private int mode;
  public PaymentScreen(BillRecord r, CatalogEntry entry)
  {
    this (r);
    input.setText (entry.note);
    // Both amount strings must contain a '.'; "12.50" is split into 12 and 50.
    String t = entry.amount.substring (0,entry.amount.indexOf('.'));		// Сумма	
    String k = entry.amount.substring (entry.amount.indexOf('.') + 1);
    sumField.setAmount (Integer.parseInt (t), Integer.parseInt (k));
    String dt = entry.creditedAmount.substring (0,entry.creditedAmount.indexOf('.'));	// Сумма на с/с
    String dk = entry.creditedAmount.substring (entry.creditedAmount.indexOf('.') + 1);
    if (null != balanceField)
      balanceField.setAmount (Integer.parseInt (dt), Integer.parseInt (dk));

    // Анализ других полей
    for (int i = 0; i < entry.extras.size();i++)
    {
      // buildFields stored each field's widget in its tag, so the saved extra value found under
      // the field's key goes straight into that widget.
      for (int j = 0; j < WalletMidlet.providerStore.formFields.size();j++)
      {
	DataRecord mf = (DataRecord)(WalletMidlet.providerStore.formFields.elementAt (j));
	if (r.fieldGroup == mf.rank)
	{
	  String lk = (String)entry.extras.get (mf.key);
	  ((ByteField)mf.tag).setText (lk);
	}
      }
    }
    repaint();
  }
  /**
   * buildFields must run before input.setText, because input is assigned there and only when a
   * field with the key "account" exists.
   */
  public PaymentScreen(BillRecord rcd)
  {
    super (TextItem.createText (rcd.name));
    transaction = rcd;
    state = TXN_STATE;
    // Theme.yesLabel returns one shared static MenuAction. Every later change to softKey.label
    // therefore also renames the action on any other screen that holds it.
    softKey = Theme.yesLabel (state);
    buildFields ();
    input.setText (rcd.comment);
    keyHandler.setSoftKey (Theme.noLabel  (TXN_STATE), MenuAction.KIND_LABEL);
    keyHandler.setSoftKey (softKey,                    MenuAction.KIND_ACTION);
  }
  private void buildFields()
  {
    // The list is cleared first, so rebuilding does not add the same definitions twice.
    transaction.lines.removeAllElements ();
    for (int i = 0; i < WalletMidlet.providerStore.formFields.size();i++)
    {
      DataRecord mp2 = (DataRecord)WalletMidlet.providerStore.formFields.elementAt (i);
      // Rank 0 fields appear in every group; other fields appear only in their own group.
      if (mp2.rank == transaction.fieldGroup || mp2.rank == 0)
        transaction.lines.addElement ((DataRecord)WalletMidlet.providerStore.formFields.elementAt (i));
    }

    for (int i = 0; i < transaction.lines.size();i++)
    {
      DataRecord mf = (DataRecord)transaction.lines.elementAt (i);
      // The sum items are added before the last field's own label and input, so the sum is the
      // second-to-last entry on the form.
      if (i == transaction.lines.size() - 1)
      {
        sumField = new MaskedTextField ("\\d+руб.\\d{2}коп.", 7);
        NumericField[] parts = ((ChoiceField)sumField.model).parts;
        parts[0].setText ("" + 0);
        parts[1].setText ("" + "00");
        // The parts are set to 0 and "00" directly, and textChanged then refreshes the field's
        // displayed text.
        sumField.textChanged (0);
        String note = "";
        // Проверка признака редактиуемости суммы
        if (0 != transaction.revision)
        {
          sumField.editable = false;
          String dt = transaction.reference.substring (0,transaction.reference.indexOf('.'));	// Сумма
          String dk = transaction.reference.substring (transaction.reference.indexOf('.') + 1);
          sumField.setAmount (Integer.parseInt (dt), Integer.parseInt (dk));
        }
        else if (!"".equals (transaction.reference))
        {
          note = "Внимание!!!";
          if (transaction.reference.startsWith ("-"))
          {
             note += "Скидка ";
          }
          else
          {
             note += "Комиссия ";
          }
          note += transaction.reference;
          note += "% ";
        }

        addItem (new MultiLineTextItem (note + "Сумма:"));
        addItem (sumField);
        // A nonzero discount adds a read-only field that keyPressed fills with the amount left
        // after the discount share is taken out.
        if (0 != transaction.discount)
        {
          addItem (new TextItem ("Сумма на счет:"));
          balanceField = new MaskedTextField ("\\d+руб.\\d{2}коп.", 7);
          balanceField.editable = false;
          addItem (balanceField);
        }
      }
      MaskedTextField t = new MaskedTextField (mf.text,mf.position);
      if ("account".equals (mf.key))
      {
        input = t;
        // When the account uses the phone mask, its field (focus 1) gets the "Выбрать" label and
        // opens a phone editor on fire or enter.
        if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals (mf.text))
        {
          state = ACCOUNT_STATE;
          softKey.label = "Выбрать";
          setRightLabel ("Выбрать");
          accountSelected = true;
        }
        else  
        {
          softKey.label = "Записать";
        }
      }
      if ("checkbox".equals (mf.key))
      {
        CheckBoxItem cb = new CheckBoxItem (this, mf.label, false);
        addItem (cb);
        // The widget is kept in the definition so saved values can later be written into it.
        mf.tag = cb;
      }
      else
      {
        addItem (new TextItem (mf.label));
        addItem (t);
        mf.tag = t;
      }
    }
  }
  /**
   * These state codes are passed as the context code to the soft-key actions through
   * Theme.handleKey.
   */
  protected final static int ACCOUNT_STATE  = 37;
  protected final static int BANK_STATE     = 38;
  protected final static int SMS_STATE      = 39;
  protected final static int BILL_PERIOD_ST = 40;
  protected final static int TXN_STATE      = 4;
  public final void keyPressed (int keyCode)
  {
    // There is no return here, so the key also goes through the default handling below.
    if ((ListScreen.keyFire == keyCode) && (1 == focusIndex) && (transaction.number == 7))
    {
      Navigator.show (new TransactionListForm (true, 1));
    }
    // Clears the request filter, asks the shared request thread for request type 27, wakes it, and
    // shows the loading animation until a response arrives.
    if (((ListScreen.keyEnter == keyCode) || (ListScreen.keyFire == keyCode)) && (7 == focusIndex) && (501 == transaction.number))
    {
      ServerRequestThread.extraFilter = "";
      ServerRequestThread.extraLevel = "0";
      WalletMidlet.requestThread.setRequestType (27);
      WalletMidlet.requestThread.wakeUp    ();
      Navigator.midlet.loadingScreen.startAnimation ();
      return;
    }
    if (((ListScreen.keyEnter == keyCode) || (ListScreen.keyFire == keyCode)) && (3 == focusIndex) && ((199 == transaction.number) || (200 == transaction.number)))
    {
      MaskedTextField t = (MaskedTextField)((PaymentScreen)Navigator.currentScreen ()).items.elementAt (3);
      // The SMS text may be up to 160 characters. Mode 0 tells commandAction to write the result
      // to item 3.
      Displayable l = new TextBox ("Текст SMS:", t.getText ().trim (), 160, 0);
      mode = 0;
      l.addCommand (exitCommand);
      l.addCommand (okCommand);
      l.setCommandListener (this);
      Navigator.show (l);
      return;
    }
    if (((ListScreen.keyEnter == keyCode) || (ListScreen.keyFire == keyCode)) && (1 == focusIndex) && accountSelected)
    {
      MaskedTextField t = (MaskedTextField)((PaymentScreen)Navigator.currentScreen ()).items.elementAt (1); 
      Form l = new Form ("Телефон:");
      // The phone entry allows up to 13 characters. Mode 1 tells commandAction to write the result
      // to item 1.
      l.append (new TextField ("Телефон", t.getText ().trim (), 13, TextField.PHONENUMBER));
      mode = 1;
      l.addCommand (exitCommand);
      l.addCommand (okCommand);
      l.setCommandListener (this);
      Navigator.show (l);
      return;
    }
    if (((ListScreen.keyEnter == keyCode) || (ListScreen.keyFire == keyCode)) && (5 == focusIndex) && (305 == transaction.number))
    {
      ListScreen tp = new MenuScreen (TextItem.createText ("Типы платежей"));
      tp.addItem (new IconItem ("0.Извещения по юридическому акту"));
      tp.addItem (new IconItem ("1.Аб. книжка/корсчет абонента - день"));
      tp.addItem (new IconItem ("2.Аб. книжка/корсчет абонента - ночь"));
      tp.addItem (new IconItem ("3.Безналичная форма оплаты"));
      tp.addItem (new IconItem ("4.Корректирующее извещение - день"));
      tp.addItem (new IconItem ("5.Извещение - день/ночь"));
      tp.addItem (new IconItem ("6.Корсчет Мосэнерго - день/ночь"));
      tp.addItem (new IconItem ("7.Извещение - день"));
      tp.addItem (new IconItem ("8.Корсчет ручной"));
      tp.addItem (new IconItem ("9.Извещение на пеню"));
      // State 9 selects the soft-key texts for the payment-type list.
      tp.state = 9;
      tp.keyHandler.setSoftKey (Theme.noLabel  (9), MenuAction.KIND_LABEL);
      tp.keyHandler.setSoftKey (Theme.yesLabel (9), MenuAction.KIND_ACTION);
      Navigator.show (tp);
      return;
    }
    // Лейбл по умолчанию
    state = TXN_STATE;
    softKey.label = "Записать";
    setRightLabel ("Записать");
    super.keyPressed (keyCode);
    // Корректировка лейбла для определенных полей
    if ((7 == focusIndex) && (501 == transaction.number))
    {
      state = BANK_STATE;
      softKey.label = "Банк";
      setRightLabel ("Банк");
    }
    else if ((3 == focusIndex) && ((199 == transaction.number) || (200 == transaction.number)))
    {
      state = SMS_STATE;
      softKey.label = "Текст";
      setRightLabel ("Текст");
    } 
    else if ((1 == focusIndex) && accountSelected)
    {
      state = ACCOUNT_STATE;
      softKey.label = "Выбрать";
      setRightLabel ("Выбрать");
    } 
    else if ((5 == focusIndex) && (305 == transaction.number))
    {
      state = BILL_PERIOD_ST;
      softKey.label = "Выбрать";
      setRightLabel ("Выбрать");
    }

    try
    {
      int fraction = sumField.getFractionPart ();
      String dk = "" + fraction; // Сумма на счёт
      // The kopecks are padded to two digits, so 5 becomes "05" and 12 rubles 5 kopecks is passed
      // as "12.05".
      if (fraction < 10)
          dk = "0" + dk;
      int tail = FormatUtil.parseFixed ("" + sumField.getIntegerPart () + '.' + dk);
      // Removes the share discount / (10000 + discount). For tail = 10000 and discount = 500, tail
      // becomes 10000 − 5000000/10500 = 10000 − 476 = 9524, which is then split into 95 and 24.
      tail -= (tail * transaction.discount) / (10000 + transaction.discount);
      int dt = tail / 100; // Сумма на счёт
      balanceField.setAmount (dt, tail - dt * 100);
    }
    catch (Exception e){}
  }
  public final void commandAction (Command c, Displayable d)
  {
    if (c == exitCommand)
      Navigator.goBack ();
    if (c == okCommand)
    {
      // Going back first makes the payment screen current again, so the casts below reach its
      // items.
      Navigator.goBack ();
      if (Navigator.currentScreen () instanceof PaymentScreen)
      {
        if (0 == mode)
        {
          String sms = ((TextBox)d).getString ();
          MaskedTextField t = (MaskedTextField)((PaymentScreen)Navigator.currentScreen ()).items.elementAt (3);
          ((ChoiceField)t.model).parts[0].setText (sms);
          t.textChanged (0);
	}
        else
        {
          String phone = ((TextField)((Form)d).get (0)).getString ().trim ();
          // Keeps only the last 10 characters; "81234567890" becomes "1234567890".
          if (phone.length () > 10)
            phone = phone.substring (phone.length () - 10);			// Оставляем последние 10 цифр
          MaskedTextField t = (MaskedTextField)((PaymentScreen)Navigator.currentScreen ()).items.elementAt (1);
          t.setText (phone);
          t.textChanged (0);
        }
      }
    }
  }
}
