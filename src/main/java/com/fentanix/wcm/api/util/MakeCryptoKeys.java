/*
 * Command-line tool that reads -n (number of keys) and -s (key size in bits), then prints that
 * many new AES keys, one per line as a random hex id, " = " and the Base64 key bytes. Unknown
 * options, or a missing -n, print usage text to standard error instead.
 */
package com.fentanix.wcm.api.util;

import com.fentanix.wcm.api.impl.B64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 *
 * Generates AES keys with the javax.crypto package and prints each
 * Base64-encoded, preceded by a random hexadecimal key id.
 */
public class MakeCryptoKeys {

   /**
    * -1 marks that -n was not given; main rejects any negative count, while 0 is accepted and
    * prints no keys.
    */
   private int number = -1;
   private int size = 128;

   private void usage() {
      System.err.println("usage:");
      System.err.println("  java "+getClass().getName() + "  -n NUMBER-OF-KEYS [ -s SIZE-IN-BITS ]");
      System.err.println("    Keysize must be 128, 192, or 256.");
      System.err.println("    (Default size is 128 bits.)");
      System.err.println("    \nIt is not unusual for there to be a delay of several seconds when this program starts.");
   }

   public static void main(String args[]) throws java.security.NoSuchAlgorithmException {
      MakeCryptoKeys keys = new  MakeCryptoKeys();

      if (!keys.init(args) || keys.number < 0) {
         keys.usage();
      } else {
         keys.makeKeys();
      }
   }

   private boolean init(String[] args) {
      boolean result = true;
      String arg;
      int requestedSize;

      for (int i = 0; i < args.length; i++) {
         arg = args[i];

         // Both "-n 5" and "-n5" are accepted; a non-numeric value throws NumberFormatException
         // out of main.
         if (arg.startsWith("-n")) {

            if (arg.equals("-n")) {
               i++;
               // An option given as the last argument, with no value after it, ends parsing with
               // failure.
               if (i >= args.length) {
                  result = false;
                  break;
               }
               arg = args[i];
               number = Integer.parseInt(arg);
            } else {
               number = Integer.parseInt(arg.substring(2));
            }

         } else if (arg.startsWith("-s")) {

            if (arg.equals("-s")) {
               i++;
               if (i >= args.length) {
                  result = false;
                  break;
               }
               arg = args[i];
               size = Integer.parseInt(arg);
            } else {
               size = Integer.parseInt(arg.substring(2));
            }

            requestedSize = size;

            // Sizes round down to the nearest of 256, 192 or 128, and anything under 128 becomes
            // 128; for example -s 200 gives 192 and -s 64 gives 128, each with a notice.
            if (size >= 256) {
               size = 256;
            } else if (size >= 192) {
               size = 192;
            } else if (size >= 128) {
               size = 128;
            } else {
               size = 128;
            }
            if (size != requestedSize) {
               System.err.println("Requested key size "
               +requestedSize+" changed to "+size+" bits");
            }
         } else {
            // Any other argument stops parsing, and main prints usage.
            result = false;
            break;
         }
      }

      return result;
   }

   private void makeKeys() throws java.security.NoSuchAlgorithmException {
      KeyGenerator kgen = null;

      kgen = KeyGenerator.getInstance("AES");  // AES = Advanced Encryption Standard.
      kgen.init(size);

      SecureRandom sr = new SecureRandom();

      for (int k = 0; k < number; k++) {
         SecretKey skey = kgen.generateKey();
         byte[] skeyBytes = skey.getEncoded();
         String skey64 = B64.encodeToString(skeyBytes);
         // The id is 1 to 8 lowercase hex digits with no leading zeros; a negative int prints as 8
         // digits of its two's-complement form.
         String keyId = Integer.toHexString(sr.nextInt());
         System.out.println(keyId+" = "+skey64);
      }
   }
}
