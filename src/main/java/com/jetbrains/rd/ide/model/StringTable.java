package com.jetbrains.rd.ide.model;

public class StringTable {
  private static final Object[] encodedStrings;

  private static final String[] classNames;

  // Decodes the table entry selected by the given hash once and caches it; returns its index.
  private static int decodeStringAt(long hash, long classHash) {
    // XOR with the same mirrored key restores the packed value; for example, a classHash of 1
    // gives the key 0x0001000000000001.
    long key = (classHash << 48) | classHash;
    long decryptedHash = hash ^ key;
    // The top 18 bits form the index, in the range 0 to 262143, so both arrays must cover every
    // index produced.
    int unsignedHash = (int)(decryptedHash>>>46);

    // An entry already decoded is returned without decoding it again.
    if (classNames[unsignedHash] != null) return unsignedHash;

    Object encodedSting = encodedStrings[unsignedHash];

    // Only String entries are decoded; for any other entry the index is still returned.
    if (encodedSting instanceof String) {
      int primaryKey;
      int secondaryKey = 0;
      // Bits 42 to 47 select the shift; the switch covers 0 to 62, and the default covers 63.
      int primaryKeyCalculationKey = (int) ((decryptedHash>>>42) & 0x3f);
      switch (primaryKeyCalculationKey) {
        case 0 -> primaryKey = 60;
        case 1 -> primaryKey = 53;
        case 2 -> primaryKey = 33;
        case 3 -> primaryKey = 2;
        case 4 -> primaryKey = 4;
        case 5 -> primaryKey = 0;
        case 6 -> primaryKey = 17;
        case 7 -> primaryKey = 38;
        case 8 -> primaryKey = 12;
        case 9 -> primaryKey = 7;
        case 10 -> primaryKey = 5;
        case 11 -> primaryKey = 61;
        case 12 -> primaryKey = 40;
        case 13 -> primaryKey = 1;
        case 14 -> primaryKey = 36;
        case 15 -> primaryKey = 37;
        case 16 -> primaryKey = 11;
        case 17 -> primaryKey = 27;
        case 18 -> primaryKey = 13;
        case 19 -> primaryKey = 55;
        case 20 -> primaryKey = 3;
        case 21 -> primaryKey = 42;
        case 22 -> primaryKey = 45;
        case 23 -> primaryKey = 41;
        case 24 -> primaryKey = 9;
        case 25 -> primaryKey = 49;
        case 26 -> primaryKey = 48;
        case 27 -> primaryKey = 58;
        case 28 -> primaryKey = 14;
        case 29 -> primaryKey = 19;
        case 30 -> primaryKey = 8;
        case 31 -> primaryKey = 59;
        case 32 -> primaryKey = 47;
        case 33 -> primaryKey = 54;
        case 34 -> primaryKey = 62;
        case 35 -> primaryKey = 16;
        case 36 -> primaryKey = 52;
        case 37 -> primaryKey = 15;
        case 38 -> primaryKey = 21;
        case 39 -> primaryKey = 25;
        case 40 -> primaryKey = 6;
        case 41 -> primaryKey = 32;
        case 42 -> primaryKey = 18;
        case 43 -> primaryKey = 26;
        case 44 -> primaryKey = 63;
        case 45 -> primaryKey = 51;
        case 46 -> primaryKey = 31;
        case 47 -> primaryKey = 39;
        case 48 -> primaryKey = 57;
        case 49 -> primaryKey = 46;
        case 50 -> primaryKey = 10;
        case 51 -> primaryKey = 29;
        case 52 -> primaryKey = 22;
        case 53 -> primaryKey = 28;
        case 54 -> primaryKey = 20;
        case 55 -> primaryKey = 34;
        case 56 -> primaryKey = 50;
        case 57 -> primaryKey = 30;
        case 58 -> primaryKey = 44;
        case 59 -> primaryKey = 35;
        case 60 -> primaryKey = 43;
        case 61 -> primaryKey = 23;
        case 62 -> primaryKey = 24;
        default -> primaryKey = 56;
      }
      int[] originalKeys = new int[6];
      int collapsedKeyIndex = 0;
      // Reads six 7-bit fields, the highest first, undoing the shift modulo 128; for example, a
      // field of 5 with shift 60 gives 73.
      for (int originalKeyIndex = originalKeys.length - 1; originalKeyIndex >= 0; originalKeyIndex--) {
        int collapsedKey = (int) (decryptedHash>>>(originalKeyIndex * 7) & 0x7f);
        int originalKey = collapsedKey-primaryKey;

        if(originalKey < 0)
          originalKey += 128;
        originalKeys[collapsedKeyIndex++] = originalKey;
      }

      String encrypted = (String) encodedSting;
      char[] chars = encrypted.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int k = originalKeys[i % originalKeys.length];

        // A zero key ends decoding, so the remaining chars are kept as stored.
        if (k == 0) {
          break;
        }
        chars[i] = (char)((short)chars[i] ^ k);
      }
      String decodedString = new String(chars);
      classNames[unsignedHash] = decodedString;
    }

    return unsignedHash;
  }
}
