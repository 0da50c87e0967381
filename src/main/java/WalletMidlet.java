/*
 * Runs a mobile wallet MIDlet. At startup it reads device and descriptor properties, starts six
 * numbered storage threads next to one server request thread that is started when the class loads,
 * shows a logo, and then routes to PIN entry, a registration question or the payment menu. User
 * choices reach two shared MenuAction handlers, yesAction and noAction, whose perform(key)
 * switches on the state number each screen or dialog was built with. The same numbers key the
 * yes/no soft-key label tables. Handlers drive the background request thread by filling its extra*
 * fields, calling setRequestType and then wakeUp, and starting the loading animation.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class WalletMidlet extends MIDlet
{
	/**
	 * Reads the string two characters at a time as base-16 pairs, so "0aff" gives {10, -1}. An odd
	 * trailing character is dropped by the integer halving, and a non-hex pair makes parseInt
	 * throw NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex)
	{
		byte[] res =new byte[hex.length()/2];
		for (int i = 0; i < hex.length()/2; i++)
		{
			// The cast keeps only the low eight bits, which is how "ff" (255) becomes the signed
			// byte -1.
			res[i] = (byte) Integer.parseInt(""+hex.charAt(i*2)+hex.charAt(i*2+1),16);
		}
		return res;
	}

	/**
	 * Inverse of hexToBytes, always two lowercase hex digits per byte.
	 */
	public static String bytesToHex(byte[] buf)
	{
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < buf.length; i++)
		{
			// toHexString sign-extends negative bytes, so -1 gives "ffffffff". Prefixing "00" and
			// keeping the last two characters yields "ff" for -1 and "0a" for 10.
			String hex = "00"+ Integer.toHexString(buf[i]);
			res.append(hex.substring(hex.length()-2));
		}
		return res.toString();
	}

	// closes an SMS connection whose send failed
	static void closeQuietly(MessageConnection conn)
	{
		// Any exception from close is swallowed so the caller's own error path (restoring state,
		// showing an alert) still runs.
		try
		{
			if (conn != null)
			{
				conn.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Per-instance fields are reached from the static handlers through Navigator.midlet, while the
	 * static fields are shared directly by screens and threads.
	 */
	public TripleDesCipher cipher;
	public static SessionState session = new SessionState();

	public static Hashtable walletNames = new Hashtable();
	public ShutdownThread shutdownThread;
	/**
	 * Set by yes-case 27 to the bill just built, before the request thread is woken.
	 */
	public static TransactionRecord currentPayment;
	public static StorageThread billStore;
	public static Hashtable errorMessages = new Hashtable();
	public static int balance = -1;
	public static StorageThread profile;
	public static StorageThread paymentHistory;
	public static StorageThread providerStore;
	public static StorageThread paymentQueue;
	public static StorageThread trafficStats;
	public static ServerRequestThread requestThread;

	protected PaymentMenuForm paymentMenu = null;
	public UpdateCheckThread updateChecker;
	/**
	 * Static vectors shared across the whole application lifetime; nothing in this class resets
	 * them.
	 */
	public static Vector queue = new Vector();
	public static Vector history = new Vector();

	/**
	 * Lifecycle marker driven by the MIDlet callbacks: 0 before the first start and after
	 * destroyApp, 1 after startApp, 2 after pauseApp. startApp builds the stores only while it is
	 * 0.
	 */
	public static int appState = 0;

	/**
	 * Runs once at class load, before startApp, so the request thread is already running when the
	 * first screen appears.
	 */
	static
	{
		System.currentTimeMillis();

		requestThread = new ServerRequestThread();
		requestThread.start();

		// Keys are decimal strings, so lookups must use the code's string form rather than an
		// Integer. Every text begins with a space.
		errorMessages.put("0", " OK");
		errorMessages.put("1", " Провайдер временно недоступен");
		errorMessages.put("2", " Превышено число попыток");
		errorMessages.put("3", " Техническая ошибка, нельзя отправить запрос провайдеру");
		errorMessages.put("4", " Неверный формат счета/телефона");
		errorMessages.put("5", " Номер не принадлежит оператору");
		errorMessages.put("7", " Прием платежа запрещен, обратитесь к оператору");
		errorMessages.put("9", " Timeout от провайдера");
		errorMessages.put("10", " Дублирование платежа");
		errorMessages.put("13", " Сервер занят, повторите запрос");
		errorMessages.put("71", " Домашний оператор не может принять платеж");
		errorMessages.put("79", " Счет абонента не активен");
		errorMessages.put("83", " В настоящее время прием платежа невозможен");
		errorMessages.put("84", " Номер телефона вне емкости провайдера");
		errorMessages.put("130", " Работа с данным провайдером не реализована");
		errorMessages.put("133", " Нет прав на прием платежей");
		errorMessages.put("140", " Прием платежа невозможен из-за технического сбоя. Повторите позже");
		errorMessages.put("150", " Неверный пароль");
		errorMessages.put("155", " Прием платежа для данного провайдера запрещен");
		errorMessages.put("215", " Транзакция с таким номером уже есть в базе");
		errorMessages.put("216", " Ошибка при сохранении транзакции на сервере");
		errorMessages.put("220", " Недостаток средств");
		errorMessages.put("236", " Договор с БиЛайн не зарегистрирован");
		errorMessages.put("241", " Сумма слишком мала");
		errorMessages.put("242", " Сумма слишком велика");
		errorMessages.put("243", " Ошибочная авторизация во внешней системе");
		errorMessages.put("245", " Неверный тип терминала");
		errorMessages.put("246", " Неверный код подтверждения");
		errorMessages.put("252", " Неверный терминал, переустановите программу, пожалуйста!");
		errorMessages.put("270", " Ошибка от провайдера");
		errorMessages.put("272", " Временно нет связи с провайдером");
		errorMessages.put("274", " Сумма платежа должна быть целым числом");
		errorMessages.put("296", " Неверный номер владельца");
		errorMessages.put("297", " Неверный код подтверждения");
		errorMessages.put("298", " Агента не существует в системе");
		errorMessages.put("299", " Агент уже зарегистрирован");
		errorMessages.put("300", " Другая (неизвестная) ошибка провайдера");
		errorMessages.put("302", " Слишком простой пароль");
		errorMessages.put("316", " Вы заблокированы на сутки");
		errorMessages.put("317", " Дождитесь СМС");
		errorMessages.put("318", " Не было запроса на регистрацию агента");
		errorMessages.put("330", " Не совпали имя/код подтверждения");
	}

	public WalletMidlet()
	{
		new MenuAction("Нет")
		{
			public final void perform(int key)
			{
				Navigator.goBack();
			}
		};
	}

	/**
	 * Goes back one screen whatever key it receives.
	 */
	public static final MenuAction backCommand = new MenuAction("Назад")
	{
		public final void perform(int key)
		{
			Navigator.goBack();
		}
	};

	/**
	 * Stays -1 when the device gives no usable CellID property.
	 */
	public static int cellId = -1;
	public static String phone = "";
	public static String ownerId = "";
	protected void startApp() throws MIDletStateChangeException
	{
		try
		{
			// A missing property yields null, and parseInt(null) throws NumberFormatException, a
			// RuntimeException, so both a missing and a non-numeric value fall back to -1.
			String cellIdText = System.getProperty("CellID");
			cellId = Integer.parseInt(cellIdText);
		}
		catch (RuntimeException e)
		{
			cellId = -1;
		}

		if (appState == 0)
		{
			// only a first start makes the stores; a resumed MIDlet keeps its own
			profile = new StorageThread(0);
			// Each store is identified by its number: 0 profile, 1 payment history, 2 providers, 3
			// queue, 4 traffic, 5 bills. Handlers below read fields from these objects once their
			// threads have loaded them.
			trafficStats = new StorageThread(4);
			providerStore = new StorageThread(2);
			paymentHistory = new StorageThread(1);
			paymentQueue = new StorageThread(3);
			billStore = new StorageThread(5);
			billStore.start();
			trafficStats.start();
			profile.start();
			providerStore.start();
			paymentHistory.start();
			paymentQueue.start();
			try
			{
				// Navigator.init runs before the properties below are read through
				// Navigator.midlet.
				Navigator.init (this);
				String version;
				// getAppProperty returns null for a missing attribute, so equals throws, the catch
				// swallows it, and StorageThread.version keeps its previous value.
				if (!(version = this.getAppProperty("MIDlet-Version")).equals(""))
				{
					StorageThread.version = "J2ME v" + version;
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				ownerId = Navigator.midlet.getAppProperty("MEDved-Owner");
			}
			catch (Exception e)
			{
			}

			// Later code concatenates and compares these strings, so null is replaced by an empty
			// string.
			if (null == ownerId)
			{
				ownerId = "";
			}

			try
			{
				phone = Navigator.midlet.getAppProperty("Phone");
			}
			catch (Exception e)
			{
			}

			if (null == phone)
			{
				phone = "";
			}

			// Wires the shared handlers and label tables into Theme before any screen is shown.
			// The tables are already filled because every static initializer has run by now.
			Theme.noSoftKey = noAction;
			Theme.yesSoftKey = yesAction;
			Theme.noTexts = noLabels;
			Theme.yesTexts = yesLabels;

			// The logo canvas's run chooses the first real screen once the logo has been shown.
			Display.getDisplay(this).setCurrent(new ImageCanvas("/ic/logo.png")
			{
				public final void run()
				{
					// The PIN path shows PinScreen at once. Its yes key is handled as state 14 and
					// its no key as exit.
					if ("1".equals(profile.usePin))
					{
						ListScreen form = new PinScreen();
						Navigator.show(form);
					}
					else
					{
						this.waitMillis(500);
						// An empty registration state means the user has not yet answered whether
						// a wallet exists, which is asked as state 35.
						if ("".equals(profile.registrationState))
						{
							MessageForm.show(TextItem.createText("Внимание !"), "Есть ли уже у Вас зарегистрированный кошелёк?", Theme.noLabel (35), Theme.yesLabel (35), 35);
						}
						else
						{
							paymentMenu = new PaymentMenuForm(Theme.noLabel (1), Theme.yesLabel(1));
							Navigator.show(paymentMenu);
						}
					}

					// Checked on both paths, so the unsent-queue prompt (state 2) is shown above
					// whichever screen was just opened.
					if (paymentQueue.queuedPayments.size() > 0)
					{
						MessageForm.show(TextItem.createText("Внимание !"), "У вас осталось  " + paymentQueue.queuedPayments.size() + " не проведенных платежей. Провести их сейчас ?", Theme.noLabel (2), Theme.yesLabel (2), 2);
					}
				}
			});
		}
		// Set on every start, including a resume from pause, where no stores are rebuilt.
		appState = 1;

		// A fresh LoadingScreen is made on each start or resume, and the handlers always reach it
		// through Navigator.midlet.
		loadingScreen = new LoadingScreen();
	}

	protected void pauseApp()
	{
		appState = 2;
	}

	protected void destroyApp(boolean arg0) throws MIDletStateChangeException
	{
		appState = 0;
	}

	/**
	 * Handles the positive soft key. The key is the state number that this class passes to
	 * MessageForm.show, Theme.yesLabel and the screen state fields, so every case below pairs with
	 * the screen or dialog built with that number. Cases that open a dialog pass the number of the
	 * case that will handle its answer.
	 */
	public static final MenuAction yesAction = new MenuAction("Назад")
	{
		public final void perform(int key)
		{
			switch (key)
			{
				// Exit confirmation: break leaves the switch and reaches the shutdown code after
				// it.
				case -1:
					break;
				case 1:
				{
					PaymentMenuForm form = (PaymentMenuForm) Navigator.currentScreen();
					// The focused menu item's payload is compared against the PaymentMenuForm id
					// constants to choose the next screen.
					Object code = form.currentItem().getPayload();

					if (PaymentMenuForm.helpId.equals(code))
					{
						ListScreen help = new MenuScreen(TextItem.createText("Узнать больше"), Theme.noLabel(46), Theme.yesLabel(46));
						help.state = 46;
						try
						{
							IconItem site = new IconItem("Наш сайт");
							site.image = Image.createImage("/ic/arrow.png");
							help.addItem(site);
							IconItem how = new IconItem("Как пополнить");
							how.image = Image.createImage("/ic/arrow.png");
							help.addItem(how);
							IconItem about = new IconItem("О программе");
							about.image = Image.createImage("/ic/arrow.png");
							help.addItem(about);
						}
						catch (Throwable e)
						{
						}
						Navigator.show(help);
					}
					else if (PaymentMenuForm.freeId.equals(code))
					{
						Navigator.show(new MenuFormMain());
					}
					else if (PaymentMenuForm.accountsId.equals(code))
					{
						Navigator.show(new BillsScreen());
					}
					else if (PaymentMenuForm.smsId.equals(code))
					{
						BillRecord smsBill = null;
						// Linear scan for the provider numbered 199. Only the first match is used.
						// When none is found the user is offered a configuration download (state
						// 11).
						for (int i = 0; i < providerStore.providers.size(); i++)
						{
							if (((BillRecord) providerStore.providers.elementAt(i)).number == 199)
							{
								smsBill = (BillRecord) providerStore.providers.elementAt(i);
								break;
							}
						}
						if (null != smsBill)
						{
							Navigator.show(new PaymentScreen(smsBill));
						}
						else
						{
							MessageForm.show(TextItem.createText("Внимание !"), "У вас минимальная конфирурация, хотите загрузить конфигурацию прямо сейчас?", Theme.noLabel (11), Theme.yesLabel (11), 11);
						}
					}
					else if (PaymentMenuForm.antivirusId.equals(code))
					{
						Navigator.show(new ProviderSelectForm(917));
					}
					else if (PaymentMenuForm.reportId.equals(code))
					{
						Navigator.show(new ReportMenu());
					}
					else if (PaymentMenuForm.paymentId.equals(code))
					{
						// The provider list is shown first, and with fewer than 10 providers
						// loaded the download prompt is stacked on top of it.
						Navigator.show(new ProviderSelectForm(0));
						if (providerStore.providers.size() < 10)
						{
							MessageForm.show(TextItem.createText("Внимание !"), "У вас минимальная конфирурация, хотите загрузить конфигурацию прямо сейчас?", Theme.noLabel (11), Theme.yesLabel (11), 11);
						}
					}
					else if (PaymentMenuForm.settingsId.equals(code))
					{
						Navigator.show(new SettingsMenu());
					}
				}
				return;
				case 2:
				{
					// Yes-case 2 answers the startup queue prompt: request type 10 runs the queue
					// in the background.
					Navigator.midlet.loadingScreen.startAnimation();
					requestThread.setRequestType(10);
					requestThread.wakeUp();
				}
				return;
				case 3:
				{
					PaymentMenuForm form = (PaymentMenuForm) Navigator.currentScreen();
					if (profile.registrationState.equals(""))
					{
						// The length check uses the untrimmed text, but the stored values are
						// trimmed. A strength below 50 aborts before anything is saved.
						if (form.phoneField.getText().length() == 10)
						{
							profile.phoneNumber = form.phoneField.getText().trim();
							profile.password = form.passwordField.getText().trim();
							if (FormatUtil.passwordStrength(profile.password) < 50)
							{
								Navigator.showAlert("ОШИБКА!", "Пароль слишком простой! Используйте большие и маленькие буквы а так же цифры.", 3000, AlertType.ERROR);
								return;
							}
							// The profile is saved before request 20 is woken, so the request
							// thread reads the new phone and password.
							profile.requestSave();
							requestThread.setRequestType(20);
							requestThread.wakeUp();
							Navigator.midlet.loadingScreen.startAnimation();
						}
						return;
					}

					// On a registered profile, focus on item index 4 means the reset entry, which
					// asks for confirmation as state 34.
					if (4 == ((MenuScreen)Navigator.currentScreen()).currentIndex())
					{
						MessageForm.show(TextItem.createText("Внимание !"), "Вы действительно хотитие сбросить ВСЕ настройки?", Theme.noLabel(34), Theme.yesLabel(34), 34);
						return;
					}

					// An empty SMS code does nothing. Otherwise the code is saved and sent with
					// request 120.
					if ("".equals(form.smsCodeField.getText().trim()))
					{
						return;
					}
					profile.confirmCode = form.smsCodeField.getText().trim();
					profile.requestSave();

					requestThread.setRequestType(120);
					requestThread.wakeUp();
					Navigator.midlet.loadingScreen.startAnimation();
					return;
				}
				case 4:
				{
					PaymentScreen editForm = (PaymentScreen) Navigator.currentScreen();
					// Requires a non-empty account field and a non-zero sum, where either the
					// rouble or the kopeck part may carry the value.
					if (!"".equals(editForm.input.getText().trim()) && (editForm.sumField.getFractionPart() != 0 || editForm.sumField.getIntegerPart() != 0))
					{
						MessageForm.show(TextItem.createText("Внимание !"), "Добавить платеж N " + editForm.input.getText().trim() + " в очередь ?", Theme.noLabel(5), Theme.yesLabel(5), 5);
						// With the add-to-queue flag "1" the user answers the dialog, which is
						// handled as case 5. Otherwise control falls through into case 5 at once,
						// and its goBack closes the dialog just shown.
						if ("1".equals(profile.addToQueue))
						{
							return;
						}
					}
					else
					{
						return;
					}
				}
				case 5:
				{
					// Closes the confirmation dialog so that the payment screen is current again.
					Navigator.goBack();

					PaymentScreen editForm = (PaymentScreen) Navigator.currentScreen();
					editForm.invoice = new CatalogEntry();
					// Seconds since the epoch minus a fixed offset. For example, 1,000,000,000,000
					// ms gives 1,000,000,000 - 946,080,000 = 53,920,000. Values above 10^14 wrap
					// to 1 + value mod 10^14.
					editForm.invoice.recordNumber = System.currentTimeMillis() / 1000 - 946080000;
					if (editForm.invoice.recordNumber > 100000000000000L)
					{
						editForm.invoice.recordNumber = 1 + editForm.invoice.recordNumber % 100000000000000L;
					}
					int kopecks = editForm.sumField.getFractionPart();
					String dec = Integer.toString(kopecks);
					// Pads single-digit kopecks so that 12 roubles and 5 kopecks become "12.05"
					// and not "12.5".
					if (kopecks < 10)
					{
						dec = "0" + dec;
					}
					editForm.invoice.amount = "" + editForm.sumField.getIntegerPart() + '.' + dec;
					try
					{
						int sum = FormatUtil.parseFixed(editForm.invoice.amount);
						// Removes a commission held in hundredths of a percent. For sum 10000 and
						// discount 500: 10000 - 5,000,000/10500 = 10000 - 476 = 9524, with integer
						// division. A parse failure leaves creditedAmount unset.
						editForm.invoice.creditedAmount = FormatUtil.formatFixed(sum - sum * editForm.transaction.discount / (10000 + editForm.transaction.discount));
					}
					catch (Exception e)
					{
					}

					editForm.invoice.note = editForm.input.getText();
					editForm.invoice.comment = "";
					// Copies every extra provider field except the sum and account fields into
					// extras by key: text fields as their displayed characters, checkboxes as "1"
					// or "0".
					for (int i = 0; i < editForm.transaction.lines.size(); i++)
					{
						DataRecord dr = (DataRecord) editForm.transaction.lines.elementAt(i);
						if (dr.tag == editForm.sumField || dr.tag == editForm.input)
						{
							continue;
						}
						if (!(dr.tag instanceof CheckBoxItem))
						{
							ByteField bf = (ByteField) dr.tag;
							editForm.invoice.extras.put(dr.key, new String(bf.buildDisplayChars(false)));
						}
						else
						{
							CheckBoxItem cbi = (CheckBoxItem) dr.tag;
							editForm.invoice.extras.put(dr.key, cbi.checked ? "1" : "0");
						}
					}
					editForm.invoice.provider = editForm.transaction;
					editForm.invoice.providerId = editForm.transaction.number;

					editForm.invoice.name = new String(editForm.input.buildDisplayChars(false)).trim();
					CatalogEntry item = null;
					int i;

					// Duplicate check against the queue: same name and same trimmed amount. A
					// match asks again as state 7, whose yes adds the payment anyway.
					for (i = 0; i < paymentQueue.queuedPayments.size(); i++)
					{
						item = (CatalogEntry) paymentQueue.queuedPayments.elementAt(i);
						if (item.name.equals(editForm.invoice.name) && item.amount.trim().equals(editForm.invoice.amount.trim()))
						{
							MessageForm.show(TextItem.createText("Внимание !"), "Такой платеж уже в очереди!!! Добавить его?", Theme.noLabel (7), Theme.yesLabel (7), 7);
							return;
						}
					}

					for (i = 0; i < paymentHistory.payments.size(); i++)
					{
						item = (CatalogEntry) paymentHistory.payments.elementAt(i);
						// A history entry counts as a duplicate only if the part of its
						// createdText before the first space equals the new entry's. indexOf
						// returning -1 here would make substring throw.
						if (item.name.equals(editForm.invoice.name) && item.amount.trim().equals(editForm.invoice.amount.trim()) &&
								item.createdText.substring(0, item.createdText.indexOf(" ")).equals(editForm.invoice.createdText.substring(0, editForm.invoice.createdText.indexOf(" "))))
						{
							MessageForm.show(TextItem.createText("Внимание !"), "Такой платеж уже был отправлен сегодня!!! Добавить его?", Theme.noLabel(7), Theme.yesLabel(7), 7);
							return;
						}
					}

					// Saves the queue before offering to run it (state 8).
					paymentQueue.queuedPayments.addElement(editForm.invoice);
					paymentQueue.requestSave();
					MessageForm.show(TextItem.createText("Внимание !"), "Провести очередь сейчас ?", Theme.noLabel (8), Theme.yesLabel (8), 8);
					return;
				}
				case 7:
				{
					Navigator.goBack();
					PaymentScreen editForm = (PaymentScreen) Navigator.currentScreen();
					// Yes-case 7 answers the duplicate warning, so the invoice built in case 5 is
					// queued despite the match.
					paymentQueue.queuedPayments.addElement(editForm.invoice);
					paymentQueue.requestSave();
					MessageForm.show(TextItem.createText("Внимание !"), "Провести очередь сейчас ?", Theme.noLabel (8), Theme.yesLabel (8), 8);
					return;
				}
				case 8:
					// Closes the dialog, then runs the queue with request type 10.
					Navigator.goBack ();
					Navigator.midlet.loadingScreen.startAnimation();
					requestThread.setRequestType(10);
					requestThread.wakeUp();
					return;
				case 9:
				{
					// The index is read before goBack, because afterwards the current screen is
					// the payment screen, whose item 5 receives it as text.
					int index = ((MenuScreen) Navigator.currentScreen()).currentIndex();
					Navigator.goBack();
					((MaskedTextField) ((PaymentScreen) Navigator.currentScreen()).items.elementAt(5)).setText(""+index);
					return;
				}
				case 10:
				{
					try
					{
						ProviderSelectForm selection = (ProviderSelectForm) Navigator.currentScreen();
						IconItem item = (IconItem) selection.items.elementAt(selection.focusIndex);
						BillRecord target = (BillRecord) item.getPayload();
						// A non-zero groupFlag marks a group, which opens a nested provider list.
						// Otherwise the payment form opens. Any exception, such as a failed cast,
						// is swallowed and the screen stays.
						if (target.groupFlag != 0)
						{
							Navigator.show(new ProviderSelectForm(target.number));
						}
						else
						{
							Navigator.show(new PaymentScreen(target));
						}
					}
					catch (Exception e)
					{
					}
				}
				return;
				case 11:
				{
					// History is cleared before the configuration request (type 17), so no stale
					// screen remains behind it.
					Navigator.clearHistory ();
					Navigator.midlet.loadingScreen.startAnimation();
					requestThread.setRequestType(17);
					requestThread.wakeUp();
				}
				return;
				case 12:
				{
					ProviderSelectForm form = (ProviderSelectForm) Navigator.currentScreen();
					try
					{
						IconItem item = (IconItem) form.items.elementAt(form.focusIndex);
						form.provider = (BillRecord) item.getPayload();

						// Same group test as case 10, but the details form (state 13) lets the
						// user edit the provider's comment and commission.
						if (form.provider.groupFlag != 0)
						{
							Navigator.show(new ProviderSelectForm(form.provider.number, true));
						}
						else
						{
							ListScreen details = new ListScreen(TextItem.createText("Детализация"));
							details.state = 13;
							form.addProviderFields(details, form.provider);
							details.keyHandler.setSoftKey(Theme.noLabel(13), MenuAction.KIND_LABEL);
							details.keyHandler.setSoftKey(Theme.yesLabel(13), MenuAction.KIND_ACTION);
							Navigator.show(details);
						}
					}
					catch (Exception e)
					{
					}
				}
				return;
				case 13:
				{
					Navigator.goBack();
					ProviderSelectForm psf = (ProviderSelectForm) Navigator.currentScreen();
					// Updates every provider with a matching number, not only the first. A
					// commission that does not parse keeps the old discount, but the comment is
					// still replaced.
					for (int i = providerStore.providers.size() - 1; i >= 0; i--)
					{
						if (((BillRecord) providerStore.providers.elementAt(i)).number == psf.provider.number)
						{
							((BillRecord) providerStore.providers.elementAt(i)).comment = psf.firstDigitsField.getText();
							try
							{
								((BillRecord) providerStore.providers.elementAt(i)).discount = FormatUtil.parseFixed(psf.commissionField.getText());
							}
							catch (Exception e)
							{
							}
						}
					}
					providerStore.requestSave();
				}
				return;
				case 14:
				{
					PinScreen pinScreen = (PinScreen) Navigator.currentScreen();
					// Only hashes are compared, and on success the payment menu replaces the PIN
					// screen. A wrong PIN clears the field for another try.
					String hashText = PinScreen.hashPin(pinScreen.pinField.getText());
					if (hashText.equals(profile.pinHash))
					{
						Navigator.midlet.paymentMenu = new PaymentMenuForm(Theme.noLabel (1), Theme.yesLabel(1));
						Navigator.replace(Navigator.midlet.paymentMenu);
					}
					else
					{
						Navigator.showAlert("Ошибка", "Неправильно введен PIN !", 2000, AlertType.ERROR);
						pinScreen.pinField.setText("");
					}
				}
				return;
				case 15:
				{
					MenuFormMain menuFormMain = (MenuFormMain) Navigator.currentScreen();
					Object code = menuFormMain.currentItem().getPayload();

					// Cases 15 and 46 show information texts with state 256, whose yes key only
					// goes back. The connect text uses state 16 so that its yes key sends the
					// request SMS.
					if (MenuFormMain.ITEM_ABOUT.equals(code))
					{
						MessageForm.show(TextItem.createText("Об услуге"), "Хотите говорить по мобильному БЕСПЛАТНО? CALLFREE платит абонентам до 10 центов за каждый входящий звонок с рекламой http://wap.callfree.example,http://www.callfree.example", Theme.noLabel(256), Theme.yesLabel(256), 256);
					}
					else if (MenuFormMain.ITEM_CONDITIONS.equals(code))
					{
						MessageForm.show(TextItem.createText("Условия"), "Подключение БЕСПЛАТНО! Необходимо иметь телефон с платформой SYMBIAN или WINDOWS и подключенную услугу GRPS Internet. Список телефонов на www.callfree.example", Theme.noLabel(256), Theme.yesLabel(256), 256);
					}
					else if (MenuFormMain.ITEM_CONNECT.equals(code))
					{
						MessageForm.show(TextItem.createText("Как подключиться"), "Перейдите по wap-ссылке, которая  придет Вам по SMS, скачайте приложение. Заполните анкету и получайте деньги! Помощь: т.8-800-000-0000", Theme.noLabel(16), Theme.yesLabel(16), 16);
					}
				}
				return;
				case 16:
				{
					MessageConnection conn = null;
					try
					{
						// Sends a fixed text to a fixed short number, then goes back whether or
						// not the send worked.
						conn = (MessageConnection) Connector.open("sms://0000");
						TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
						msg.setPayloadText("mobw");
						conn.send(msg);
						if (conn != null)
						{
							conn.close();
						}
					}
					catch (Exception e)
					{
						closeQuietly(conn);
					}
					Navigator.goBack();
				}
				return;
				case 17:
				{
					ReportMenu report = (ReportMenu) Navigator.currentScreen();
					Object code = report.currentItem().getPayload();

					if (ReportMenu.ITEM_ONLINE.equals(code))
					{
						Navigator.show(new TransactionListForm(false, 3));
					}
					else if (ReportMenu.ITEM_OFFLINE.equals(code))
					{
						Navigator.show(new TransactionListForm(false, 4));
					}
					else if (ReportMenu.ITEM_BALANCE.equals(code))
					{
						Navigator.midlet.loadingScreen.startAnimation();
						requestThread.setRequestType(3);
						requestThread.wakeUp();
					}
					else if (ReportMenu.ITEM_PROVIDERS.equals(code))
					{
						Navigator.show(new ProviderSelectForm(0, true));
					}

					// A separate if chain from the one above; the item codes are distinct, so at
					// most one branch runs.
					if (ReportMenu.ITEM_TRAFFIC.equals(code))
					{
						Navigator.showAlert("Трафик", "Входящий=" + trafficStats.trafficIn + "\nИсходящий=" + trafficStats.trafficOut, 3000, AlertType.INFO);
					}
					else if (ReportMenu.ITEM_DAY_REPORT.equals(code) || ReportMenu.ITEM_RECEIPTS.equals(code))
					{
						// The chosen report's request type is kept in ReportMenu.defaultId until
						// case 18 sends it: 8 for the day report, 31 for receipts.
						ReportMenu.defaultId = ReportMenu.ITEM_DAY_REPORT.equals(code) ? 8 : 31;
						ListScreen details = new MenuScreen(TextItem.createText("Дневной отчет"), Theme.noLabel(18), Theme.yesLabel(18));
						details.state = 18;

						IconItem today = new IconItem("Сегодня", UiConstants.normalFont, 0);
						details.addItem(today);
						today.setData(ReportMenu.STATE_ZERO);
						IconItem yesterday = new IconItem("Вчера", UiConstants.normalFont, 0);
						details.addItem(yesterday);
						yesterday.setData(ReportMenu.STATE_ONE);

						details.addItem(new TextItem("Дата:"));
						MaskedTextField date = new MaskedTextField("\\d{2}.\\d{2}.\\d{4}", 8);
						String today2 = FormatUtil.formatDate(System.currentTimeMillis());
						// Strips the separators from formatDate's output, e.g. "dd.mm.yyyy"
						// becomes "ddmmyyyy", to fit the eight-digit mask.
						date.setText("" + today2.substring(0, 2) + today2.substring(3, 5) + today2.substring(6));
						details.addItem(date);
						Navigator.show(details);
					}
				}
				return;
				case 18:
				{
					MenuScreen question = (MenuScreen) Navigator.currentScreen();
					// Indexes 0 and 1 are the today and yesterday items. Anything else is read as
					// the date field.
					if (question.currentIndex() < 2)
					{
						Object code = question.currentItem().getPayload();
						Navigator.goBack();

						if (ReportMenu.STATE_ZERO.equals(code))
						{
							requestThread.extraDate = FormatUtil.formatDate(System.currentTimeMillis());
							requestThread.setRequestType(ReportMenu.defaultId);
							requestThread.wakeUp();
							Navigator.midlet.loadingScreen.startAnimation();
						}

						if (ReportMenu.STATE_ONE.equals(code))
						{
							// One day earlier, 86,400,000 ms, formatted the same way as today.
							requestThread.extraDate = FormatUtil.formatDate(System.currentTimeMillis() - 86400000L);
							requestThread.setRequestType(ReportMenu.defaultId);
							requestThread.wakeUp();
							Navigator.midlet.loadingScreen.startAnimation();
						}
					}
					else
					{
						MaskedTextField date = (MaskedTextField) ((ListScreen) question).items.elementAt(question.currentIndex());
						String target = new String(date.buildDisplayChars(false));
						Navigator.goBack();
						requestThread.extraDate = target;
						requestThread.setRequestType(ReportMenu.defaultId);
						requestThread.wakeUp();
						Navigator.midlet.loadingScreen.startAnimation();
					}
				}
				return;
				case 19:
				{
					PaymentSettingsForm paymentSettingsForm = (PaymentSettingsForm) Navigator.currentScreen();
					StorageThread changedFile = null;

					// Mode 1 edits the profile. Any other mode edits the history page and row
					// limits. Only the changed store is saved.
					if (paymentSettingsForm.mode == 1)
					{
						profile.phoneNumber = paymentSettingsForm.phoneField.getText().trim();
						profile.confirmCode = paymentSettingsForm.confirmCodeField.getText().trim();
						// A field still reading "****" leaves the stored hash unchanged. Any other
						// text is hashed before it is stored.
						if (!"****".equals(paymentSettingsForm.passwordField.getText().trim()))
						{
							profile.password = PinScreen.hashPin(paymentSettingsForm.passwordField.getText().trim());
						}
						profile.useSms = paymentSettingsForm.useSmsCheck.checked ? "1" : "0";
						profile.addToQueue = paymentSettingsForm.addToQueueCheck.checked ? "1" : "0";
						if (!"****".equals(paymentSettingsForm.pinField.getText().trim()))
						{
							profile.pinHash = PinScreen.hashPin(paymentSettingsForm.pinField.getText().trim());
						}
						profile.usePin = paymentSettingsForm.usePinCheck.checked ? "1" : "0";
						changedFile = profile;
					}
					else
					{
						paymentHistory.pageLimit = paymentSettingsForm.paidAmountField.getText().trim();
						paymentHistory.rowsLimit = paymentSettingsForm.storedAmountField.getText().trim();
						changedFile = paymentHistory;
					}

					changedFile.requestSave();
					Navigator.goBack();
				}
				return;
				case 20:
				{
					SettingsMenu settingsMenu = (SettingsMenu) Navigator.currentScreen();
					Object code = settingsMenu.currentItem().getPayload();

					if (SettingsMenu.ITEM_AUTH.equals(code))
					{
						Navigator.show(new PaymentSettingsForm(1));
					}
					else if (SettingsMenu.ITEM_STORAGE.equals(code))
					{
						Navigator.show(new PaymentSettingsForm(2));
					}
					else if (SettingsMenu.ITEM_LOAD_CONFIG.equals(code))
					{
						requestThread.setRequestType(17);
						requestThread.wakeUp();
						Navigator.midlet.loadingScreen.startAnimation();
					}
					else if (SettingsMenu.ITEM_RESET.equals(code))
					{
						MessageForm.show(TextItem.createText("Внимание !"), "Вы действительно хотитие сбросить ВСЕ настройки?", Theme.noLabel(34), Theme.yesLabel(34), 34);
					}
					else if (SettingsMenu.ITEM_PAY_SYSTEM.equals(code))
					{
						requestThread.setRequestType(34);
						requestThread.wakeUp();
						Navigator.midlet.loadingScreen.startAnimation();
					}
				}
				return;
				case 21:
				{
					// Two goBacks pop the delete dialog and the detail form, returning to the
					// transaction list whose focused payload is removed.
					Navigator.goBack();
					Navigator.goBack();
					TransactionListForm repeatedForm = (TransactionListForm) Navigator.currentScreen();
					Object code = repeatedForm.currentItem().getPayload();
					paymentQueue.queuedPayments.removeElement(code);
					paymentQueue.requestSave();
					// Reloads and repaints so that the list no longer shows the removed entry.
					repeatedForm.loadItems();
					repeatedForm.repaint();
				}
				return;
				case 22:
				{
					MessageForm.show(TextItem.createText("Внимание !"), "Вы действительно хотитие удалить ?", Theme.noLabel(21), Theme.yesLabel(21), 21);
				}
				return;
				case 23:
				{
					Navigator.goBack();
					Navigator.goBack();
					TransactionListForm repeatedForm = (TransactionListForm) Navigator.currentScreen();
					Object code = repeatedForm.currentItem().getPayload();
					// Reopens the payment form with the entry's provider and the entry itself, for
					// a repeat.
					Navigator.show(new PaymentScreen(((CatalogEntry)code).provider, (CatalogEntry)code));
				}
				return;
				case 24:
				{
					MessageForm.show(TextItem.createText("Внимание !"), "Вы действительно хотитие повторить платеж ?",
							Theme.noLabel (23), Theme.yesLabel (23),
							23);
				}
				return;
				case 25:
				{
					TransactionListForm transactionListForm = (TransactionListForm) Navigator.currentScreen();
					if (null != transactionListForm.currentItem())
					{
						transactionListForm.selected = transactionListForm.currentItem().getPayload();
						// An item without a payload asks the server for more rows: type 110 in
						// mode 3, type 10 otherwise. An item with a payload opens its detail form.
						if (transactionListForm.selected == null)
						{
							Navigator.midlet.loadingScreen.startAnimation();
							requestThread.setRequestType(transactionListForm.mode == 3 ? 110 : 10);
							requestThread.wakeUp();
						}
						else
						{
							ListScreen options = transactionListForm.buildDetailForm();
							Navigator.show(options);
						}
					}
				}
				return;
				case 26:
				{
					BillsScreen billsScreen = (BillsScreen) Navigator.currentScreen();
					Object code = billsScreen.currentItem().getPayload();

					if (BillsScreen.ISSUE.equals(code))
					{
						MenuScreen recipientName = new MenuScreen(TextItem.createText("Выставить счет"), Theme.noLabel(27), Theme.yesLabel(27));
						recipientName.state = 27;
						recipientName.addItem(new TextItem("На номер:"));
						// The BillsScreen static fields are shared slots: here they hold the phone
						// and amount for case 27, while the incoming branch below stores the from
						// and to dates in them for case 28.
						BillsScreen.phoneOrToField = new MaskedTextField("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
						recipientName.addItem(BillsScreen.phoneOrToField);
						recipientName.addItem(new TextItem("Сумма:"));
						BillsScreen.amountOrFromField = new MaskedTextField("\\d+руб.\\d{2}коп.", 7);
						NumericField[] sum = ((ChoiceField) BillsScreen.amountOrFromField.model).parts;
						// The amount starts at 0 roubles 00 kopecks, and textChanged(0) makes the
						// field pick up those part values.
						sum[0].setText("0");
						sum[1].setText("00");
						BillsScreen.amountOrFromField.textChanged(0);
						recipientName.addItem(BillsScreen.amountOrFromField);

						recipientName.addItem(new MultiLineTextItem("Уведомить получателя по SMS. Стоимость 1 руб.50 коп."));
						BillsScreen.notifyCheck = new CheckBoxItem(recipientName, "Уведомить", false);
						recipientName.addItem(BillsScreen.notifyCheck);

						recipientName.addItem(new TextItem("Комментарий"));
						BillsScreen.commentField = new ByteField();
						recipientName.addItem(BillsScreen.commentField);

						Navigator.show(recipientName);
					}
					else if (BillsScreen.INCOMING.equals(code))
					{
						MenuScreen menu = new MenuScreen(TextItem.createText("Счета за период"), Theme.noLabel(28), Theme.yesLabel(28));
						menu.state = 28;
						menu.addItem(new TextItem("C:"));
						MaskedTextField date = new MaskedTextField("\\d{2}.\\d{2}.\\d{4}", 8);
						String today = FormatUtil.formatDate(System.currentTimeMillis());

						date.setText("" + today.substring(0, 2) + today.substring(3, 5) + today.substring(6));
						BillsScreen.amountOrFromField = date;
						menu.addItem(date);
						menu.addItem(new TextItem("По:"));
						date = new MaskedTextField("\\d{2}.\\d{2}.\\d{4}", 8);
						date.setText("" + today.substring(0, 2) + today.substring(3, 5) + today.substring(6));
						menu.addItem(date);
						BillsScreen.phoneOrToField = date;
						Navigator.show(menu);
					}
					else if (BillsScreen.OUTGOING.equals(code))
					{
						ListScreen menu = BillsScreen.buildBillList(billStore.billsList, 1);
						menu.state = 30;
						Navigator.show(menu);
					}
				}
				return;
				case 27:
				{
					Navigator.clearHistory();
					requestThread.extraFilter = BillsScreen.phoneOrToField.getText();

					int fraction = BillsScreen.amountOrFromField.getFractionPart();
					String fractions = Integer.toString(fraction);
					if (fraction < 10)
					{
						fractions = "0" + fractions;
					}
					// Same two-digit kopeck padding as case 5, e.g. 3 kopecks gives "x.03".
					requestThread.extraLevel = "" + BillsScreen.amountOrFromField.getIntegerPart() + '.' + fractions;
					requestThread.extraDir = BillsScreen.commentField.getText();
					TransactionRecord target = new TransactionRecord();
					target.payee = BillsScreen.phoneOrToField.getText();
					target.amount = requestThread.extraLevel;
					target.comment = BillsScreen.commentField.getText();
					requestThread.extraDate = "" + target.timestamp;
					// currentPayment holds the new bill for whatever handles request 30.
					currentPayment = target;
					requestThread.setRequestType(30);
					requestThread.wakeUp();
					Navigator.midlet.loadingScreen.startAnimation();
				}
				return;
				case 28:
				{
					Navigator.clearHistory();
					// The range runs from the start of the first day to the end of the last: the
					// to-date gets 23:59:59 and the from-date gets 00:00:00.
					requestThread.extraFilter = new String(BillsScreen.phoneOrToField.buildDisplayChars(false)) + " 23:59:59";
					requestThread.extraLevel = new String(BillsScreen.amountOrFromField.buildDisplayChars(false)) + " 00:00:00";
					requestThread.extraDir = "0";

					requestThread.setRequestType(28);
					requestThread.wakeUp();
					Navigator.midlet.loadingScreen.startAnimation();
				}
				return;
				case 30:
				{
					MenuScreen menu = new MenuScreen(TextItem.createText("Счет " + requestThread.currentRecord.serial));
					// A non-zero serial marks a bill addressed to the user, which can be accepted
					// or rejected (state 32). Otherwise the screen is view-only (state 31).
					menu.addItem(new TextItem((requestThread.currentRecord.serial != 0 ? "От:" : "К:") + requestThread.currentRecord.payee));
					menu.addItem(new TextItem("Сумма:" + requestThread.currentRecord.amount));
					menu.addItem(new TextItem("Дата:" + requestThread.currentRecord.createdAt));
					menu.addItem(new TextItem("Комментарий:" + requestThread.currentRecord.comment));

					if (requestThread.currentRecord.serial != 0)
					{
						menu.state = 32;

						IconItem verify = new IconItem("> ПРОВЕСТИ");
						verify.setData("add");
						menu.addItem(verify);
						IconItem reject = new IconItem("> ОТКЛОНИТЬ");
						reject.setData("del");
						menu.addItem(reject);
					}
					else
					{
						menu.state = 31;
					}

					menu.keyHandler.setSoftKey(Theme.yesLabel(menu.state), MenuAction.KIND_ACTION);
					menu.keyHandler.setSoftKey(Theme.noLabel(menu.state), MenuAction.KIND_LABEL);
					Navigator.show(menu);
				}
				return;
				case 31:
					Navigator.goBack();
					return;
				case 32:
				{
					String message = null;
					MenuScreen question = (MenuScreen) Navigator.currentScreen();

					if ("add".equals((String) question.currentItem().getPayload()))
					{
						message = " провести ";
						requestThread.extraDir = "accept";
					}
					else
					{
						message = " отклонить ";
						requestThread.extraDir = "reject";
					}
					// Stores the decision and the bill serial in the request fields first, so the
					// confirmation (state 33) only needs to send request 29.
					requestThread.extraFilter = "" + requestThread.currentRecord.serial;
					MessageForm.show(TextItem.createText("Внимание !"), "Вы точно хотите" + message + "платеж?", Theme.noLabel(33), Theme.yesLabel(33), 33);
				}
				return;
				case 33:
				{
					requestThread.setRequestType(29);
					requestThread.wakeUp();
					Navigator.midlet.loadingScreen.startAnimation();
				}
				return;
				case 34:
				{
					try
					{
						// Deleting the password store fails with RecordStoreException if the store
						// is absent, and that is ignored. break then leads to shutdown.
						RecordStore.deleteRecordStore("osmppasswd");
					}
					catch (RecordStoreException e)
					{
					}
				}
				break;
				case 35:
				{
					Navigator.clearHistory();
					Navigator.resetStack();
					// The user already has a wallet: the state is set to registered with an empty
					// password, and the settings form is opened above the new menu so that
					// credentials can be entered.
					profile.registrationState = "1";
					profile.password = "";
					Navigator.midlet.paymentMenu = new PaymentMenuForm(Theme.noLabel (1), Theme.yesLabel(1));
					Navigator.show(Navigator.midlet.paymentMenu);
					Navigator.show(new PaymentSettingsForm(1));
				}
				return;
				case 36:
				{
					// The old state is kept so that a failed send can restore it.
					String stage = profile.registrationState;
					MessageConnection conn = null;
					try
					{
						String smsCode = "MR" + profile.phoneNumber + "P:" + profile.password;
						String replyLabel = "";
						// The state steps "" to "0" on the first SMS and "0" to "1" when the
						// confirmation code is added. Any other state sends the base text with an
						// empty alert.
						if ("".equals(profile.registrationState))
						{
							replyLabel = "Дождетесь СМС с кодом подтверждеиня";
							profile.registrationState = "0";
						}
						else if ("0".equals(profile.registrationState))
						{
							smsCode += "C:" + profile.confirmCode;
							replyLabel = "Вы будете зарегистрированный в том случае если код подтверждения коректен";
							profile.registrationState = "1";
						}
						conn = (MessageConnection) Connector.open("sms://+70000000000");
						TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
						msg.setPayloadText(smsCode);
						conn.send(msg);
						if (conn != null)
						{
							conn.close();
						}
						// Saved only after a successful send. The calling thread then sleeps 10 s
						// while the alert shows, and the MIDlet is shut down.
						profile.requestSave();
						Navigator.showAlert("Внимание", replyLabel, 10000, AlertType.INFO);
						Thread.sleep(10000);

						Navigator.midlet.shutdownThread = new ShutdownThread();
						Navigator.midlet.shutdownThread.start();
					}
					catch (Exception e)
					{
						closeQuietly(conn);
						profile.registrationState = stage;
						Navigator.showAlert("Ошибка", "Не удалось отправить SMS", 3000, AlertType.ERROR);
					}
				}
				return;
				case 38:
				{
					requestThread.extraFilter = "";
					requestThread.extraLevel = "0";
					requestThread.setRequestType(27);
					requestThread.wakeUp();
					Navigator.midlet.loadingScreen.startAnimation();
				}
				return;
				case 41:
				{
					Navigator.clearHistory();
					requestThread.setRequestType(17);
					requestThread.wakeUp();
					Navigator.midlet.loadingScreen.startAnimation();
				}
				return;
				case 42:
				{
					MenuScreen optionMenu = (MenuScreen) Navigator.currentScreen();
					Object id = optionMenu.currentItem().getPayload();
					// The payload must be a numeric string; it becomes the profile's service id.
					profile.serviceId = Integer.parseInt((String) id);
					Navigator.goBack();
					profile.requestSave();
				}
				return;
				case 43:
				{
					MenuScreen offset = (MenuScreen) Navigator.currentScreen();
					MaskedTextField item = (MaskedTextField) ((ListScreen) offset).getItem(1);
					String target = item.getText();
					try
					{
						// A non-numeric entry stores 0 as tpin.
						profile.tpin = Integer.parseInt(target.trim());
					}
					catch (NumberFormatException e)
					{
						profile.tpin = 0;
					}
					Navigator.goBack();
					// notify needs the requestThread monitor. It wakes a thread waiting on that
					// object, which the no key's case 43 also does after setting 0.
					synchronized (requestThread)
					{
						requestThread.notify();
					}
				}
				return;
				case 44:
				{
					MenuScreen screen = (MenuScreen) Navigator.currentScreen();
					ItemSource selected = screen.currentItem();
					if (selected.getName().startsWith("Для к"))
					{
						new MenuScreen(TextItem.createText("Для карманных ПК"));
					}
					else if (selected.getName().startsWith("Для н"))
					{
						new MenuScreen(TextItem.createText("Для карманных ПК"));
					}
				}
				return;
				case 46:
				{
					MenuScreen screen = (MenuScreen) Navigator.currentScreen();
					ItemSource selected = screen.currentItem();
					if (selected.getName().startsWith("Наш"))
					{
						// Chosen by the prefix of the item name, so item texts and these prefixes
						// must agree.
						MessageForm.show(TextItem.createText("Мобильный кошелек"),
								"Вы можете управлять своим кошельком при помощи личного кабинета на сайте www.wallet.example",
								Theme.noLabel(256), Theme.yesLabel(256),
								256);
					}
					else if (selected.getName().startsWith("Как"))
					{
						MessageForm.show(TextItem.createText("Мобильный кошелек"),
								"Пополнить Ваш баланс Вы можете в любом автомате самообслуживания ОСМП, в автоматах системы E-PORT, через систему CONTACT и обменный сервис ROBOXchange выбрав провайдера \"Мобильный кошелёк\" ",
								Theme.noLabel(256), Theme.yesLabel(256),
								256);
					}
					else if (selected.getName().startsWith("О"))
					{
						// Builds the about text from the descriptor's description and the version
						// set in startApp.
						MessageForm.show(TextItem.createText("Мобильный кошелек"),
								"" + Navigator.midlet.getAppProperty("MIDlet-Description") +
										"\n Версия " + StorageThread.version +
										"\ne-mail:support@wallet.example\n" +
										"тел тех поддержки. +7 (000) 000 000 0 \n" +
										"Сайт: http://www.wallet.example",
								Theme.noLabel(256), Theme.yesLabel(256),
								256);
					}
				}
				return;
				case 256:
					Navigator.goBack();
					return;
				default:
					return;
			}
			// reached only for -1 and after the password store was deleted
			Navigator.midlet.shutdownThread = new ShutdownThread();
			Navigator.midlet.shutdownThread.start();
		}
	};

	public LoadingScreen loadingScreen;

	/**
	 * Handles the negative soft key with the same state numbers: most states go back one screen,
	 * while top-level states 1, 3, 14 and 36 ask to exit.
	 */
	public static final MenuAction noAction = new MenuAction("Назад")
	{
		public final void perform(int key)
		{
			switch (key)
			{
				case -1:
				case 0:
				case 2:
				case 4:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 44:
				case 46:
				case 256:
					Navigator.goBack();
					break;
				case 1:
				case 3:
				case 14:
				case 36:
					// The exit dialog uses state -1 for yes, which yesAction turns into shutdown,
					// and state 0 for no, which only goes back.
					MessageForm.show(TextItem.createText("Внимание !"), "Вы действительно хотите выйти ?", Theme.noLabel(0), Theme.yesLabel(-1), -1);
					break;
				case 5:
				case 6:
				case 7:
				case 8:
					// States 5 to 8 are payment and queue dialogs; declining clears the whole
					// history rather than going back one screen.
					Navigator.clearHistory();
					break;
				case 35:
					// Declining state 35 opens the payment menu without changing the registration
					// state.
					Navigator.midlet.paymentMenu = new PaymentMenuForm(Theme.noLabel (1), Theme.yesLabel(1));
					Navigator.show(Navigator.midlet.paymentMenu);
					break;
				case 43:
					// Declining the tpin prompt stores 0 and still wakes the request thread, so it
					// resumes either way.
					profile.tpin = 0;
					Navigator.goBack();
					synchronized (requestThread)
					{
						requestThread.notify();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Soft-key texts keyed by Integer state number, matching the perform cases. -256 holds a plain
	 * yes/no pair.
	 */
	public static Hashtable yesLabels;
	public static Hashtable noLabels;

	static
	{
		yesLabels = new Hashtable();
		noLabels = new Hashtable();

		yesLabels.put(new Integer(-256), "Да");
		noLabels.put(new Integer(-256), "Нет");

		yesLabels.put(new Integer(-1), "Выйти");
		yesLabels.put(new Integer(0), "Ok");
		yesLabels.put(new Integer(1), "Ok");
		yesLabels.put(new Integer(256), "Ok");
		yesLabels.put(new Integer(2), "Да");
		yesLabels.put(new Integer(3), "Да");
		yesLabels.put(new Integer(4), "Записать");
		yesLabels.put(new Integer(5), "Да");
		yesLabels.put(new Integer(6), "Да");
		yesLabels.put(new Integer(7), "Да");
		yesLabels.put(new Integer(8), "Да");
		yesLabels.put(new Integer(9), "Да");
		yesLabels.put(new Integer(10), "Ok");
		yesLabels.put(new Integer(11), "Ok");
		yesLabels.put(new Integer(12), "Ok");
		yesLabels.put(new Integer(13), "Ok");
		yesLabels.put(new Integer(14), "Да");
		yesLabels.put(new Integer(15), "Да");
		yesLabels.put(new Integer(16), "Подключить");
		yesLabels.put(new Integer(17), "Да");
		yesLabels.put(new Integer(18), "Да");
		yesLabels.put(new Integer(19), "Сохранить");
		yesLabels.put(new Integer(20), "Да");
		yesLabels.put(new Integer(22), "Удалить");
		yesLabels.put(new Integer(21), "Да");
		yesLabels.put(new Integer(24), "Повторить");
		yesLabels.put(new Integer(23), "Да");
		yesLabels.put(new Integer(25), "Подробнее");
		yesLabels.put(new Integer(26), "Подробнее");
		yesLabels.put(new Integer(27), "Создать");
		yesLabels.put(new Integer(30), "Подробнее");
		yesLabels.put(new Integer(28), "Подробнее");
		yesLabels.put(new Integer(31), "Ok");

		yesLabels.put(new Integer(32), "Подтвердить");
		yesLabels.put(new Integer(33), "Да");
		yesLabels.put(new Integer(34), "Сбросить");
		yesLabels.put(new Integer(35), "\u0412\u043ec\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c");
		yesLabels.put(new Integer(36), "SMS");
		yesLabels.put(new Integer(37), "Выбрать");
		yesLabels.put(new Integer(38), "Банк");
		yesLabels.put(new Integer(39), "Текст");
		yesLabels.put(new Integer(40), "Выбрать");
		yesLabels.put(new Integer(41), "Загрузить");
		yesLabels.put(new Integer(42), "Ok");
		yesLabels.put(new Integer(43), "Ok");
		yesLabels.put(new Integer(46), "Ok");
		yesLabels.put(new Integer(44), "Ok");

		noLabels.put(new Integer(-1), "Назад");
		noLabels.put(new Integer(0), "Назад");
		noLabels.put(new Integer(1), "Назад");
		noLabels.put(new Integer(256), "Назад");
		noLabels.put(new Integer(2), "Нет");
		noLabels.put(new Integer(3), "Нет");
		noLabels.put(new Integer(4), "Назад");
		noLabels.put(new Integer(5), "Нет");
		noLabels.put(new Integer(6), "Нет");
		noLabels.put(new Integer(7), "Нет");
		noLabels.put(new Integer(8), "Нет");
		noLabels.put(new Integer(9), "Нет");
		noLabels.put(new Integer(10), "Назад");
		noLabels.put(new Integer(11), "Нет");
		noLabels.put(new Integer(12), "Назад");
		noLabels.put(new Integer(13), "Нет");
		noLabels.put(new Integer(14), "Назад");
		noLabels.put(new Integer(15), "Назад");
		noLabels.put(new Integer(16), "Назад");
		noLabels.put(new Integer(17), "Назад");
		noLabels.put(new Integer(18), "Назад");
		noLabels.put(new Integer(19), "Назад");
		noLabels.put(new Integer(20), "Назад");
		noLabels.put(new Integer(22), "Назад");
		noLabels.put(new Integer(21), "Нет");
		noLabels.put(new Integer(24), "Назад");
		noLabels.put(new Integer(23), "Нет");
		noLabels.put(new Integer(25), "Назад");
		noLabels.put(new Integer(26), "Назад");
		noLabels.put(new Integer(27), "Назад");
		noLabels.put(new Integer(30), "Назад");
		noLabels.put(new Integer(28), "Назад");
		noLabels.put(new Integer(31), "Назад");

		noLabels.put(new Integer(32), "Назад");
		noLabels.put(new Integer(33), "Назад");
		noLabels.put(new Integer(34), "Назад");
		noLabels.put(new Integer(35), "Новый");
		noLabels.put(new Integer(36), "Выйти");
		noLabels.put(new Integer(37), "Назад");
		noLabels.put(new Integer(38), "Назад");
		noLabels.put(new Integer(39), "Назад");
		noLabels.put(new Integer(40), "Назад");
		noLabels.put(new Integer(41), "Нет");
		noLabels.put(new Integer(42), "Назад");
		noLabels.put(new Integer(43), "Назад");
		noLabels.put(new Integer(46), "Назад");
		noLabels.put(new Integer(44), "Назад");
	}
}
