/*
 * Checks the wallet MIDlet's own crypto pieces against the JDK: the PIN hash, MD5 over a slice of
 * a buffer in SessionState, and the request body that ServerRequestThread encrypts. The class
 * setup starts the emulated MIDlet once through WalletHarness and waits for its first screen, so
 * the static profile exists before a test writes to it. The cipher test reaches the private static
 * buildRequest and encryptMessage by reflection and decrypts their output with the JDK.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The request cipher of ServerRequestThread against the JDK: the key is the password's MD5 in
 * bytes 8..23, xored in bytes 0..15 with the MD5 of the confirmation code.
 */
public class RequestCipherTest extends WalletHarness {
    static byte[] md5(String s) throws Exception {
        return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
    }

    @BeforeClass
    public static void running() throws Exception {
        freshStart();
        await("зарегистрированный кошелёк");
    }

    @Test
    public void pinHashIsTheMd5InHex() throws Exception {
        assertEquals(WalletMidlet.bytesToHex(md5("AdGjMnBv")), PinScreen.hashPin("AdGjMnBv"));
        // A fixed expected digest, so this check does not rest on the test's own md5 helper.
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", PinScreen.hashPin("1234"));
    }

    @Test
    public void digestOfAPartOfABufferIsItsMd5() throws Exception {
        byte[] text = new byte[200];
        for (int i = 0; i < text.length; i++) text[i] = (byte) i;
        MessageDigest jdk = MessageDigest.getInstance("MD5");
        // Offset 10 and length 150 make a digest that started at index 0 or covered all 200 bytes
        // come out different.
        jdk.update(text, 10, 150);
        SessionState session = new SessionState();
        session.update(text, 10, 150);
        assertArrayEquals(jdk.digest(), session.digest());
    }

    @Test
    public void requestBodyDecryptsWithTheJdkToTheRequest() throws Exception {
        WalletMidlet.profile.phoneNumber = "9160000009";
        // The stored password is the hex hash, while the key below uses the raw MD5 bytes, so the
        // test also requires the cipher to turn that hex back into bytes.
        WalletMidlet.profile.password = PinScreen.hashPin("AdGjMnBv");
        WalletMidlet.profile.confirmCode = "4321";
        Method build = ServerRequestThread.class.getDeclaredMethod("buildRequest", int.class);
        Method encrypt = ServerRequestThread.class.getDeclaredMethod("encryptMessage", String.class);
        build.setAccessible(true);
        encrypt.setAccessible(true);
        // Invoked on null because both methods are static; 3 is the request type handed to
        // buildRequest.
        String xml = (String) build.invoke(null, 3);
        String hex = (String) encrypt.invoke(null, xml);

        // Worked layout: bytes 0..7 start at zero and end as code-MD5 bytes 0..7; bytes 8..15 are
        // password-MD5 bytes 0..7 xored with code-MD5 bytes 8..15; bytes 16..23 stay password-MD5
        // bytes 8..15.
        byte[] key = new byte[24];
        System.arraycopy(md5("AdGjMnBv"), 0, key, 8, 16);
        byte[] code = md5("4321");
        for (int i = 0; i < 16; i++) key[i] ^= code[i];
        // With NoPadding the decoded hex must be a whole number of 8-byte blocks or doFinal
        // throws; trim then drops any trailing fill at or below space.
        Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        byte[] plain = jdk.doFinal(WalletMidlet.hexToBytes(hex));
        assertEquals(xml, new String(plain, "UTF-8").trim());
    }
}
