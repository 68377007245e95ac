package shared.onyx.crypt;

import shared.onyx.util.StringHelper;

/**
 * Implementation for the stream cipher SEAL v2.
 */
@SuppressWarnings({"boxing"})
public class Seal extends SealLight {

    public static final int ALG_OK         = 0;
    public static final int ALG_NOTOK      = 1;

    
    private static final int WORDS_PER_SEAL_CALL  = 4096;




    private static class SealCTX
    {

        public SealCTX()
        {

        }


        int[] t = new int[520];
        int[] s = new int[265];
        int[] r = new int[20];
        int counter;
        byte[] ks_buf = new byte[WORDS_PER_SEAL_CALL];
        int ks_pos;
        int subkeynr = 0;


        private static String toString(int[] values)
        {
          StringBuffer sb = new StringBuffer();

          for (int i=0; i<values.length; i++)
          {
            sb.append(""+values[i]+" ");
          }

          return sb.toString();
        }



        public String toString()
        {
          StringBuffer sb = new StringBuffer();
          sb.append("subkeynr: "+subkeynr+"\n\r");
          sb.append("counter : "+counter+"\n\r");
          sb.append("ks_pos  : "+ks_pos+"\n\r");
          sb.append("ks_buf  :\n\r" + StringHelper.bytes2hex(ks_buf) + "\n\r");
          sb.append("t       :\n\r" + toString(t) + "\n\r");
          sb.append("s       :\n\r" + toString(s) + "\n\r");
          sb.append("r       :\n\r" + toString(r) + "\n\r");

          return sb.toString();
        }

    }



    private SealCTX ctx = new SealCTX();

    /*
     * If true, we refill a buffered xorstream transparently everytime ks_buf is all xored up.
     */
    public boolean mRefill = false;


    private static int rot2(int x)
    {
       return ( x >>> 2 | x << 30 );
    }
    private static int rot8(int x)
    {
       return ( x >>> 8 | x << 24 );
    }
    private static int rot9(int x)
    {
       return ( x >>> 9 | x << 23 );
    }
    private static int rot16(int x)
    {
       return ( x >>> 16 | x << 16);
    }
    private static int rot24(int x)
    {
       return ( x >>> 24 | x << 8 );
    }
    private static int rot27(int x)
    {
      return ( x >>> 27 | x << 5 );
    }



    /**
     * Only for testing if all combinations work...
     */
    private static int rotXx(int rotNr, int x)
    {
      switch(rotNr)
      {
         case 2:
         {
           return rot2(x);
         }
         case 8:
         {
           return rot8(x);
         }
         case 9:
         {
           return rot9(x);
         }
         case 16:
         {
           return rot16(x);
         }
         case 24:
         {
           return rot24(x);
         }
         case 27:
         {
           return rot27(x);
         }

         default:
         {
           throw new RuntimeException("Unkown rotNr! " + rotNr);
         }
      }
    }

    private static String dbgTestRot()
    {
      StringBuffer sb = new StringBuffer();

      int[] rotNrs = new int[] {2,8,9,16,24,27};
      int[] testValues = new int[] {1,4,8,16,32,64,128,33421,200131245,1934251231};

      for (int i=0; i<rotNrs.length; i++)
      {


        int rotNr = rotNrs[i];

        sb.append("rotNr: " + rotNr + ": ");

        for (int z=0;z<testValues.length; z++)
        {
          sb.append("" + rotXx(rotNr, testValues[z]) + " ");
        }

        sb.append("\n\r");
      }
      return sb.toString();
    }

    /**
     * 4 bytes to word, bigEndian
     *
     */
    private static int word(byte[] cp, int offset) {
        return cp[0+offset] << 24
                | cp[1+offset] << 16
                | cp[2+offset] << 8
                | cp[3+offset];
    }




    private static int f1(int x, int y, int z)
    {
      return (( (x) & (y) ) | ( (~ (x)) & (z) ));
    }
    private static int f2(int x, int y, int z)
    {
      return ( (x) ^ (y) ^ (z) );
    }
    private static int f3(int x, int y, int z)
    {
      return ( ( (x) & (y) ) | ( (x) & (z) ) | ( (y) & (z) ) );
    }
    private static int f4(int x, int y, int z)
    {
      return ( (x) ^ (y) ^ (z) );
    }



    private static int fXx(int fNr, int x, int y, int z)
    {
      switch(fNr)
      {
         case 1:
         {
           return f1(x,y,z);
         }
         case 2:
         {
           return f2(x,y,z);
         }
         case 3:
         {
           return f3(x,y,z);
         }
         case 4:
         {
           return f4(x,y,z);
         }

         default:
         {
           throw new RuntimeException("Unkown fX! " + fNr);
         }
      }
    }


    private static String dbgTestF()
    {
      StringBuffer sb = new StringBuffer();

      int[] rotNrs = new int[] {1,2,3,4};
      int[] testValues = new int[] {1,4,8,16,32,64,128,33421,200131245,1934251231};

      int valueIdxX = 0;
      int valueIdxY = 3;
      int valueIdxZ = 8;

      for (int i=0; i<rotNrs.length; i++)
      {
        int fNr = rotNrs[i];

        sb.append("fNr: " + fNr + ": ");

        for (int z=0;z<1; z++)
        {
          sb.append("" + fXx(fNr, testValues[valueIdxX], testValues[valueIdxY], testValues[valueIdxZ]) + " ");

          // inc
          valueIdxX++;
          valueIdxY++;
          valueIdxZ++;

          // wrap around
          if (valueIdxX >= testValues.length)
          {
            valueIdxX = 0;
          }
          if (valueIdxY >= testValues.length)
          {
            valueIdxY = 0;
          }
          if (valueIdxZ >= testValues.length)
          {
            valueIdxZ = 0;
          }
        }

        sb.append("\n\r");
      }
      return sb.toString();
    }

    /**
     *
     * @param in ptr to data, the input byte array, always 20 bytes long
     * @param i block index placed in the first message word
     * @param h [out] vector of size 5
     * @return always 0
     */
    private int g(byte[] in, int i, int[] h) {
        int[] w = new int[80];
        int _g_h0, _g_h1, _g_h2, _g_h3, _g_h4;

        // in is meant as ptr to a byte[20] array
        int kpPos = 0;
        byte[] kp = in;


        /* Adapter layer from C: pointer for speeedy hackery beyond believe -> java case: counter needed */

        /* Set up initial value */
        _g_h0 = word(kp, kpPos);
        kpPos += 4;

        _g_h1 = word( kp, kpPos);
        kpPos += 4;

        _g_h2 = word( kp, kpPos);
        kpPos += 4;

        _g_h3 = word( kp, kpPos);
        kpPos += 4;

        _g_h4 = word( kp, kpPos);
        kpPos += 4;


        /*--Adapter end--*/


        /* message block: the index i followed by zero words */
        w[0] = i;
        for (i = 1; i < 16; ++i)
          w[i] = 0;


        /* expand the block into eighty 32-bit words */
        for (i = 16; i < 80; ++i)
          w[i] = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];


        /* main part of the algorithm */
        int temp;

        int a,b,c,d,e;
        a = _g_h0;
        b = _g_h1;
        c = _g_h2;
        d = _g_h3;
        e = _g_h4;


        for (i = 0; i < 20; ++i)
        {
          temp = rot27(a) + f1(b,c,d) + e + w[i] + 0x5A827999;
          e = d;
          d = c;
          c = rot2(b);
          b = a;
          a = temp;
        }
        for (i = 20; i < 40; ++i)
        {
          temp = rot27(a) + f2(b,c,d) + e + w[i] + 0x6ED9EBA1;
          e = d;
          d = c;
          c = rot2(b);
          b = a;
          a = temp;
        }
        for (i = 40; i < 60; ++i)
        {
          temp = rot27(a) + f3(b,c,d) + e + w[i] + 0x8F1BBCDC;
          e = d;
          d = c;
          c = rot2(b);
          b = a;
          a = temp;
        }
        for (i = 60; i < 80; ++i)
        {
          temp = rot27(a) + f4(b,c,d) + e + w[i] + 0xCA62C1D6;
          e = d;
          d = c;
          c = rot2(b);
          b = a;
          a = temp;
        }




        h[0] = _g_h0 + a;
        h[1] = _g_h1 + b;
        h[2] = _g_h2 + c;
        h[3] = _g_h3 + d;
        h[4] = _g_h4 + e;



        return 0;
    }


    private int gamma(byte[] key, int i) {
        int[] h = new int[5];
        g(key, i/5, h);
        return h[i%5];
    }


/* seal_init expands a the 20-byte key into three smaller tables, T, S, and  * R.  These tables are much like the expanded key in a block cipher, and  * are derived with the SHA algorithm */

    private int seal_init(SealCTX result, byte[] key)
    {
      int i;
      int[] h = new int[5];

      for (i = 0; i < 510; i+=5)
        g(key, i/5, result.t);
      g(key, 102, h);
      for (i = 510; i < 512; ++i) result.t[i] = h[i-510];
      g(key, 819, h);
      for (i = 0; i < 4; i++) result.s[i] = h[i+1];
      for (i = 4; i < 254; i+=5)
        g(key, (i+WORDS_PER_SEAL_CALL)/5, result.s);
      g(key, 870, h);
      for (i = 254; i < 256; ++i) result.s[i] = h[i-254];
      g(key, 1638, h);
      for (i = 0; i < 3; i++) result.r[i] = h[i+2];
      for (i = 3; i < 13; i+=5)
        g(key, (i+2*WORDS_PER_SEAL_CALL)/5, result.r);
      g(key, 1641, h);
      for (i = 13; i < 16; ++i) result.r[i] = h[i-13];
      return 0;
    }



/* seal(key, in, out) writes 4096 bytes of the pseudorandom sequence produced  * by the `seal' algorithm under the expanded `key' into `out'.  The second  * parameter is a 32-bit value such as a sequence number; together with the  * key it determines the output of seal.  */

    private int seal(SealCTX key, int in, byte[] out) {
      int a = 0,b=0,c=0,d=0,p,q,l,i,j,n1,n2,n3,n4;
      int wpPos;
      int wp;
      wpPos = 0;
      wp = wpPos;


      for (l = 0; l < 4; l++)
      {
        /* Initialize a, b, c, d */

        a = in ^ key.r[4*l];
        b = rot8(in)  ^ key.r[4*l+1];
        c = rot16(in) ^ key.r[4*l+2];
        d = rot24(in) ^ key.r[4*l+3];

        /* Two mixing rounds */

        for (j = 0; j < 2; j++)
        {
          p = a & 0x7fc; b += key.t[p/4]; a = rot9(a);
          p = b & 0x7fc; c += key.t[p/4]; b = rot9(b);
          p = c & 0x7fc; d += key.t[p/4]; c = rot9(c);
          p = d & 0x7fc; a += key.t[p/4]; d = rot9(d);
        }
        n1 = d; n2=b; n3=a; n4=c;
        p = a & 0x7fc; b += key.t[p/4]; a = rot9(a);
        p = b & 0x7fc; c += key.t[p/4]; b = rot9(b);
        p = c & 0x7fc; d += key.t[p/4]; c = rot9(c);
        p = d & 0x7fc; a += key.t[p/4]; d = rot9(d);

        /* Each iteration emits four output words */
        for (i = 0; i < WORDS_PER_SEAL_CALL/64; i++)
        {
          p = a & 0x7fc;
          b += key.t[p/4];
          a = rot9(a);
          b ^= a;
          q = b & 0x7fc;
          c ^= key.t[q/4];
          b = rot9(b);
          c += b;
          p = (p+c) & 0x7fc;
          d += key.t[p/4];
          c = rot9(c);
          d ^= c;
          q = (q+d) & 0x7fc;
          a ^= key.t[q/4];
          d = rot9(d);
          a += d;
          p = (p+a) & 0x7fc;
          b ^= key.t[p/4];
          a = rot9(a);
          q = (q+b) & 0x7fc;
          c += key.t[q/4];
          b = rot9(b);
          p = (p+c) & 0x7fc;
          d ^= key.t[p/4];
          c = rot9(c);
          q = (q+d) & 0x7fc;
          a += key.t[q/4];
          d = rot9(d);
          IntToByte(b+key.s[4*i+0], wp, out);
          wpPos += 4;
          wp = wpPos;
          IntToByte(c^key.s[4*i+1], wp, out);
          wpPos += 4;
          wp = wpPos;
          IntToByte(d+key.s[4*i+2], wp, out);
          wpPos += 4;
          wp = wpPos;
          IntToByte(a^key.s[4*i+3],   wp, out);
          wpPos += 4;
          wp = wpPos;

          if ((i&0x1)!=0)
          {
            a += n3; c += n4;
          } else
          {
            a += n1; c += n2;
          }
        }
      }
      return 0;
    }







    private void seal_refill_buffer() {
        SealCTX c = this.ctx;

        seal(c, c.counter, c.ks_buf);
        c.counter++;
        c.ks_pos = 0;
    }




    public String dbgGetInfo()
    {
      StringBuffer sb = new StringBuffer();
      sb.append(dbgTestRot() + "\n\r");
      sb.append(dbgTestF() + "\n\r");

      sb.append(ctx.toString() + "\n\r");
      return sb.toString();
    }








/**
* Expand key and subkey number into seal state.
*/

    @Override
    public void seal_key(byte[] key, int subkey_nr)
    {
        SealCTX c = this.ctx;


        seal_init(c, key);
        c.counter = subkey_nr;
        c.subkeynr = subkey_nr;

        c.ks_pos = WORDS_PER_SEAL_CALL;
        if (!mRefill)
        {
            seal_refill_buffer();
        }
    }





    @Override
    public void seal_reset()
    {
      this.ctx.counter = this.ctx.subkeynr;
      this.ctx.ks_pos = WORDS_PER_SEAL_CALL; // eine postion ueber die size hinaus!
    }









    /*
     * Convert a byte array of 4 bytes into an integer (little endian)
     *
     * @param b a byte array
     * @return integer
     */
    private static final int ByteToInt(byte[] b) {
      int ret = b[0] & 0xff;
      ret |= (b[1] << 8) & 0xff00;
      ret |= (b[2] << 16) & 0xff0000;
      ret |= ((int)b[3] << 24) & 0xff000000;
      return ret;
    }

    private static final void IntToByte(int val, int offset, byte[] ret)
    {
      ret[offset + 0] = (byte) (val & 0xff);
      ret[offset + 1] = (byte) ((val >> 8) & 0xff);
      ret[offset + 2] = (byte) ((val >> 16) & 0xff);
      ret[offset + 3] = (byte) ((val >> 24) & 0xff);
    }



    /**
    * XORs w bytes of data_ptr, starting at offset, with the keystream in ks_buf.
    * Without mRefill the same 4096 byte keystream is reused from its start once exhausted.
    */
    @Override
    public void seal_encrypt(byte[] data_ptr, int offset, int w)
    {
        int i;
        SealCTX c = this.ctx;

        for (i = 0; i < w; i++)
        {
            if (c.ks_pos >= WORDS_PER_SEAL_CALL)
            {
                if (mRefill)
                {
                    seal_refill_buffer();
                }
                else
                {
                    c.ks_pos = 0; // reseat pointer to original starting point
                }
            }

            data_ptr[i+offset] ^= c.ks_buf[c.ks_pos];
            c.ks_pos++;
        }
    }



/**
* Decryption is the same keystream XOR as encryption.
*/
    @Override
    public void seal_decrypt(byte[] data_ptr, int offset, int w)
    {
      this.seal_encrypt(data_ptr, offset, w);
    }




/**
* Restart the keystream at the given counter value; the buffer is regenerated on next use.
*/
    public void seal_resynch(int synch_word)
    {
        this.ctx.counter = synch_word;
        this.ctx.ks_pos = WORDS_PER_SEAL_CALL; // e1 hinter letztem wert
    }










}
