/*
 * Keeps one group of application settings or lists in a MIDP record store, chosen by the mode
 * given to the constructor, which also loads that store right away. Each record holds one tagged
 * value: a type byte followed by a writeUTF string, read back by filtering on that first byte. A
 * save rewrites the whole store from the public fields. It runs on this thread, whose run loop
 * waits on the object's monitor and saves each time requestSave notifies it, so the thread must be
 * started before requested saves happen. Load, save and close are synchronized on the instance, so
 * a save never overlaps a load or another save of the same instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Callers read and set the public fields directly and then call requestSave; the thread writes
 * whatever the fields hold when it wakes.
 */
public final class StorageThread extends Thread {
    private Object lock; // guards closing of the record store

    /**
     * The fields from phoneNumber to registrationState, with useSms and serviceId, are the mode 0
     * values, each stored under its own tag byte in loadRecords and saveRecords.
     */
    public String phoneNumber;
    public String confirmCode;
    public String password;
    public String pinHash;
    public String usePin;
    public String useSms;
    public String configurationId;
    public String addToQueue;
    public String registrationState;
    private int mode; // selects which record store is handled
    private boolean running; // flag to inform the storage thread to continue running
    /**
     * Defaults to 7 and keeps that value when the stored one is missing or not a number.
     */
    public int serviceId;
    public int tpin;
    public Vector menuItems;
    public Vector payments; // payments loaded from storage
    public Vector providers; // providers list
    public Vector formFields;
    public Vector queuedPayments;

    /**
     * Traffic counters for mode 4, kept as strings; an empty stored value loads as "0".
     */
    public String trafficIn;
    public String trafficOut;
    public Vector billsList; // list of bills
    public String rowsLimit; // maximum number of stored payments and bills
    /**
     * Page size as text; getPageLimit substitutes "10" when it is unset or blank.
     */
    public String pageLimit;
    public static String version;
    public static String title;
    public String storeName; // name of the record store
    /**
     * Set by requestSave and cleared after every save attempt, whether or not it succeeded.
     */
    public boolean dirty; // set while a save is pending

    /**
     * Fixed defaults are set first so anything missing from the store keeps a known value. The
     * mode then picks the store name, and a mode outside 0..5 leaves storeName null.
     */
    public StorageThread(int mode) {
        this.lock = new Object();
        this.phoneNumber = "";
        this.confirmCode = "";
        this.registrationState = "";
        this.configurationId = "";
        this.password = null;
        this.pinHash = null;
        this.usePin = "";
        this.useSms = "0";
        this.serviceId = 7;
        this.tpin = 0;
        this.addToQueue = "0";
        this.menuItems = new Vector();
        this.rowsLimit = null;
        this.pageLimit = null;
        this.payments = new Vector();
        this.providers = new Vector();
        this.formFields = new Vector();
        this.queuedPayments = new Vector();
        this.trafficIn = "0";
        this.trafficOut = "0";
        this.billsList = new Vector();
        this.mode = 0;
        this.storeName = null;
        this.dirty = false;
        this.mode = mode;
        switch (this.mode) {
            case 0: {
                this.storeName = "osmppasswd";
                break;
            }
            case 1: {
                this.storeName = "osmpseton";
                break;
            }
            case 2: {
                this.storeName = "osmpsetprv";
                break;
            }
            case 3: {
                this.storeName = "osmpoff";
                break;
            }
            case 4: {
                this.storeName = "osmptraf";
                break;
            }
            case 5: {
                this.storeName = "bills";
                break;
            }
        }
        this.running = true;
        // Loading runs on the calling thread inside the constructor, so the fields are filled when
        // construction returns.
        this.runTask(0);
    }

    private synchronized void loadRecords() {
        RecordStore recordStore = null;
        try {
            // Opens without creating, so on a first run this fails instead of making an empty
            // store.
            recordStore = RecordStore.openRecordStore(this.storeName, false);
        }
        catch (RecordStoreException e3) {
            // no store yet: the provider settings start with built-in defaults
            if (2 == this.mode) {
                this.providers = new Vector();
                this.formFields = new Vector();
                final DataRecord phoneDesc = new DataRecord();
                phoneDesc.rank = 0;
                phoneDesc.position = 10;
                phoneDesc.key = "account";
                // The phone field uses the MaskedTextField pattern syntax with four digit parts of
                // lengths 3, 3, 2 and 2. The comment field is a single word-character part whose *
                // gives it the default length.
                phoneDesc.text = "(\\d{3})\\d{3}-\\d{2}-\\d{2}";
                phoneDesc.label = "\u0422\u0435\u043b\u0435\u0444\u043e\u043d";
                this.formFields.addElement(phoneDesc);
                final DataRecord commentDesc = new DataRecord();
                commentDesc.rank = 0;
                commentDesc.position = 10;
                commentDesc.key = "comment";
                commentDesc.text = "\\w*";
                commentDesc.label = "\u041a\u043e\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439";
                this.formFields.addElement(commentDesc);
                // Six default providers follow, numbered 1, 2, 3, 22, 29 and 99, with sortOrder 0
                // to 5 in the order they are added.
                final BillRecord mtcRecord = new BillRecord();
                mtcRecord.number = 1;
                mtcRecord.name = "\u041c\u0422\u0421";
                mtcRecord.sortOrder = 0;
                mtcRecord.groupId = 0;
                mtcRecord.groupFlag = 0;
                mtcRecord.fieldGroup = 0;
                this.providers.addElement(mtcRecord);
                final BillRecord beelineRecord = new BillRecord();
                beelineRecord.number = 2;
                beelineRecord.name = "\u0411\u0438\u043b\u0430\u0439\u043d";
                beelineRecord.sortOrder = 1;
                beelineRecord.groupId = 0;
                beelineRecord.groupFlag = 0;
                beelineRecord.fieldGroup = 0;
                this.providers.addElement(beelineRecord);
                final BillRecord megafonMsk = new BillRecord();
                megafonMsk.number = 3;
                megafonMsk.name = "\u041c\u0435\u0433\u0430\u0444\u043e\u043d \u041c\u043e\u0441\u043a\u0432\u0430";
                megafonMsk.sortOrder = 2;
                megafonMsk.groupId = 0;
                megafonMsk.groupFlag = 0;
                megafonMsk.fieldGroup = 0;
                this.providers.addElement(megafonMsk);
                final BillRecord megafonSzfo = new BillRecord();
                megafonSzfo.number = 22;
                megafonSzfo.name = "\u041c\u0435\u0433\u0430\u0444\u043e\u043d \u0421\u0417";
                megafonSzfo.sortOrder = 3;
                megafonSzfo.groupId = 0;
                megafonSzfo.groupFlag = 0;
                megafonSzfo.fieldGroup = 0;
                this.providers.addElement(megafonSzfo);
                final BillRecord megafonKavkaz = new BillRecord();
                megafonKavkaz.number = 29;
                megafonKavkaz.name = "\u041c\u0435\u0433\u0430\u0444\u043e\u043d \u041a\u0430\u0432\u043a\u0430\u0437";
                megafonKavkaz.sortOrder = 4;
                megafonKavkaz.groupId = 0;
                megafonKavkaz.groupFlag = 0;
                megafonKavkaz.fieldGroup = 0;
                this.providers.addElement(megafonKavkaz);
                final BillRecord mobCo = new BillRecord();
                mobCo.number = 99;
                mobCo.name = "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u041a\u043e\u0448\u0435\u043b\u0451\u043a";
                mobCo.sortOrder = 5;
                mobCo.groupId = 0;
                mobCo.groupFlag = 0;
                mobCo.fieldGroup = 0;
                this.providers.addElement(mobCo);
            }
            // recordStore is still null here, so this returns at once; modes other than 2 keep the
            // constructor defaults.
            this.closeStore(recordStore);
            return;
        }
        // Any failure partway through leaves the fields read so far updated and the rest at their
        // previous values.
        try {
            switch (this.mode) {
                case 0: {
                    // readField yields "" for a tag with no record, so after a load these strings
                    // are not null.
                    this.password = this.readField((byte)2, recordStore);
                    this.configurationId = this.readField((byte)48, recordStore);
                    this.phoneNumber = this.readField((byte)40, recordStore);
                    this.confirmCode = this.readField((byte)41, recordStore);
                    this.registrationState = this.readField((byte)9, recordStore);
                    this.pinHash = this.readField((byte)38, recordStore);
                    this.usePin = this.readField((byte)37, recordStore);
                    this.addToQueue = this.readField((byte)49, recordStore);
                    // A missing or empty flag reads back as "", which is mapped to "0".
                    if (null == this.addToQueue || "".equals(this.addToQueue)) {
                        this.addToQueue = "0";
                    }
                    if ("1".equals(this.registrationState)) {
                        // Values shorter than 15 characters are replaced by the result of
                        // PinScreen.hashPin; longer values are kept as read.
                        if (this.password != null && this.password.length() < 15) {
                            this.password = PinScreen.hashPin(this.password);
                        }
                        if (this.pinHash != null && this.pinHash.length() < 15) {
                            this.pinHash = PinScreen.hashPin(this.pinHash);
                        }
                    }
                    this.useSms = this.readField((byte)4, recordStore);
                    // An empty or non-numeric service id fails to parse and serviceId keeps its
                    // default of 7.
                    try {
                        this.serviceId = Integer.parseInt(this.readField((byte)39, recordStore));
                    }
                    catch (NumberFormatException ex) {}
                    break;
                }
                case 1: {
                    // Mode 1 and mode 5 both use tag 32 for list entries; they cannot clash
                    // because they live in different stores.
                    this.rowsLimit = this.readField((byte)4, recordStore);
                    this.pageLimit = this.readField((byte)5, recordStore);
                    this.payments = this.readList((byte)32, recordStore, "Payment");
                    break;
                }
                case 2: {
                    this.providers = BillRecord.parseList(this.readField((byte)6, recordStore));
                    // Parsed form fields are added into the existing formFields vector, which the
                    // constructor created empty.
                    DataRecord.parseList(this.readField((byte)86, recordStore), this.formFields);
                    break;
                }
                case 3: {
                    this.queuedPayments = this.readList((byte)7, recordStore, "Payment");
                    break;
                }
                case 4: {
                    // Each tag is read twice: once to test for empty and once for the value.
                    this.trafficIn = this.readField((byte)35, recordStore).equals("") ? "0" : this.readField((byte)35, recordStore);
                    this.trafficOut = this.readField((byte)36, recordStore).equals("") ? "0" : this.readField((byte)36, recordStore);
                    break;
                }
                case 5: {
                    this.billsList = this.readList((byte)32, recordStore, "bills");
                    break;
                }
            }
        }
        catch (Exception e2) {}
        finally {
            // The store is closed whether the load succeeded or not.
            this.closeStore(recordStore);
        }
    }

    private synchronized void closeStore(final RecordStore recordStore) {
        if (recordStore == null) {
            return;
        }
        synchronized (this.lock) {
            // close repeatedly until the store reports it is no longer open
            boolean closed = false;
            // A MIDP record store opened several times stays open until it is closed as many
            // times, so this closes repeatedly until RecordStoreNotOpenException shows it is fully
            // closed. Any other error is ignored and the close is tried again.
            while (!closed) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreNotOpenException e) {
                    closed = true;
                }
                catch (Throwable t) {}
            }
            System.gc();
        }
    }

    /**
     * Returns the stored string for a tag, or "" if no record exists or it cannot be read.
     */
    private String readField(final byte recordId, final RecordStore store) {
        final String str = this.readStringRecord(recordId, store);
        return str;
    }

    // each record is a type tag byte followed by a UTF string
    private String readStringRecord(final byte fieldType, final RecordStore store) {
        String ret = "";
        try {
            // The filter matches records whose first byte equals the tag. No comparator is given,
            // so if several records match, the first one the enumeration yields is used.
            final RecordEnumeration en = store.enumerateRecords(new RecordFilter() {
                private byte type = fieldType;

                @Override
                public final boolean matches(final byte[] array) {
                    final boolean result = array[0] == this.type;
                    return result;
                }
            }, null, false);
            if (en.numRecords() > 0) {
                final byte[] item = en.nextRecord();
                // The tag byte is stripped so that what remains is exactly what writeUTF produced.
                final byte[] compact = new byte[item.length - 1];
                for (int i = 1; i < item.length; ++i) {
                    compact[i - 1] = item[i];
                }
                DataInputStream is = null;
                ByteArrayInputStream baos = null;
                try {
                    baos = new ByteArrayInputStream(compact);
                    is = new DataInputStream(baos);
                    try {
                        ret = is.readUTF();
                    }
                    catch (IOException ex) {}
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException ex2) {}
                    }
                    if (baos != null) {
                        try {
                            baos.close();
                            baos.close();
                        }
                        catch (IOException ex3) {}
                    }
                }
            }
            en.destroy();
        }
        catch (Exception e) {
            // Errors such as a closed store are printed and the method still returns "", so
            // callers cannot tell a missing value from an unreadable one.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Static and synchronized, so it locks the class rather than the instance, and writes from
     * different instances are serialized too.
     */
    private static synchronized void writeField(final byte fieldType, final String text, final RecordStore store) throws RecordStoreException {
        String value = text;
        if (value == null) {
            // null is stored as an empty string, so it loads back as "" rather than null.
            value = "";
        }
        ByteArrayOutputStream os = null;
        DataOutputStream dos = null;
        byte[] buf = null;
        final String str = value;
        try {
            os = new ByteArrayOutputStream(str.length());
            dos = new DataOutputStream(os);
            try {
                // writeUTF emits a two-byte length followed by the characters in modified UTF-8.
                dos.writeUTF(str);
            }
            catch (IOException ex) {}
        }
        finally {
            if (dos != null) {
                try {
                    dos.flush();
                    dos.close();
                }
                catch (IOException ex2) {}
            }
            if (os != null) {
                try {
                    os.flush();
                    buf = os.toByteArray();
                    os.close();
                }
                catch (IOException ex3) {}
            }
        }

        // Example: "20" gives writeUTF bytes 0, 2, '2', '0', so the stored record is the tag
        // followed by those four bytes, five bytes in all.
        final byte[] out = new byte[buf.length + 1];
        out[0] = fieldType;
        for (int i = 0; i < buf.length; ++i) {
            out[i + 1] = buf[i];
        }
        // A failed add, for example when the store is full, ends the save.
        store.addRecord(out, 0, out.length);
    }

    /**
     * Builds one object per record that carries the tag. "Payment" entries go through
     * CatalogEntry.fromRecord and "bills" entries through TransactionRecord.parse. A null result
     * is skipped, and any other objName yields an empty list.
     */
    private Vector readList(final byte fieldType, final RecordStore store, final String objName) {
        Vector payments = new Vector();
        try {
            final RecordEnumeration en = store.enumerateRecords(new RecordFilter() {
                private byte type = fieldType;

                @Override
                public final boolean matches(final byte[] array) {
                    final boolean result = array[0] == this.type;
                    return result;
                }
            }, null, false);
            if (en.numRecords() > 0) {
                // The vector is presized to the number of matches; on an error the list built so
                // far is returned.
                payments = new Vector(en.numRecords());
                while (en.hasNextElement()) {
                    final byte[] item = en.nextRecord();
                    final byte[] compact = new byte[item.length - 1];
                    for (int i = 1; i < item.length; ++i) {
                        compact[i - 1] = item[i];
                    }
                    DataInputStream is = null;
                    ByteArrayInputStream baos = null;
                    try {
                        baos = new ByteArrayInputStream(compact);
                        is = new DataInputStream(baos);
                        CatalogEntry payment = null;
                        TransactionRecord bill = null;
                        try {
                            Object obj = null;
                            if (objName.equals("Payment")) {
                                payment = CatalogEntry.fromRecord(is.readUTF());
                                obj = payment;
                            }
                            else if (objName.equals("bills")) {
                                bill = TransactionRecord.parse(is.readUTF());
                                obj = bill;
                            }
                            if (null != obj) {
                                payments.addElement(obj);
                            }
                        }
                        catch (IOException ex) {}
                    }
                    finally {
                        if (is != null) {
                            try {
                                is.close();
                            }
                            catch (IOException ex2) {}
                        }
                        if (baos != null) {
                            try {
                                baos.close();
                            }
                            catch (IOException ex3) {}
                        }
                    }
                }
            }
            en.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return payments;
    }

    /**
     * Deletes the store first so that it ends up holding only what this save writes. A failed
     * delete, such as for a store that does not exist yet, is ignored.
     */
    private synchronized void saveRecords() {
        try {
            RecordStore.deleteRecordStore(this.storeName);
        }
        catch (RecordStoreException ex) {}
        RecordStore recordStore = null;
        try {
            // Opens with create, giving a fresh empty store.
            recordStore = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (Exception ex2) {}
        // A null recordStore from a failed open makes the first writeField throw, which ends the
        // save with the warning below.
        try {
            switch (this.mode) {
                case 0: {
                    // These tags must match the ones loadRecords reads, or the values will not be
                    // found on the next load.
                    writeField((byte)2, this.password, recordStore);
                    writeField((byte)48, this.configurationId, recordStore);
                    writeField((byte)49, this.addToQueue, recordStore);
                    writeField((byte)38, this.pinHash, recordStore);
                    writeField((byte)37, this.usePin, recordStore);
                    writeField((byte)39, "" + this.serviceId, recordStore);
                    writeField((byte)40, this.phoneNumber, recordStore);
                    writeField((byte)41, this.confirmCode, recordStore);
                    writeField((byte)9, this.registrationState, recordStore);
                    writeField((byte)4, this.useSms, recordStore);
                    break;
                }
                case 1: {
                    writeField((byte)4, this.rowsLimit, recordStore);
                    writeField((byte)5, this.pageLimit, recordStore);
                    if (this.payments != null) {
                        // Keeps only the newest getRowsLimit() entries. A non-numeric limit throws
                        // NumberFormatException, which ends the save.
                        this.payments = this.tail(Integer.parseInt(this.getRowsLimit()), 1);
                        // Writes the entries from last to first, one record each.
                        for (int i = this.payments.size() - 1; i >= 0; --i) {
                            writeField((byte)32, ((CatalogEntry)this.payments.elementAt(i)).toRecord(), recordStore);
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.providers != null) {
                        // Form fields come from DataRecord.serializeAll(), not from
                        // this.formFields.
                        writeField((byte)6, BillRecord.serializeList(this.providers), recordStore);
                        writeField((byte)86, DataRecord.serializeAll(), recordStore);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.queuedPayments != null) {
                        // The offline queue is capped at its newest 100 entries.
                        this.queuedPayments = this.tail(100, 2);
                        for (int i = this.queuedPayments.size() - 1; i >= 0; --i) {
                            // The elements are cast to CatalogEntry, so queuedPayments must hold only
                            // CatalogEntry objects or the save stops with a ClassCastException.
                            writeField((byte)7, ((CatalogEntry)this.queuedPayments.elementAt(i)).toRecord(), recordStore);
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    writeField((byte)35, this.trafficIn, recordStore);
                    writeField((byte)36, this.trafficOut, recordStore);
                    break;
                }
                case 5: {
                    if (this.billsList != null) {
                        // Bills share the rows limit with payments and are trimmed the same way.
                        this.billsList = this.tail(Integer.parseInt(this.getRowsLimit()), 3);
                        for (int i = this.billsList.size() - 1; i >= 0; --i) {
                            writeField((byte)32, ((TransactionRecord)this.billsList.elementAt(i)).toRecordString(), recordStore);
                        }
                        break;
                    }
                    break;
                }
            }
            // After a successful save, fewer than 255 free bytes shows a low-memory warning; the
            // same warning is shown when any step throws.
            if (recordStore.getSizeAvailable() < 255) {
                Navigator.showAlert("Внимание!", "Осталось мало памяти для хранения платежей", 5000, AlertType.WARNING);
            }
        }
        catch (Exception e5) {
            Navigator.showAlert("Внимание!", "Осталось мало памяти для хранения платежей", 5000, AlertType.WARNING);
            return;
        }
        finally {
            this.closeStore(recordStore);
            // dirty is cleared even when the save failed, so nothing is saved again until the next
            // requestSave.
            this.dirty = false;
        }
    }

    /**
     * Task 0 loads; any other value saves.
     */
    private synchronized void runTask(final int task) {
        if (0 == task) {
            this.loadRecords();
            return;
        }
        this.saveRecords();
    }

    public final synchronized void run() {
        while (this.running) {
            try {
                // wait releases this object's monitor, letting requestSave and the other
                // synchronized methods run. Every wake-up, including a spurious one, leads to a
                // save while running is true.
                this.wait();
            }
            catch (InterruptedException e) {}
            if (this.running) {
                this.runTask(1);
            }
        }
    }

    /**
     * Marks a save as pending and wakes the thread if it is waiting in run.
     */
    public final synchronized void requestSave() {
        this.dirty = true;
        this.notify();
    }

    /**
     * Returns the trimmed limit, or "20" when it is null or blank; saveRecords parses this value
     * as an int.
     */
    public final String getRowsLimit() {
        if (null == this.rowsLimit) {
            return "20";
        }
        if (this.rowsLimit.trim().equals("")) {
            return "20";
        }
        return this.rowsLimit.trim();
    }

    /**
     * Same rule as getRowsLimit, with a default of "10".
     */
    public final String getPageLimit() {
        if (null == this.pageLimit) {
            return "10";
        }
        if (this.pageLimit.trim().equals("")) {
            return "10";
        }
        return this.pageLimit.trim();
    }

    // returns the last n entries of the list selected by mode
    private Vector tail(final int n, final int mode) {
        Vector source = null;
        if (mode == 1) {
            source = this.payments;
        }
        else if (mode == 2) {
            source = this.queuedPayments;
        }
        else if (mode == 3) {
            source = this.billsList;
        }
        // Any other mode, or a null list, gives null.
        if (null == source) {
            return null;
        }
        int maxLen = n;
        if (maxLen > source.size()) {
            maxLen = source.size();
        }
        final Vector newList = new Vector(maxLen);
        // Copies from the end backwards, inserting at the front, so the original order is kept.
        // Example: 25 entries with n 20 give entries 5 to 24 in order, and an n larger than the
        // list copies it whole.
        for (int i = source.size() - 1; i >= source.size() - maxLen; --i) {
            newList.insertElementAt(source.elementAt(i), 0);
        }
        return newList;
    }

    static {
        StorageThread.version = "J2ME v0.0.1";
        StorageThread.title = "";
    }
}
