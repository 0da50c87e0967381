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
import javax.microedition.midlet.MIDlet;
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
  private HttpConnection serviceConnection;
  private boolean running = true;
  private boolean gprsError = false;
  private int requestType;

  /** Declines the confirmation dialog, otherwise goes back */
  public MenuAction zero = new MenuAction("Назад") {
    public final void perform(int mid) {
      if (ServerRequestThread.dialogState == 1) {
        synchronized (mp.requestThread) {
          mp.requestThread.confirmed = false;
          mp.requestThread.notify();
          ServerRequestThread.dialogState = 0;
        }
        Navigator.back();

        return;
      }
      Navigator.back();
      Navigator.back();
    }
  };

  /** Accepts the confirmation dialog, otherwise restores or reloads the configuration */
  public MenuAction one = new MenuAction("Востановить") {
    public final void perform(int mid) {
      if (ServerRequestThread.dialogState == 1) {
        synchronized (mp.requestThread) {
          mp.requestThread.confirmed = true;
          mp.requestThread.notify();
          ServerRequestThread.dialogState = 0;
        }
        Navigator.back();

        return;
      }

      if (this.label.startsWith("Во")) {
        Navigator.reset();
        mp.profile.registrationMode = "1";
        mp.profile.password = "";
        Navigator.app.menuForm = new PaymentMenuForm(Theme.noLabel(1),
                                                     Theme.yesLabel(1));
        Navigator.show(Navigator.app.menuForm);
        Navigator.show(new PaymentSettingsForm(1));
        return;
      }
      Navigator.home();
      mp.requestThread.setRequestType(17);
      mp.requestThread.wakeUp();
      Navigator.app.loadingScreen.showLoading();
    }
  };

  private String response;
  private boolean confirmed = false;
  /** 1 while a confirmation dialog is waiting for an answer */
  public static int dialogState = 0;
  private ResponseParser parser;
  private static String selectedId = "";
  protected static TransactionRecord currentRecord;

  public static final MenuAction two = new MenuAction("") {
    public final void perform(int mid) {
      if (this.label.startsWith("Да")) {
        return;
      }
      Navigator.back();
      Navigator.back();
      Navigator.back();
      Navigator.back();
      ((EditField) ((EditForm) Navigator.current()).items.elementAt(7))
          .setValue(ServerRequestThread.selectedId);
    }
  };

  public boolean configChanged = false;
  public static String extraFilter;
  public static String extraLevel;
  public static String extraDir;
  public static String extraDate;

  public void setRequestType(int i) {
    requestType = i;
  }

  public ServerRequestThread() {

  }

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

  public synchronized void wakeUp() {
    notify();
  }

  /**
   * Encrypts a message to be sent to the GPRS server
   * or to be transmitted through SMS
   * @param password The text to be encrypted
   * @return String encoded text
   */
  private static String encryptMessage(String password) {
    byte[] aa = new byte[24];
    final byte[] cc = mp.hexToBytes(mp.profile.password);
    System.arraycopy(cc, 0, aa, 8, 16);

    // XOR the key with the digest of the serial

    mp.digest.reset();
    mp.digest.update(mp.profile.serial.getBytes(), 0, mp.profile.serial.length());

    final byte[] yy = mp.digest.doFinal();

    for (int xx = 0; xx < yy.length; xx++)
      {
        aa[xx] ^= yy[xx];
      }

    Navigator.app.cipher = new TripleDesCipher(aa);

    String uu = password;
    int mm = uu.length();

    DataOutputStream dos = null;
    ByteArrayOutputStream baos = null;

    byte[] vv = new byte[0];

    try {
      baos = new ByteArrayOutputStream(mm);
      dos = new DataOutputStream(baos);
      dos.writeUTF(uu);
      dos.flush();
      dos.close();
      baos.flush();
      vv = baos.toByteArray();
      final byte[] bb = new byte[vv.length - 2];
      System.arraycopy(vv, 2, bb, 0, vv.length - 2);
      vv = bb;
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
          vv = baos.toByteArray();
          final byte []bb = new byte[vv.length - 2];
          System.arraycopy(vv, 2, bb, 0, vv.length - 2);
          vv = bb;
          baos.close();
        } catch (IOException e) {}
      }
    }


    mm = vv.length;

    // pad with spaces to the cipher block size
    if (mm % 8 != 0) {
      mm += 8 - vv.length % 8;
    }


    byte[] nn = new byte[mm];
    final byte[] ll = new byte[mm];
    System.arraycopy(vv, 0, nn, 0, vv.length);

    for (int ii = vv.length; ii < mm; ii++) {
      nn[ii] = 32;
    }

    for (int aaa = 0; aaa < mm; aaa += 8) {
      Navigator.app.cipher.encryptBlock(nn, aaa, ll, aaa);
    }

    return mp.bytesToHex(ll);
  }


  /**
   * Send a GPRS request and process the response
   * @param address The URL of the GPRS server
   * @return 0 on success, otherwise an error code
   */
  private int sendRequest(String address) {
    int err;

    dialogState = 0;
    Navigator.app.loadingScreen.indicatorText = "Шифрование данных ...";

    this.payload = buildRequest(this.requestType);

    if (10 == this.requestType && "1".equals(mp.profile.smsEnabled)) {
      dialogState = 1;
      this.one.label = "Да";
      this.zero.label = "Нет";
      con.show(TextItem.createText("Внимание !"),
               "Вы действительно хотите отправить платежи с помощью " + mp.queue.payments.size() + " sms сообщений?",
               this.zero, this.one);

      try {
        mp.requestThread.wait();
      } catch (InterruptedException ie) {}

      if (this.confirmed) {
        final int size = mp.queue.payments.size();

        for (int y = 0; y < size; y++) {
          final CatalogEntry ce = (CatalogEntry)mp.queue.payments.elementAt(y);
          if (ce.extras.size() < 2) {
            final StringBuffer ab = new StringBuffer();
            ab.append(ce.recordNumber);
            ab.append("|");
            ab.append(ce.categoryId);
            ab.append("|");
            ab.append(ce.code);
            ab.append("|");
            ab.append(ce.name);
            this.payload = ab.toString();

            try {
              final MessageConnection messageConn = (MessageConnection)Connector.open(
                  "sms://+70000000000");

              final TextMessage message = (TextMessage)messageConn.newMessage(
                                              MessageConnection.TEXT_MESSAGE);

              message.setPayloadText("MW" + mp.profile.phone +
                                     this.encryptMessage(this.payload));
              messageConn.send(message);
              if (messageConn != null) {
                  messageConn.close();
              }
              ce.kind = 2;
            } catch(Exception e) {}

          }
        }

        this.parser = new ResponseParser(this.requestType);
        this.response = this.parser.parse("".getBytes());
        return 0;
      }

      this.payload = "Phone" + mp.profile.phone + "\n" + this.encryptMessage(this.payload);

    } else if (this.requestType != 20 && this.requestType != 120) {
      this.payload = "Phone" + mp.profile.phone + "\n" + this.encryptMessage(this.payload);
    }

    OutputStream sendingStream = null;
    InputStream receivingStream = null;

    try {
      byte []sendingBytes = null;
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;

      Navigator.app.loadingScreen.indicatorText = "Отсылка данных ...";
      LoadingScreen.direction = 1;

      String param = this.payload;
      int mm = param.length();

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

      this.serviceConnection =
          (HttpConnection)Connector.open(address,
                                         Connector.READ_WRITE,
                                         true);
      this.serviceConnection.setRequestMethod(HttpConnection.POST);
      this.serviceConnection.setRequestProperty(
          "Content-Length",
          Integer.toString(sendingBytes.length));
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

      mp.trafficStats.trafficOut =
          "" +
          (Integer.parseInt(mp.trafficStats.trafficOut) + sendingBytes.length -
           2);
      mp.trafficStats.requestSave();
      Navigator.app.loadingScreen.indicatorText = "Получение ...";
      LoadingScreen.direction = -1;

      receivingStream = this.serviceConnection.openInputStream();

      if (this.serviceConnection.getResponseCode() !=
          HttpConnection.HTTP_OK) {
        throw new IllegalAccessException();
      }

      final int countLoading =
          (int)this.serviceConnection.getLength();
      final byte []rd = new byte[countLoading];

      if (countLoading > 0) {
        int qw = 0;

        while (true) {
          qw += receivingStream.read(rd, qw, countLoading - qw);

          if (qw >= countLoading) {
            break;
          }
        } receivingStream.close();


        mp.trafficStats.trafficIn =
          "" +
          (Integer.parseInt(mp.trafficStats.trafficIn) +
           countLoading);
        mp.trafficStats.requestSave();
      }

      this.serviceConnection.close();
      this.serviceConnection = null;

      this.parser = new ResponseParser(this.requestType);
      this.response = this.parser.parse(rd);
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

    if ("".equals(mp.profile.password)

       || "".equals(mp.profile.phone)

        ||
           (this.requestType != 20 && "".equals(mp.profile.serial))) {
      Navigator.app.loadingScreen.showMainMenu();
      Navigator.showAlert("Ошибка!!!",
            "Заполните поля в авторизации телефон/пароль/код потверждения!",
            9000,
            AlertType.ERROR);
      return;
    }

    if (mp.profile.serviceId == 1003 &&
        (this.requestType == 10 || this.requestType == 3)) {
      final ListScreen sf =
          new MenuScreen(TextItem.createText("TPIN"));
      sf.addItem(new TextItem("Введите секретный TPIN"));
      sf.addItem(new MaskedTextField("\\d+", 5));

      sf.state =
          43;

      sf.keyHandler.addAction(Theme.noLabel(sf.state),
                                    MenuAction.KIND_LABEL);

      sf.keyHandler.addAction(Theme.yesLabel(sf.state),
                                    MenuAction.KIND_ACTION);
      Navigator.show(sf);

      try {
        wait();
      } catch (InterruptedException e) {}

      if (0 == mp.profile.tpin) {
        Navigator.app.loadingScreen.showMainMenu();
        return;
      }
    }

    // try each server address in turn until one succeeds
    if (this.sendRequest("http://app1.gateway.example/term2/xmlutf.jsp") != 0
        && this.sendRequest("http://app1.gateway.example:8080/term2/xmlutf.jsp") != 0
        && this.sendRequest("http://www.gateway.example/term2/xmlutf.jsp") != 0
        && this.sendRequest("http://www.payments.example/term2/xmlutf.jsp") != 0) {
      Navigator.app.loadingScreen.showMainMenu();

      if ("".equals(mp.profile.registrationMode)) {
        con.show(TextItem.
                               createText("Внимание !"),
                               "у вас проблемы с GPRS, хотители зарегистрироваться через SMS?",
                               Theme.noLabel(36),
                               Theme.yesLabel(36),
                               36);
      } else if ("0".equals(mp.profile.registrationMode)) {
        con.show(TextItem.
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

      mp.profile.tpin = 0;
      return;
    }

    mp.profile.tpin = 0;
    Navigator.app.loadingScreen.showMainMenu();

    if (this.requestType == 3) {
      Navigator.showAlert(
          "Результат",
          this.response,
          9000, AlertType.INFO);
    } else if (this.requestType == 110) {
      ((TransactionListForm)Navigator.current()).
          loadItems();
    } else if (this.requestType == 17) {
      if (mp.cardList.records.size() !=
          0) {
        for (int c = 0; c < this.parser.records.size(); c++) {
          final BillRecord qe =
              (BillRecord)this.parser.records.
              elementAt(c);

          for (int d = 0; d < mp.cardList.records.size(); d++) {
            final BillRecord qe1 =
                (BillRecord)
                mp.cardList.records.elementAt(d);

            if (qe.number == qe1.number) {
              qe1.comment = qe.comment;
              qe1.discount = qe.discount;
              break;
            }
          }

        }
        this.parser.records.removeAllElements();
      } else {
        mp.cardList.records =
            this.parser.records;
        mp.cardList.folders =
            this.parser.folders;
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

        ((MIDlet)Navigator.app).notifyDestroyed();
      } else if (this.response.trim().equals("299")) {
        con.show(
            TextItem.createText(
                "Внимание !"),
            "Такой пользователь уже зарегистрирован в системе!",
            Theme.noLabel(35),
            Theme.yesLabel(35), 35);
        return;
      } else {
        Navigator.showAlert("Результат",
                              (String)mp.errorMessages.
                              get(this.response.trim()),
            1000, AlertType.INFO);
      }
    } else if (this.requestType == 120) {
      if (this.response.trim().equals("OK")) {
        mp.profile.password =
            PinScreen.hashPin(mp.profile.password);
        this.response =
            "Вы успешно зарегистрированы в системе.";
      }
      Navigator.reset();
      Navigator.app.menuForm = new
          PaymentMenuForm(Theme.noLabel(1),
                          Theme.yesLabel(1));
      Navigator.show(Navigator.app.menuForm);

      Navigator.showAlert("Результат", this.response, 9000, AlertType.INFO);
      return;
    } else if (this.requestType == 27) {
        final ListScreen fss = new MenuScreen(TextItem.createText("Банки")) {
          public final void keyPressed(int ii) {
            if (ii == keySoftLeft) {
              ServerRequestThread.
                  extraLevel = ""+(Integer.parseInt(ServerRequestThread.extraLevel) - 1);
            } else if (ii == keyFire || ii == keyEnter) {
              if ("2".equals(ServerRequestThread.extraLevel)) {
                ServerRequestThread.selectedId = (String) currentItem().getData();
                final ListScreen sf =
                    new MenuScreen(TextItem.createText("Подробно"));
                sf.addItem(new MultiLineTextItem(
                    "ИД: " + ServerRequestThread.selectedId + "\n" + currentItem().getText()));

                sf.keyHandler.addAction(ServerRequestThread.
                    two, MenuAction.KIND_ACTION);
                sf.keyHandler.addAction(
                    mp.backAction, MenuAction.KIND_LABEL);
                Navigator.show(sf);
                return;
              }
              ServerRequestThread.
                  extraFilter = (String) currentItem().getData();
              ServerRequestThread.
                  extraLevel = ""+(Integer.parseInt(ServerRequestThread.extraLevel) + 1);
              mp.requestThread.setRequestType(27);
              mp.requestThread.wakeUp();
              Navigator.app.loadingScreen.showLoading();
              return;
            }
            super.keyPressed(ii);
          }
        };

        ServerRequestThread.two.label = "Далее";
        if ("2".equals(extraLevel)) {
          ServerRequestThread.two.label = "Код";
        }

        fss.keyHandler.addAction(ServerRequestThread.
            two, MenuAction.KIND_ACTION);
        fss.keyHandler.addAction(ServerRequestThread.two,
            MenuAction.KIND_VALUE);
        fss.keyHandler.addAction(mp.backAction, MenuAction.KIND_LABEL);
        for (int i = 0; i < mp.listData.size(); i++) {
          final IconItem ssd = new IconItem((String)
              mp.history.elementAt(i));
          ssd.setData(mp.listData.elementAt(i));
          fss.addItem(ssd);
        }
        Navigator.show(fss);
      return;
    } else if (this.requestType == 28) {
      Navigator.show(
          BillsScreen.buildBillList(

          mp.listData, 0));
      return;
    } else if (this.requestType == 33) {
      Navigator.show(
          BillsScreen.buildBillList(

          mp.billStore.bills, 1));
    } else if (this.requestType == 34) {
    final ListScreen fss = new MenuScreen(TextItem.createText("Кошельки"));
      fss.state = 42;
      fss.keyHandler.addAction(Theme.
                                    noLabel(fss.state),
                                    MenuAction.KIND_LABEL);
      fss.keyHandler.addAction(
          Theme.yesLabel(fss.state),
          MenuAction.KIND_ACTION);

      String s;
      IconItem ssd;
      for (Enumeration e = mp.wallets.
           keys();
           e.hasMoreElements(); ) {
        s = (String) e.nextElement();
        (ssd = new
            IconItem((String)mp.wallets.get(s))).
            setData(s);
        fss.addItem(ssd);
      }

      Navigator.show(fss);
      return;
    } else {
      Navigator.home();
    }

    if (this.configChanged) {
      Navigator.home();
      this.configChanged = false;
      this.one.label = "Получить";
      con.show(TextItem.
                             createText("Внимание !"),
                             "Получить с сервера новую конфигурацию ?",
                             Theme.noLabel(41),
                             Theme.yesLabel(41), 41);
    }


    if (0 == mp.unsetId) {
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
    String password, login, phone, serial;
    password = mp.profile.password;
    login = mp.profile.phone.trim();
    phone = mp.profile.phone;
    serial = mp.profile.serial.trim();

    final StringBuffer ab = new StringBuffer();

    ab.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    ab.append("<request>");
    ab.append(" <protocol-version>4.00</protocol-version>");
    ab.append(" <request-type>" + (ii >= 100 ? ii - 100 : ii) +
              "</request-type>");
    ab.append(" <extra name=\"password-md5\">" + password +
              "</extra>");

    if (ii != 20 && ii != 120) {
      ab.append(" <terminal-id>" + login + "</terminal-id>");
      ab.append(" <extra name=\"login-id\">" + login +
                "</extra>");
      ab.append(" <extra name=\"serial\">" + serial +
                "</extra>");
      ab.append(" <extra name=\"client-software\">" +
                StorageThread.version + "</extra>");
    }

    if (ii == 10 || ii == 3) {
      if (mp.profile.tpin > 0) {
        ab.append(" <extra name=\"tpin\">" + mp.profile.tpin +

                  "</extra>");
      }

    } else {
      ab.append(" <extra name=\"password\">" +
                password + "</extra>");
    }


    if (ii == 17 || ii == 8 || ii == 31 || ii == 3) {
      ab.append("<from>");
      ab.append(" <service-id>" + mp.profile.serviceId +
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

      if (ii == 8 || ii == 31) {
        ab.append("  <extra name =\"terminal\">" +
                  phone.trim() + "</extra>");
        ab.append("  <extra name=\"date-from\">" +
                  extraDate.trim() + "</extra>");
        ab.append("  <extra name=\"date-to\">" +
                  extraDate.trim() + "</extra>");
      }

    } else {

      if (ii == 10 || ii == 110) {
        Vector vv;

        if (ii == 10) {
          vv = mp.queue.payments;
        } else {
          vv = new Vector();

          for (int c = 0; c < mp.archive.payments.size(); c++) {
            if (((CatalogEntry)mp.archive.payments.elementAt(c)).kind ==
                2) {
              vv.addElement(mp.archive.payments.elementAt(c));
            }
          }
        }

        if (ii == 110) {
          ab.append("  <status count=\"" + vv.size() +
                    "\" to-amount=\"" + 0 + "\">");
        } else {

          if (mp.cellId > -1) {
            ab.append(
                "  <extra name=\"cell\">" + mp.cellId +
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
                    mp.archive.payments.size() + "</" + "extra>");
          ab.append("  <extra name=\"mob_totalQ\">" +
                    mp.queue.payments.size() + "</" + "extra>");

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

          if (ii == 10) {
            ab.append("  <from>");
            ab.append(" <service-id>" + mp.profile.serviceId +
                      "</service-id>");
            ab.append
                ("    <amount>" + tc.code +
                 "</amount>");
            ab.append("   </from>");
            ab.append("   <to>");
            ab.append
                ("     <amount>" + tc.owner +
                 "</amount>");
            ab.append
                ("      <service-id>" + tc.categoryId +
                 "</service-id>");
            ab.append
                ("      <account-number>" + tc.name +
                 "</account-number>");
            ab.append("    </to>");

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
        ab.append
            ("  <extra name=\"level\">" +
             extraLevel + "</extra>");
        ab.append
            ("  <extra name=\"filter\">" +
             extraFilter + "</extra>");
      } else if (ii == 28) {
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

            if (BillsScreen.session.alarmSms) {
                ab.append("  <extra name=\"ALARM_SMS\">1</extra>");
            }
        } else if (ii == 33) {
            ab.append("<bills-list>\n");

            for (int i = 0; i < mp.billStore.bills.size(); i++) {
                final TransactionRecord tr = ((TransactionRecord) mp.billStore
                        .bills.elementAt(i));

                ab.append(" <bill id=\"");
                ab.append("" + tr.timestamp);
                ab.append("\" />\n");
            }
            ab.append("</bills-list>\n");

        } else if (ii == 20) {

            if (!StorageThread.title.equals("")) {
                ab.append("  <extra name=\"ref\">" +
                          StorageThread.title + "</extra>");
            }

            if (null == mp.medved || "".equals(mp.medved)) {
              mp.medved = "1";
            }

            ab.append("  <extra name=\"medved\">" +
                      mp.medved.trim() + "</extra>");

            ab.append("  <extra name=\"forAccept\">0</extra>");
            ab.
                append
                ("  <extra name=\"phone\">" +
                 mp.profile.phone + "</extra>");
        } else if (ii == 120) {
            ab.
                append
                ("  <extra name=\"phone\">" +
                 mp.profile.phone + "</extra>");
            ab.
                append
                ("  <extra name=\"acceptCode\">" +
                 mp.profile.serial + "</extra>");
            ab.
                append("  <extra name=\"forAccept\">1</extra>");
        }
      }
      ab.append("</request>");

      return ab.toString();
    }

}
