/**
 * Triple-DES cipher built from three 64-bit DES keys.  Keys shorter than 24 bytes are repeated to fill 24 bytes.
 */
public final class TripleDesCipher 
{
    // internal state of the cipher
    private DesBlock desKey1, 
                    desKey2, 
                    desKey3;

    public TripleDesCipher (byte[] key) 
    {
        byte[] k2;
        int len = key.length;

        // A zero length must be rejected, or the fill loop below would never advance, since p
        // grows by key.length.
        if (len == 0)
        {
           throw new ArrayIndexOutOfBoundsException ("Creating a zero-length triple-DES key");
        }

        // 16- and 24-byte keys are used as is. Other lengths are repeated into 24 bytes, e.g. 10
        // bytes gives 10 + 10 + 4.
        switch (len) 
        {
          case 24: 
          case 16:
           k2 = new byte[len];
           break;

          default: 
           k2 = new byte[24];
           len = 24;
        }
        for (int p = 0; p < len;) 
        {
            System.arraycopy(key, 0, k2, p, Math.min(key.length, len - p));
            p += key.length;
        }
        desKey1 = new DesBlock(DesBlock.toLong(k2, 0, 8));
        // With a 16-byte key the third DES key reuses the first 8 bytes. Only a 24-byte key gives
        // three distinct keys.
        desKey2 = new DesBlock(DesBlock.toLong(k2, (len >= 16? 8: 0), 8));
        desKey3 = new DesBlock(DesBlock.toLong(k2, (len == 24? 16:0), 8));
    }

    /*
     * Encrypts the clear text to produce cipher text.  The length of both clear and cypherText must be 64 bits or more.
     */
    public final void encryptBlock (byte[] clearText, int clearOffset, byte[] ciphBlock, int outOffset) 
    {
        // This reads 8 bytes at clearOffset and writes 8 bytes at outOffset, and both arrays must
        // hold them.
        long r = DesBlock.permute (DesBlock.toLong (clearText, clearOffset, 8), DesBlock.initialPermutation); // apply the initial permutation

        r = desKey1.firstPass  (r);
        r = desKey2.secondPass (r);
        r = desKey3.firstPass  (r);

        r = DesBlock.permute (r, DesBlock.finalPermutation);   // apply the inverse of the initial permutation
        DesBlock.toBytes (r, ciphBlock, outOffset, 8);
    }
}
