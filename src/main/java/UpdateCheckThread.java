/*
 * Checks for a newer build in the background. After a delay of about 5.5 seconds it reads the
 * installed jar size from the MIDlet-Jar-Size property. It then asks a fixed server over HTTP for
 * its size and shows a three-second info alert when the two differ. Any failure, such as a missing
 * property, a network error or a missing or non-numeric header, ends the check silently.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDlet;

public final class UpdateCheckThread extends Thread {
    UpdateCheckThread() {
    }

    // compares the installed jar size with the size reported by the server
    public final void run() {
        try {
            Thread.sleep(5500);
            MIDlet midlet = Navigator.midlet;
            int size = Integer.parseInt(midlet.getAppProperty("MIDlet-Jar-Size"));

            HttpConnection c = (HttpConnection) Connector.open("http://www.updates.example/getsize.php", Connector.READ_WRITE, true);

            // The size is taken only from the File-size response header, and the connection is
            // closed before that value is parsed.
            String header = c.getHeaderField("File-size");
            c.close();
            int s = Integer.parseInt(header);

            if (s != size) {
                Navigator.showAlert("Внимание !", "Появилась новая версия программы!", 3000, AlertType.INFO);
            }
        } catch (Exception e) {
        }
    }
}
