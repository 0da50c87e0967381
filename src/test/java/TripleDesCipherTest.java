/*
 * Encrypts random blocks with TripleDesCipher and with the JDK's DESede/ECB/NoPadding under the
 * same key and requires equal output. The 16-byte key case hands the JDK its K1 K2 K1 expansion.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Compares TripleDesCipher with the JDK's DESede/ECB/NoPadding.
 */
public class TripleDesCipherTest
{
    private static byte[] hex (String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void check (byte[] key, byte[] jdkKey) throws Exception
    {
        TripleDesCipher ours = new TripleDesCipher(key);
        Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(jdkKey, "DESede"));
        // Seeding with the key length makes the blocks repeat from run to run for each key size.
        java.util.Random rnd = new java.util.Random(key.length);
        for (int n = 0; n < 20; n++)
        {
            byte[] clear = new byte[8];
            rnd.nextBytes(clear);
            // Writing at offset 2 of a 10-byte array checks that the output offset is honoured;
            // bytes 0 and 1 are not compared.
            byte[] out = new byte[10];
            ours.encryptBlock(clear, 0, out, 2);
            assertArrayEquals(jdk.doFinal(clear), java.util.Arrays.copyOfRange(out, 2, 10));
        }
    }

    @Test
    public void key24MatchesJdk () throws Exception
    {
        byte[] k = hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
        check(k, k);
        // One 8-byte key repeated three times, so encrypt-decrypt-encrypt collapses to single DES.
        byte[] same = hex("133457799BBCDFF1133457799BBCDFF1133457799BBCDFF1");
        check(same, same);
    }

    @Test
    public void key16IsK1K2K1 () throws Exception
    {
        byte[] k = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] k1k2k1 = new byte[24];
        System.arraycopy(k, 0, k1k2k1, 0, 16);
        // Bytes 16..23 repeat k's first 8 bytes, giving the JDK the key K1 K2 K1.
        System.arraycopy(k, 0, k1k2k1, 16, 8);
        check(k, k1k2k1);
    }
}
