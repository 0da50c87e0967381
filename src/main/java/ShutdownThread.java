/**
 * Before the MIDlet is destroyed, waits for six stores in a fixed order until each is no longer
 * dirty. It checks every five seconds and keeps a saving message on the loading screen.
 */
final class ShutdownThread extends Thread {
    // blocks until the store has finished saving
    private static void waitForSave(StorageThread st) {
        while (st.dirty) {
            try {
                Navigator.midlet.loadingScreen.repaint();
                Navigator.midlet.loadingScreen.statusText = "Идет сохранение...";
                Thread.sleep(5000);
            } catch (Exception e) {
            }
        }
    }

    public final void run() {
        waitForSave(WalletMidlet.profile);
        waitForSave(WalletMidlet.trafficStats);
        waitForSave(WalletMidlet.providerStore);
        waitForSave(WalletMidlet.paymentHistory);
        waitForSave(WalletMidlet.billStore);
        waitForSave(WalletMidlet.paymentQueue);
        Navigator.midlet.notifyDestroyed();
    }
}
