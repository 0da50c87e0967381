/*
 * Runs a background worker that, each time it is woken, builds an XML request for the current
 * request type, encrypts it with a key made from the stored password hash and confirmation code,
 * and posts it over HTTP to up to four server addresses in turn, then hands the parsed reply to
 * the matching screen. Screens set requestType and the static extra fields, then call wakeUp; run
 * calls processResponse, which calls sendRequest, which in turn calls buildRequest and
 * encryptMessage. Confirmation and TPIN screens talk back to the waiting worker through
 * dialogState, confirmed and wait/notify on a thread object's monitor. For queued payments with
 * SMS enabled, the encrypted text can go out as SMS messages instead of HTTP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Thread for handling GPRS requests
 * <BR><BR>
 * This class performs all the network communication with the server.
 * The class builds and encrypts the requests, sends them,
 * obtains the server's response and passes the parsed data on
 * to the corresponding screens
 */
public final class ServerRequestThread extends Thread {

  /** The payload transmitted to the server */
  public String payload = "";
  /**
   * Connection for the current attempt. sendRequest nulls it after a normal close, so the cleanup
   * at the end of sendRequest closes only a connection left open by an exception.
   */
  private HttpConnection serviceConnection;
  private boolean running = true;
  /**
   * Picks the code for an IOException in sendRequest: 2 with the GPRS-settings message while
   * false, or 1 with the previous response text kept.
   */
  private boolean gprsError = false;
  /**
   * Controls what buildRequest writes, whether sendRequest encrypts, and which branch of
   * processResponse runs. Values of 100 or more go on the wire with 100 subtracted.
   */
  private int requestType;

  /** Declines the confirmation dialog, otherwise goes back */
  public MenuAction declineAction = new MenuAction("Назад") {
    public final void perform(int mid) {
      // dialogState 1 means the worker is parked in sendRequest waiting for the SMS answer.
      // Clearing confirmed and notifying under the thread's monitor releases it with a refusal.
      // Resetting dialogState keeps a later press from notifying again.
      if (ServerRequestThread.dialogState == 1) {
        synchronized (WalletMidlet.requestThread) {
          WalletMidlet.requestThread.confirmed = false;
          WalletMidlet.requestThread.notify();
          ServerRequestThread.dialogState = 0;
        }
        Navigator.goBack();

        return;
      }
      // Outside a confirmation, the action pops two screens.
      Navigator.goBack();
      Navigator.goBack();
    }
  };

  /** Accepts the confirmation dialog, otherwise restores or reloads the configuration */
  public MenuAction acceptAction = new MenuAction("Востановить") {
    public final void perform(int mid) {
      // Same handshake as declineAction, but it wakes the worker with confirmed set, so the queued
      // payments go out by SMS.
      if (ServerRequestThread.dialogState == 1) {
        synchronized (WalletMidlet.requestThread) {
          WalletMidlet.requestThread.confirmed = true;
          WalletMidlet.requestThread.notify();
          ServerRequestThread.dialogState = 0;
        }
        Navigator.goBack();

        return;
      }

      // Of the labels this file gives the action, only the initial one starts with these letters.
      // This branch restarts registration: stage "1", an empty password, a new payment menu, and
      // the settings form shown on top of it.
      if (this.label.startsWith("Во")) {
        Navigator.resetStack();
        WalletMidlet.profile.registrationState = "1";
        WalletMidlet.profile.password = "";
        Navigator.midlet.paymentMenu = new PaymentMenuForm(Theme.noLabel(1),
                                                     Theme.yesLabel(1));
        Navigator.show(Navigator.midlet.paymentMenu);
        Navigator.show(new PaymentSettingsForm(1));
        return;
      }
      // Any other label, such as the one set when configChanged is reported, clears history and
      // runs request type 17 on the worker behind the loading animation.
      Navigator.clearHistory();
      WalletMidlet.requestThread.setRequestType(17);
      WalletMidlet.requestThread.wakeUp();
      Navigator.midlet.loadingScreen.startAnimation();
    }
  };

  /**
   * Text of the last reply or error message. processResponse shows it, or rewrites it first for
   * some request types.
   */
  private String response;
  /**
   * Answer from the SMS confirmation dialog. acceptAction or declineAction writes it before
   * notifying the waiting worker.
   */
  private boolean confirmed = false;
  /** 1 while a confirmation dialog is waiting for an answer */
  public static int dialogState = 0;
  /**
   * Parser of the last reply. After a type 17 request, processResponse reads its oldProviders and
   * oldFormFields.
   */
  private XmlTokenParser parser;
  /**
   * Payload of the item last chosen at level "2" of the bank list. bankCodeAction copies it into
   * the payment form.
   */
  private static String selectedId = "";
  protected static TransactionRecord currentRecord;

  /**
   * Soft-key action of the bank list and its detail screen. A label starting with Да does nothing.
   * Any other label pops four screens and writes selectedId into element 7 of the screen then on
   * top, so that screen must be a PaymentScreen with a MaskedTextField at that index, or the casts
   * throw ClassCastException.
   */
  public static final MenuAction bankCodeAction = new MenuAction("") {
    public final void perform(int mid) {
      if (this.label.startsWith("Да")) {
        return;
      }
      Navigator.goBack();
      Navigator.goBack();
      Navigator.goBack();
      Navigator.goBack();
      ((MaskedTextField) ((PaymentScreen) Navigator.currentScreen()).items.elementAt(7))
          .setText(ServerRequestThread.selectedId);
    }
  };

  /**
   * When set at the end of a successful request, processResponse clears it and asks whether to
   * fetch a new configuration.
   */
  public boolean configChanged = false;
  /**
   * Shared inputs for buildRequest, set before wakeUp. What each one means depends on the type:
   * for 27 extraLevel and extraFilter are level and filter, for 28 they are from and to, and for
   * 30 they are amount and to-account.
   */
  public static String extraFilter;
  public static String extraLevel;
  public static String extraDir;
  public static String extraDate;

  public void setRequestType(int i) {
    requestType = i;
  }

  public ServerRequestThread() {

  }

  /**
   * Holds this thread's monitor except while waiting, so each notify runs exactly one
   * processResponse. A wakeUp made during processing blocks until the loop is back in wait(), and
   * then starts the next round. An InterruptedException just runs the check and a round again.
   */
  public synchronized void run() {
    while (running) {
      try {
        wait();
      } catch (InterruptedException ie) {}

      if (running) {
        processResponse();
      }
    }
  }

  /**
   * Wakes the worker for the request type set just before. Callers set requestType first, because
   * run reads it only after the notify.
   */
  public synchronized void wakeUp() {
    notify();
  }

  /**
   * Encrypts a message to be sent to the GPRS server
   * or to be transmitted through SMS
   * @param text The text to be encrypted
   * @return String encoded text
   */
  private static String encryptMessage(String text) {
    // The key is 24 bytes. Bytes 8 to 23 take the 16 bytes decoded from the stored password hex,
    // so that hex must decode to at least 16 bytes or arraycopy throws. The digest of the
    // confirmation code is then XORed over the front: with a 16-byte digest, bytes 0 to 7 are the
    // digest itself and bytes 8 to 15 are hash XOR digest.
    byte[] key = new byte[24];
    final byte[] passwordHash = WalletMidlet.hexToBytes(WalletMidlet.profile.password);
    System.arraycopy(passwordHash, 0, key, 8, 16);

    // XOR the key with the digest of the serial

    WalletMidlet.session.reset();
    WalletMidlet.session.update(WalletMidlet.profile.confirmCode.getBytes(), 0, WalletMidlet.profile.confirmCode.length());

    final byte[] codeDigest = WalletMidlet.session.digest();

    for (int i = 0; i < codeDigest.length; i++)
      {
        key[i] ^= codeDigest[i];
      }

    // The cipher is rebuilt on every call, so a changed password or confirmation code takes effect
    // with the next message.
    Navigator.midlet.cipher = new TripleDesCipher(key);

    int length = text.length();

    DataOutputStream dos = null;
    ByteArrayOutputStream baos = null;

    byte[] plain = new byte[0];

    try {
      // writeUTF puts a two-byte length before the modified UTF-8 bytes. The copy below drops
      // those two bytes so only the text itself is encrypted.
      baos = new ByteArrayOutputStream(length);
      dos = new DataOutputStream(baos);
      dos.writeUTF(text);
      dos.flush();
      dos.close();
      baos.flush();
      plain = baos.toByteArray();
      final byte[] stripped = new byte[plain.length - 2];
      System.arraycopy(plain, 2, stripped, 0, plain.length - 2);
      plain = stripped;
      baos.close();
    } catch (IOException e) {} finally {
      if (dos != null) {
        try {
          dos.flush();
          dos.close();
        } catch (IOException e) {}
      }

      if (baos != null) {
        try {
          baos.flush();
          plain = baos.toByteArray();
          final byte []stripped = new byte[plain.length - 2];
          System.arraycopy(plain, 2, stripped, 0, plain.length - 2);
          plain = stripped;
          baos.close();
        } catch (IOException e) {}
      }
    }


    // The cipher works on 8-byte blocks. For example, 13 text bytes round up to 16, and the three
    // extra bytes are filled with 32 (space); 16 bytes need no padding.
    length = plain.length;

    // pad with spaces to the cipher block size
    if (length % 8 != 0) {
      length += 8 - plain.length % 8;
    }


    byte[] padded = new byte[length];
    final byte[] encrypted = new byte[length];
    System.arraycopy(plain, 0, padded, 0, plain.length);

    for (int i = plain.length; i < length; i++) {
      padded[i] = 32;
    }

    // Each 8-byte block is encrypted into the same offset of the output, and the whole result is
    // returned as hex text.
    for (int offset = 0; offset < length; offset += 8) {
      Navigator.midlet.cipher.encryptBlock(padded, offset, encrypted, offset);
    }

    return WalletMidlet.bytesToHex(encrypted);
  }


  /**
   * Send a GPRS request and process the response
   * @param address The URL of the GPRS server
   * @return 0 on success, otherwise an error code
   */
  private int sendRequest(String address) {
    // Result codes: 0 for success, 5 when no connection could be made, 4 for an
    // IllegalArgumentException, 2 or 1 for an IOException depending on gprsError, 3 for a non-200
    // status, and 1 for anything else. response always holds the matching message.
    int err;

    // Resetting dialogState here keeps a value left over from an earlier dialog from making
    // acceptAction or declineAction notify the worker.
    dialogState = 0;
    Navigator.midlet.loadingScreen.statusText = "Шифрование данных ...";

    this.payload = buildRequest(this.requestType);

    // Type 10 (send queued payments) asks first whether to use SMS when the profile's useSms is
    // "1". The dialog labels are set to yes and no so acceptAction and declineAction take their
    // handshake path.
    if (10 == this.requestType && "1".equals(WalletMidlet.profile.useSms)) {
      dialogState = 1;
      this.acceptAction.label = "Да";
      this.declineAction.label = "Нет";
      MessageForm.show(TextItem.createText("Внимание !"),
               "Вы действительно хотите отправить платежи с помощью " + WalletMidlet.paymentQueue.queuedPayments.size() + " sms сообщений?",
               this.declineAction, this.acceptAction);

      try {
        // wait() needs this thread to hold requestThread's monitor, which it does when
        // requestThread is this worker, since run is synchronized. Waiting releases the monitor so
        // the dialog actions can enter their synchronized blocks and notify.
        WalletMidlet.requestThread.wait();
      } catch (InterruptedException ie) {}

      if (this.confirmed) {
        final int size = WalletMidlet.paymentQueue.queuedPayments.size();

        for (int y = 0; y < size; y++) {
          final CatalogEntry ce = (CatalogEntry)WalletMidlet.paymentQueue.queuedPayments.elementAt(y);
          // Only entries with fewer than two extras are sent by SMS. The others are skipped and
          // keep their status.
          if (ce.extras.size() < 2) {
            final StringBuffer ab = new StringBuffer();
            // The SMS payload is the pipe-joined fields; for example, record 5, provider 12,
            // amount 100 and name 123 give "5|12|100|123".
            ab.append(ce.recordNumber);
            ab.append("|");
            ab.append(ce.providerId);
            ab.append("|");
            ab.append(ce.amount);
            ab.append("|");
            ab.append(ce.name);
            this.payload = ab.toString();

            MessageConnection messageConn = null;
            try {
              messageConn = (MessageConnection)Connector.open(
                  "sms://+70000000000");

              final TextMessage message = (TextMessage)messageConn.newMessage(
                                              MessageConnection.TEXT_MESSAGE);

              // The message text is MW, then the phone number, then the hex cipher text, with no
              // separators.
              message.setPayloadText("MW" + WalletMidlet.profile.phoneNumber +
                                     this.encryptMessage(this.payload));
              messageConn.send(message);
              if (messageConn != null) {
                  messageConn.close();
              }
              // Status 2 marks the entry as sent. buildRequest picks status-2 entries from
              // paymentHistory for request type 110.
              ce.status = 2;
            } catch(Exception e) {
              WalletMidlet.closeQuietly(messageConn);
            }

          }
        }

        // There is no server reply on this path, so an empty array is parsed to set response.
        // Returning 0 stops processResponse from trying further addresses.
        this.parser = new XmlTokenParser(this.requestType);
        this.response = this.parser.parseResponse("".getBytes());
        return 0;
      }

      // If the SMS send was refused, the method falls through to the normal HTTP send with the
      // usual header.
      this.payload = "Phone" + WalletMidlet.profile.phoneNumber + "\n" + this.encryptMessage(this.payload);

    } else if (this.requestType != 20 && this.requestType != 120) {
      // Every type except 20 and 120 is wrapped as Phone plus the number, a newline, then the
      // encrypted hex. Types 20 and 120 are posted as plain XML.
      this.payload = "Phone" + WalletMidlet.profile.phoneNumber + "\n" + this.encryptMessage(this.payload);
    }

    OutputStream sendingStream = null;
    InputStream receivingStream = null;

    try {
      byte []sendingBytes = null;
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;

      Navigator.midlet.loadingScreen.statusText = "Отсылка данных ...";
      LoadingScreen.direction = 1;

      String param = this.payload;
      int mm = param.length();

      // writeUTF throws an IOException for text over 65535 encoded bytes. The inner try has no
      // catch, so that exception reaches the outer handler and the result is err 2.
      try {
        baos = new ByteArrayOutputStream(mm);
        dos = new DataOutputStream(baos);
        dos.writeUTF(param);
      } finally {
        if (dos != null) {
          try {
            dos.flush();
            dos.close();
          } catch (IOException e) {}
        }

        if (baos != null) {
          try {
            baos.flush();
            sendingBytes = baos.toByteArray();
            baos.close();
          } catch (IOException e) {}
        }
      }

      // A non-HTTP address would fail this cast with ClassCastException, which the Throwable
      // handler turns into err 1.
      this.serviceConnection =
          (HttpConnection)Connector.open(address,
                                         Connector.READ_WRITE,
                                         true);
      this.serviceConnection.setRequestMethod(HttpConnection.POST);
      // The length excludes the two-byte writeUTF prefix, matching the loop below that starts
      // sending at index 2.
      this.serviceConnection.setRequestProperty(
          "Content-Length",
          Integer.toString(sendingBytes.length - 2));
      this.serviceConnection.setRequestProperty("Content-Type",
          "text/html");

      sendingStream = this.serviceConnection.openOutputStream();

      // skip the two length bytes written by writeUTF
      for (int countSending = 2; countSending < sendingBytes.length; countSending++) {
        sendingStream.write(sendingBytes[countSending]);
      }

      sendingStream.flush();
      sendingStream.close();
      sendingStream = null;

      // Traffic counters are kept as decimal strings. A counter that doesn't parse throws
      // NumberFormatException, an IllegalArgumentException, which gives err 4.
      WalletMidlet.trafficStats.trafficOut =
          "" +
          (Integer.parseInt(WalletMidlet.trafficStats.trafficOut) + sendingBytes.length -
           2);
      WalletMidlet.trafficStats.requestSave();
      Navigator.midlet.loadingScreen.statusText = "Получение ...";
      LoadingScreen.direction = -1;

      receivingStream = this.serviceConnection.openInputStream();

      // Any status other than 200 is signalled with IllegalAccessException, so its own handler can
      // report it as err 3.
      if (this.serviceConnection.getResponseCode() !=
          HttpConnection.HTTP_OK) {
        throw new IllegalAccessException();
      }

      // getLength returns -1 when the length is not known. The body is then read to end of stream
      // and wrapped in a ByteArrayInputStream, so the fixed-size read below works in both cases.
      int countLoading =
          (int)this.serviceConnection.getLength();
      // with no length given (a chunked reply), the reply is read to its end
      if (countLoading < 0) {
        baos = new ByteArrayOutputStream();
        for (int ch = receivingStream.read(); ch != -1; ch = receivingStream.read()) {
          baos.write(ch);
        }
        receivingStream.close();
        countLoading = baos.size();
        receivingStream = new ByteArrayInputStream(baos.toByteArray());
      }
      // When the body is empty, rd has length 0: the read loop and the inbound traffic update are
      // skipped, and the parser gets an empty array.
      final byte []rd = new byte[countLoading];

      if (countLoading > 0) {
        int qw = 0;

        while (true) {
          // read may return fewer bytes than asked, so the loop keeps going until countLoading
          // bytes are in. An early end of stream throws IOException, which gives err 2.
          final int read = receivingStream.read(rd, qw, countLoading - qw);
          if (read < 0) {
            throw new IOException();
          }
          qw += read;

          if (qw >= countLoading) {
            break;
          }
        } receivingStream.close();


        WalletMidlet.trafficStats.trafficIn =
          "" +
          (Integer.parseInt(WalletMidlet.trafficStats.trafficIn) +
           countLoading);
        WalletMidlet.trafficStats.requestSave();
      }

      // The connection is closed and nulled here so the cleanup below doesn't close it a second
      // time.
      this.serviceConnection.close();
      this.serviceConnection = null;

      this.parser = new XmlTokenParser(this.requestType);
      this.response = this.parser.parseResponse(rd);
      err = 0;
    } catch (ConnectionNotFoundException cnfe) {
      this.response = "Невозможно соеденится с " + address;
      err = 5;
    } catch (IllegalArgumentException iae) {
      this.response = "Ошибка в параметрах запроса к" + address;
      err = 4;
    } catch (IOException ioe) {

      if (!this.gprsError) {
        this.response = "Проверьте настройки GPRS !";
        err = 2;
      } else {
        err = 1;
      }
    } catch (IllegalAccessException iae) {
      this.response = "Повторите запрос позже";
      err = 3;
    } catch (Throwable ioe) {
      err = 1;
      this.response = "Проверьте настройки GPRS !";
    }

    // Closes whatever an exception left open; streams and connection already handled on the
    // success path are null by now.
    try {

      if (receivingStream != null) {
        receivingStream.close();
      }

      if (sendingStream != null) {
        sendingStream.close();
      }

      if (this.serviceConnection != null) {
        this.serviceConnection.close();
      }
    } catch (IOException ioe) {}

    return err;
  }


  /**
   * Sends the current request and processes the server's response,
   * there might be errors or need to show alert messages
   */
  private void processResponse() {

    // Every request needs a password and phone number, and every type except 20 also needs the
    // confirmation code, because encryptMessage builds its key from it. If any is empty, nothing
    // is sent.
    if ("".equals(WalletMidlet.profile.password)

       || "".equals(WalletMidlet.profile.phoneNumber)

        ||
           (this.requestType != 20 && "".equals(WalletMidlet.profile.confirmCode))) {
      Navigator.midlet.loadingScreen.stopAnimation();
      Navigator.showAlert("Ошибка!!!",
            "Заполните поля в авторизации телефон/пароль/код потверждения!",
            9000,
            AlertType.ERROR);
      return;
    }

    // For service id 1003, types 10 and 3 first ask for a TPIN on a screen in state 43.
    // buildRequest sends the TPIN only when it is above 0.
    if (WalletMidlet.profile.serviceId == 1003 &&
        (this.requestType == 10 || this.requestType == 3)) {
      final ListScreen sf =
          new MenuScreen(TextItem.createText("TPIN"));
      sf.addItem(new TextItem("Введите секретный TPIN"));
      sf.addItem(new MaskedTextField("\\d+", 5));

      sf.state =
          43;

      sf.keyHandler.setSoftKey(Theme.noLabel(sf.state),
                                    MenuAction.KIND_LABEL);

      sf.keyHandler.setSoftKey(Theme.yesLabel(sf.state),
                                    MenuAction.KIND_ACTION);
      Navigator.show(sf);

      try {
        // wait() releases this thread's monitor, so the TPIN screen can store the value and wake
        // the worker.
        wait();
      } catch (InterruptedException e) {}

      // If tpin is still 0 after waking, the request is dropped without contacting the server.
      if (0 == WalletMidlet.profile.tpin) {
        Navigator.midlet.loadingScreen.stopAnimation();
        return;
      }
    }

    // try each server address in turn until one succeeds
    if (this.sendRequest("http://app1.gateway.example/term2/xmlutf.jsp") != 0
        && this.sendRequest("http://app1.gateway.example:8080/term2/xmlutf.jsp") != 0
        && this.sendRequest("http://www.gateway.example/term2/xmlutf.jsp") != 0
        && this.sendRequest("http://www.payments.example/term2/xmlutf.jsp") != 0) {
      // Reached only when all four addresses failed; response holds the message from the last
      // attempt.
      Navigator.midlet.loadingScreen.stopAnimation();

      // A profile whose registrationState is "" or "0" is offered SMS registration in a dialog in
      // state 36. Registered profiles see the error text.
      if ("".equals(WalletMidlet.profile.registrationState)) {
        MessageForm.show(TextItem.
                               createText("Внимание !"),
                               "у вас проблемы с GPRS, хотители зарегистрироваться через SMS?",
                               Theme.noLabel(36),
                               Theme.yesLabel(36),
                               36);
      } else if ("0".equals(WalletMidlet.profile.registrationState)) {
        MessageForm.show(TextItem.
                               createText("Внимание !"),
                               "у вас проблемы с GPRS, хотители зарегистрироваться через SMS?",
                               Theme.noLabel(36),
                               Theme.yesLabel(36),
                               36);
      } else {
        Navigator.showAlert(
            "Ошибка!!!",
            this.response,
            9000, AlertType.ERROR);
      }

      // tpin is reset on both the failure and success paths, so one TPIN serves a single request.
      WalletMidlet.profile.tpin = 0;
      return;
    }

    WalletMidlet.profile.tpin = 0;
    Navigator.midlet.loadingScreen.stopAnimation();

    // Types 3, 110, 17, 8, 31 and 33 fall through to the shared tail, which may ask about a new
    // configuration and then shows response. So does type 20 when the reply is neither OK nor 299.
    // Types 120, 27, 28 and 34 return early, and any other type clears history first.
    if (this.requestType == 3) {
      // shown once below, with the warning when the balance is zero
    } else if (this.requestType == 110) {
      ((TransactionListForm)Navigator.currentScreen()).
          loadItems();
    } else if (this.requestType == 17) {
      // With providers already stored, only comment and discount are copied from each parsed
      // provider onto the stored one with the same number. Unmatched parsed entries are dropped
      // when the list is cleared.
      if (WalletMidlet.providerStore.providers.size() !=
          0) {
        for (int c = 0; c < this.parser.oldProviders.size(); c++) {
          final BillRecord qe =
              (BillRecord)this.parser.oldProviders.
              elementAt(c);

          for (int d = 0; d < WalletMidlet.providerStore.providers.size(); d++) {
            final BillRecord qe1 =
                (BillRecord)
                WalletMidlet.providerStore.providers.elementAt(d);

            if (qe.number == qe1.number) {
              qe1.comment = qe.comment;
              qe1.discount = qe.discount;
              break;
            }
          }

        }
        this.parser.oldProviders.removeAllElements();
      } else {
        // With no stored providers, the parsed provider and form-field lists are adopted as they
        // are.
        WalletMidlet.providerStore.providers =
            this.parser.oldProviders;
        WalletMidlet.providerStore.formFields =
            this.parser.oldFormFields;
      }
    } else if (this.requestType == 8) {
      Navigator.show(
          new TransactionListForm(false,
          8));
    } else if (this.requestType == 31) {
      Navigator.show(
          new TransactionListForm(false,
          8));
    } else if (this.requestType == 20) {
      // For type 20 an OK reply shows the instruction for 9 seconds, then the midlet exits. A
      // "299" reply shows a dialog in state 35.
      if (this.response.trim().equals("OK")) {
        this.response =
            "Дождитесь СМС с кодом подтверждения и вновь запустите приложение";
        Navigator.showAlert(
            "Результат",
            this.response,
            9000,
            AlertType.INFO);
        try {
          Thread.sleep(9000);
        } catch (InterruptedException iex) {}

        Navigator.midlet.notifyDestroyed();
        return;
      } else if (this.response.trim().equals("299")) {
        MessageForm.show(
            TextItem.createText(
                "Внимание !"),
            "Такой пользователь уже зарегистрирован в системе!",
            Theme.noLabel(35),
            Theme.yesLabel(35), 35);
        return;
      } else {
        // Other replies are looked up in errorMessages by their trimmed text, and the shared tail
        // then shows the raw response as well.
        Navigator.showAlert("Результат",
                              (String)WalletMidlet.errorMessages.
                              get(this.response.trim()),
            1000, AlertType.INFO);
      }
    } else if (this.requestType == 120) {
      if (this.response.trim().equals("OK")) {
        // On OK the stored password is replaced by its hashed form. The menu is rebuilt whatever
        // the reply was.
        WalletMidlet.profile.password =
            PinScreen.hashPin(WalletMidlet.profile.password);
        this.response =
            "Вы успешно зарегистрированы в системе.";
      }
      Navigator.resetStack();
      Navigator.midlet.paymentMenu = new
          PaymentMenuForm(Theme.noLabel(1),
                          Theme.yesLabel(1));
      Navigator.show(Navigator.midlet.paymentMenu);

      Navigator.showAlert("Результат", this.response, 9000, AlertType.INFO);
      return;
    } else if (this.requestType == 27) {
        // The bank list drills down one level per request. Each selection stores the item payload
        // as extraFilter, raises extraLevel and repeats request type 27.
        final ListScreen fss = new MenuScreen(TextItem.createText("Банки")) {
          public final void keyPressed(int ii) {
            // The left soft key lowers the level by one; super.keyPressed then handles the key as
            // usual.
            if (ii == keySoftLeft) {
              ServerRequestThread.
                  extraLevel = ""+(Integer.parseInt(ServerRequestThread.extraLevel) - 1);
            } else if (ii == keyFire || ii == keyEnter) {
              // At level "2" nothing more is fetched. The chosen id is kept in selectedId and a
              // detail screen offers bankCodeAction to take it back to the payment form.
              if ("2".equals(ServerRequestThread.extraLevel)) {
                ServerRequestThread.selectedId = (String) currentItem().getPayload();
                final ListScreen sf =
                    new MenuScreen(TextItem.createText("Подробно"));
                sf.addItem(new MultiLineTextItem(
                    "ИД: " + ServerRequestThread.selectedId + "\n" + currentItem().getName()));

                sf.keyHandler.setSoftKey(ServerRequestThread.
                    bankCodeAction, MenuAction.KIND_ACTION);
                sf.keyHandler.setSoftKey(
                    WalletMidlet.backCommand, MenuAction.KIND_LABEL);
                Navigator.show(sf);
                return;
              }
              ServerRequestThread.
                  extraFilter = (String) currentItem().getPayload();
              ServerRequestThread.
                  extraLevel = ""+(Integer.parseInt(ServerRequestThread.extraLevel) + 1);
              WalletMidlet.requestThread.setRequestType(27);
              WalletMidlet.requestThread.wakeUp();
              Navigator.midlet.loadingScreen.startAnimation();
              return;
            }
            super.keyPressed(ii);
          }
        };

        // The label is Далее, or Код at level "2"; neither starts with Да, so bankCodeAction acts
        // when pressed from this list.
        ServerRequestThread.bankCodeAction.label = "Далее";
        if ("2".equals(extraLevel)) {
          ServerRequestThread.bankCodeAction.label = "Код";
        }

        fss.keyHandler.setSoftKey(ServerRequestThread.
            bankCodeAction, MenuAction.KIND_ACTION);
        fss.keyHandler.setSoftKey(ServerRequestThread.bankCodeAction,
            MenuAction.KIND_VALUE);
        fss.keyHandler.setSoftKey(WalletMidlet.backCommand, MenuAction.KIND_LABEL);
        // queue holds the payloads and history holds the names at the same indexes, so history
        // must have at least as many elements as queue.
        for (int i = 0; i < WalletMidlet.queue.size(); i++) {
          final IconItem ssd = new IconItem((String)
              WalletMidlet.history.elementAt(i));
          ssd.setData(WalletMidlet.queue.elementAt(i));
          fss.addItem(ssd);
        }
        Navigator.show(fss);
      return;
    } else if (this.requestType == 28) {
      Navigator.show(
          BillsScreen.buildBillList(

          WalletMidlet.history, 0));
      return;
    } else if (this.requestType == 33) {
      Navigator.show(
          BillsScreen.buildBillList(

          WalletMidlet.billStore.billsList, 1));
    } else if (this.requestType == 34) {
    // The wallet list uses state 42 for its soft keys. Each walletNames key becomes an item's data
    // and its value becomes the shown name, in whatever order the table gives its keys.
    final ListScreen fss = new MenuScreen(TextItem.createText("Кошельки"));
      fss.state = 42;
      fss.keyHandler.setSoftKey(Theme.
                                    noLabel(fss.state),
                                    MenuAction.KIND_LABEL);
      fss.keyHandler.setSoftKey(
          Theme.yesLabel(fss.state),
          MenuAction.KIND_ACTION);

      String s;
      IconItem ssd;
      for (Enumeration e = WalletMidlet.walletNames.
           keys();
           e.hasMoreElements(); ) {
        s = (String) e.nextElement();
        (ssd = new
            IconItem((String)WalletMidlet.walletNames.get(s))).
            setData(s);
        fss.addItem(ssd);
      }

      Navigator.show(fss);
      return;
    } else {
      Navigator.clearHistory();
    }

    // The configuration question is shown before the result alert.
    if (this.configChanged) {
      Navigator.clearHistory();
      this.configChanged = false;
      this.acceptAction.label = "Получить";
      MessageForm.show(TextItem.
                             createText("Внимание !"),
                             "Получить с сервера новую конфигурацию ?",
                             Theme.noLabel(41),
                             Theme.yesLabel(41), 41);
    }


    // A zero balance puts the top-up warning ahead of the result text.
    if (0 == WalletMidlet.balance) {
      this.response =
          "ВНИМАНИЕ!!!\nПополните баланс!!!\n" +
          this.response;
    }

    Navigator.showAlert("Результат", this.response,
        4000, AlertType.INFO);
  }


  /**
   * Create the request for the server according to the specified
   * request type
   * @param ii The type of request to send to the server
   * @return String The text of the request
   */
  private static String buildRequest(int ii) {
    // login and phone both come from the phone number, login trimmed and phone untrimmed. serial
    // is the trimmed confirmation code.
    String password, login, phone, serial;
    password = WalletMidlet.profile.password;
    login = WalletMidlet.profile.phoneNumber.trim();
    phone = WalletMidlet.profile.phoneNumber;
    serial = WalletMidlet.profile.confirmCode.trim();

    final StringBuffer ab = new StringBuffer();

    ab.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    ab.append("<request>");
    ab.append(" <protocol-version>4.00</protocol-version>");
    // Types of 100 or more go out with 100 subtracted, so 110 is sent as 10 and 120 as 20. The two
    // differ from their base types only in the body built below.
    ab.append(" <request-type>" + (ii >= 100 ? ii - 100 : ii) +
              "</request-type>");
    // password-md5 carries the stored password field for every request type.
    ab.append(" <extra name=\"password-md5\">" + password +
              "</extra>");

    // The registration types 20 and 120 carry no terminal, login, serial or software-version
    // fields.
    if (ii != 20 && ii != 120) {
      ab.append(" <terminal-id>" + login + "</terminal-id>");
      ab.append(" <extra name=\"login-id\">" + login +
                "</extra>");
      ab.append(" <extra name=\"serial\">" + serial +
                "</extra>");
      ab.append(" <extra name=\"client-software\">" +
                StorageThread.version + "</extra>");
    }

    // Types 10 and 3 send the TPIN instead of the password field, and only when one was entered.
    // Every other type repeats the password under the name password.
    if (ii == 10 || ii == 3) {
      if (WalletMidlet.profile.tpin > 0) {
        ab.append(" <extra name=\"tpin\">" + WalletMidlet.profile.tpin +

                  "</extra>");
      }

    } else {
      ab.append(" <extra name=\"password\">" +
                password + "</extra>");
    }


    // Types 17, 8, 31 and 3 share a from and to block with the profile's service id as source and
    // zeros elsewhere.
    if (ii == 17 || ii == 8 || ii == 31 || ii == 3) {
      ab.append("<from>");
      ab.append(" <service-id>" + WalletMidlet.profile.serviceId +
                "</service-id>");
      ab.append(" <account-number>0</account-number>");
      ab.append("</from>");
      ab.append(" <to>");
      ab.append(" <service-id>0</service-id>");
      ab.append(" <account-number>0</account-number>");
      ab.append("</to>");

      if (17 == ii) {
        ab.append("  <extra name=\"Full\">1</extra>");
        ab.append("  <extra name=\"with_folder" + "\">1</" +
                  "extra>");
      }

      // extraDate is sent as both date-from and date-to, so these requests cover a single date.
      if (ii == 8 || ii == 31) {
        ab.append("  <extra name =\"terminal\">" +
                  phone.trim() + "</extra>");
        ab.append("  <extra name=\"date-from\">" +
                  extraDate.trim() + "</extra>");
        ab.append("  <extra name=\"date-to\">" +
                  extraDate.trim() + "</extra>");
      }

    } else {

      // Type 10 sends the whole payment queue. Type 110 sends only history entries with status 2,
      // such as those marked after an SMS send.
      if (ii == 10 || ii == 110) {
        Vector vv;

        if (ii == 10) {
          vv = WalletMidlet.paymentQueue.queuedPayments;
        } else {
          vv = new Vector();

          for (int c = 0; c < WalletMidlet.paymentHistory.payments.size(); c++) {
            if (((CatalogEntry)WalletMidlet.paymentHistory.payments.elementAt(c)).status ==
                2) {
              vv.addElement(WalletMidlet.paymentHistory.payments.elementAt(c));
            }
          }
        }

        // Type 110 wraps its payments in a status element. Type 10 first adds device and counter
        // extras, then an auth element, both with count equal to the number of payments.
        if (ii == 110) {
          ab.append("  <status count=\"" + vv.size() +
                    "\" to-amount=\"" + 0 + "\">");
        } else {

          // The cell extra is left out while cellId is -1 or lower.
          if (WalletMidlet.cellId > -1) {
            ab.append(
                "  <extra name=\"cell\">" + WalletMidlet.cellId +
                "</extra>");
          }
          ab.append(
              "  <extra name=\"mob_platform\">" +
              System.getProperty("microedition.platform") +
              "</extra>");
          ab.append(
              "  <extra name=\"mob_profiles\">" +
              System.getProperty(
              "microedition.profiles") +
              "</extra>");
          ab.append(
              "  <extra name=\"mob_config\">" +
              System.getProperty(
              "microedition.configuration") +
              "</extra>");
          ab.append(
              "  <extra name=\"mob_enc\">" +
              System.getProperty(
              "microedition.encoding") +
              "</extra>");
          ab.append("  <extra name=\"mob_memory\">" +
                    Runtime.getRuntime().totalMemory() +
                    "</extra>");
          ab.append("  <extra name=\"mob_totalS\">" +
                    WalletMidlet.paymentHistory.payments.size() + "</" + "extra>");
          ab.append("  <extra name=\"mob_totalQ\">" +
                    WalletMidlet.paymentQueue.queuedPayments.size() + "</" + "extra>");

          ab.append("  <auth count=\"" + vv.size() +
                    "\" to-amount=\"" + 0 + "\">");
        }

        for (int c = 0; c < vv.size(); c++) {
          final CatalogEntry tc =
              (CatalogEntry)vv.elementAt(c);

          ab.append("  <payment>");

          ab.append
              ("    <transaction-number>" +
               tc.recordNumber +
               "</transaction-number>");

          // Only type 10 sends amounts, provider, account and extras for each payment; type 110
          // sends just the transaction numbers.
          if (ii == 10) {
            ab.append("  <from>");
            ab.append(" <service-id>" + WalletMidlet.profile.serviceId +
                      "</service-id>");
            ab.append
                ("    <amount>" + tc.amount +
                 "</amount>");
            ab.append("   </from>");
            ab.append("   <to>");
            ab.append
                ("     <amount>" + tc.creditedAmount +
                 "</amount>");
            ab.append
                ("      <service-id>" + tc.providerId +
                 "</service-id>");
            ab.append
                ("      <account-number>" + tc.name +
                 "</account-number>");
            ab.append("    </to>");

            // Every extra of the entry becomes a name and value pair; both are cast to String, so
            // a non-string key or value throws.
            for (Enumeration ve =
                 tc.extras.keys();
                 ve.hasMoreElements(); ) {
              final String o =
                  (String)ve.nextElement();
              final String m =
                  (String)tc.extras.
                  get(o);
              ab.append
                  ("        <extra name=\"" + o + "\">" +
                   m + "</extra>");
            }
          }
          ab.append("  </payment>");
        }

        if (ii == 110) {
          ab.append("  </status>");
        } else {
          ab.append("  </auth>");
        }
      } else if (ii == 27) {
        // Type 27 sends the bank list level and the filter picked at the previous level.
        ab.append
            ("  <extra name=\"level\">" +
             extraLevel + "</extra>");
        ab.append
            ("  <extra name=\"filter\">" +
             extraFilter + "</extra>");
      } else if (ii == 28) {
        // Types 28, 29 and 30 reuse the static extra fields under their own element names.
        ab.append("  <extra name=\"dir\">" +
                  extraDir + "</extra>");
        ab.append("  <extra name=\"from\">" +
                  extraLevel + "</extra>");
        ab.append("  <extra name=\"to\">" +
                  extraFilter + "</extra>");
      } else if (ii == 29) {
        ab.append("  <extra name=\"status\">" +
                  extraDir + "</extra>");
        ab.append("  <extra name=\"bill-id\">" +
                  extraFilter + "</extra>");
        } else if (ii == 30) {
            ab.append("  <extra name=\"comment\">" +
                      extraDir + "</extra>");
            ab.append("  <extra name=\"to-account\">" +
                      extraFilter + "</extra>");
            ab.append("  <extra name=\"amount\">" +
                      extraLevel + "</extra>");
            ab.append("  <extra name=\"trm-id\">" +
                      extraDate + "</extra>");

            // The SMS alarm flag is added only while the notify checkbox on the bills screen is
            // checked.
            if (BillsScreen.notifyCheck.checked) {
                ab.append("  <extra name=\"ALARM_SMS\">1</extra>");
            }
        } else if (ii == 33) {
            ab.append("<bills-list>\n");

            // Each stored bill is identified to the server by its timestamp.
            for (int i = 0; i < WalletMidlet.billStore.billsList.size(); i++) {
                final TransactionRecord tr = ((TransactionRecord) WalletMidlet.billStore
                        .billsList.elementAt(i));

                ab.append(" <bill id=\"");
                ab.append("" + tr.timestamp);
                ab.append("\" />\n");
            }
            ab.append("</bills-list>\n");

        } else if (ii == 20) {

            // The ref extra is sent only when StorageThread.title is not empty.
            if (!StorageThread.title.equals("")) {
                ab.append("  <extra name=\"ref\">" +
                          StorageThread.title + "</extra>");
            }

            // An empty or null ownerId is set to "1" before sending, and the change stays in
            // WalletMidlet.ownerId for later requests.
            if (null == WalletMidlet.ownerId || "".equals(WalletMidlet.ownerId)) {
              WalletMidlet.ownerId = "1";
            }

            ab.append("  <extra name=\"medved\">" +
                      WalletMidlet.ownerId.trim() + "</extra>");

            // forAccept is 0 for type 20 and 1 for type 120, which also sends the confirmation
            // code as acceptCode.
            ab.append("  <extra name=\"forAccept\">0</extra>");
            ab.
                append
                ("  <extra name=\"phone\">" +
                 WalletMidlet.profile.phoneNumber + "</extra>");
        } else if (ii == 120) {
            ab.
                append
                ("  <extra name=\"phone\">" +
                 WalletMidlet.profile.phoneNumber + "</extra>");
            ab.
                append
                ("  <extra name=\"acceptCode\">" +
                 WalletMidlet.profile.confirmCode + "</extra>");
            ab.
                append("  <extra name=\"forAccept\">1</extra>");
        }
      }
      // Every request type ends with the closing request element; types with no branch above send
      // only the header fields.
      ab.append("</request>");

      return ab.toString();
    }

}
