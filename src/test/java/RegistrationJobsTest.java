import static org.junit.Assert.*;

import org.junit.Test;

public class RegistrationJobsTest extends WalletHarness {
    @Test
    public void registersConfirmsAndStartsOnTheMainMenu() throws Exception {
        // "AdGjMnBv" on the keypad
        register("9161234567", "2 3333 4 5555 6 66666 22 888888");
        await("1. Провести платеж");
    }
}
