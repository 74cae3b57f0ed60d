package com.jetbrains.codeWithMe.certificates;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertificateChainVerifier {

    private static final String TEXT;
    public static final String PREFIX;
    private static final String[] encoded;
    private static final String[] decoded;

    /**
     * Concatenates the arrays in the collection's iteration order and then appends one decoded
     * string as UTF-8. An empty collection yields only that suffix.
     */
    private static byte[] joinBytes(Collection<byte[]> items) {
        try {
            // Only the low 32 bits of this value reach the decoder, because of the (int) cast
            // below.
            long n = 43130002060147L;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for(byte[] item : items) {
                bos.write(item);
            }
            // The three arguments must combine to the slot and key the string was encoded with.
            // Changing any one of them selects a different slot or yields different characters.
            bos.write(decodeString(59505780 + 3304, -59505780 - 23223, (int)n).getBytes(StandardCharsets.UTF_8));
            return bos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream.write(byte[]) is declared to throw IOException, so the
            // exception is wrapped here to keep the method signature unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }

    /**
     * The unchecked cast to T lets a checked exception escape without a throws clause. The
     * RuntimeException return type lets callers write "throw rethrow(x)", so the compiler sees the
     * branch end, although the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }

    // Decodes an encoded string constant and caches the result by index.
    private static String decodeString(int encodedIndex, int key, int table) {
        // Only the low 16 bits of the combined value are used, so the slot is always in 0..65535.
        // The encoded and decoded arrays must be at least as long as any slot reached.
        int index = (encodedIndex ^ table ^ 0xFFFFBA3E) & 0xFFFF;
        // Each slot is decoded only once. Later calls with a matching triple return the cached
        // string without touching the encoded data.
        if (decoded[index] == null) {
            final char[] chars = encoded[index].toCharArray();
            final int basePad;
            // Only the low byte of the first character picks the pad. Values 0..254 each have
            // their own case, and 255 falls through to the default.
            switch (chars[0] & 0xFF) {
                case 0: basePad = 253; break;
                case 1: basePad = 197; break;
                case 2: basePad = 145; break;
                case 3: basePad = 96; break;
                case 4: basePad = 14; break;
                case 5: basePad = 111; break;
                case 6: basePad = 119; break;
                case 7: basePad = 239; break;
                case 8: basePad = 128; break;
                case 9: basePad = 101; break;
                case 10: basePad = 244; break;
                case 11: basePad = 75; break;
                case 12: basePad = 161; break;
                case 13: basePad = 59; break;
                case 14: basePad = 125; break;
                case 15: basePad = 144; break;
                case 16: basePad = 166; break;
                case 17: basePad = 25; break;
                case 18: basePad = 22; break;
                case 19: basePad = 121; break;
                case 20: basePad = 182; break;
                case 21: basePad = 33; break;
                case 22: basePad = 223; break;
                case 23: basePad = 34; break;
                case 24: basePad = 70; break;
                case 25: basePad = 86; break;
                case 26: basePad = 133; break;
                case 27: basePad = 194; break;
                case 28: basePad = 235; break;
                case 29: basePad = 157; break;
                case 30: basePad = 214; break;
                case 31: basePad = 0; break;
                case 32: basePad = 192; break;
                case 33: basePad = 229; break;
                case 34: basePad = 57; break;
                case 35: basePad = 155; break;
                case 36: basePad = 237; break;
                case 37: basePad = 218; break;
                case 38: basePad = 231; break;
                case 39: basePad = 193; break;
                case 40: basePad = 87; break;
                case 41: basePad = 177; break;
                case 42: basePad = 251; break;
                case 43: basePad = 143; break;
                case 44: basePad = 112; break;
                case 45: basePad = 61; break;
                case 46: basePad = 116; break;
                case 47: basePad = 47; break;
                case 48: basePad = 179; break;
                case 49: basePad = 142; break;
                case 50: basePad = 32; break;
                case 51: basePad = 60; break;
                case 52: basePad = 13; break;
                case 53: basePad = 205; break;
                case 54: basePad = 246; break;
                case 55: basePad = 188; break;
                case 56: basePad = 135; break;
                case 57: basePad = 167; break;
                case 58: basePad = 43; break;
                case 59: basePad = 222; break;
                case 60: basePad = 245; break;
                case 61: basePad = 76; break;
                case 62: basePad = 159; break;
                case 63: basePad = 8; break;
                case 64: basePad = 103; break;
                case 65: basePad = 140; break;
                case 66: basePad = 148; break;
                case 67: basePad = 102; break;
                case 68: basePad = 10; break;
                case 69: basePad = 115; break;
                case 70: basePad = 37; break;
                case 71: basePad = 94; break;
                case 72: basePad = 186; break;
                case 73: basePad = 221; break;
                case 74: basePad = 181; break;
                case 75: basePad = 42; break;
                case 76: basePad = 242; break;
                case 77: basePad = 170; break;
                case 78: basePad = 84; break;
                case 79: basePad = 95; break;
                case 80: basePad = 233; break;
                case 81: basePad = 23; break;
                case 82: basePad = 224; break;
                case 83: basePad = 15; break;
                case 84: basePad = 114; break;
                case 85: basePad = 137; break;
                case 86: basePad = 81; break;
                case 87: basePad = 44; break;
                case 88: basePad = 27; break;
                case 89: basePad = 6; break;
                case 90: basePad = 126; break;
                case 91: basePad = 236; break;
                case 92: basePad = 85; break;
                case 93: basePad = 68; break;
                case 94: basePad = 174; break;
                case 95: basePad = 82; break;
                case 96: basePad = 2; break;
                case 97: basePad = 118; break;
                case 98: basePad = 134; break;
                case 99: basePad = 20; break;
                case 100: basePad = 147; break;
                case 101: basePad = 180; break;
                case 102: basePad = 247; break;
                case 103: basePad = 18; break;
                case 104: basePad = 100; break;
                case 105: basePad = 250; break;
                case 106: basePad = 252; break;
                case 107: basePad = 138; break;
                case 108: basePad = 41; break;
                case 109: basePad = 153; break;
                case 110: basePad = 162; break;
                case 111: basePad = 62; break;
                case 112: basePad = 131; break;
                case 113: basePad = 69; break;
                case 114: basePad = 207; break;
                case 115: basePad = 227; break;
                case 116: basePad = 176; break;
                case 117: basePad = 129; break;
                case 118: basePad = 132; break;
                case 119: basePad = 98; break;
                case 120: basePad = 185; break;
                case 121: basePad = 4; break;
                case 122: basePad = 139; break;
                case 123: basePad = 63; break;
                case 124: basePad = 28; break;
                case 125: basePad = 58; break;
                case 126: basePad = 215; break;
                case 127: basePad = 56; break;
                case 128: basePad = 191; break;
                case 129: basePad = 196; break;
                case 130: basePad = 91; break;
                case 131: basePad = 40; break;
                case 132: basePad = 168; break;
                case 133: basePad = 71; break;
                case 134: basePad = 46; break;
                case 135: basePad = 50; break;
                case 136: basePad = 165; break;
                case 137: basePad = 226; break;
                case 138: basePad = 89; break;
                case 139: basePad = 12; break;
                case 140: basePad = 151; break;
                case 141: basePad = 127; break;
                case 142: basePad = 9; break;
                case 143: basePad = 7; break;
                case 144: basePad = 154; break;
                case 145: basePad = 30; break;
                case 146: basePad = 187; break;
                case 147: basePad = 97; break;
                case 148: basePad = 255; break;
                case 149: basePad = 150; break;
                case 150: basePad = 77; break;
                case 151: basePad = 211; break;
                case 152: basePad = 123; break;
                case 153: basePad = 220; break;
                case 154: basePad = 183; break;
                case 155: basePad = 24; break;
                case 156: basePad = 74; break;
                case 157: basePad = 195; break;
                case 158: basePad = 156; break;
                case 159: basePad = 232; break;
                case 160: basePad = 212; break;
                case 161: basePad = 45; break;
                case 162: basePad = 225; break;
                case 163: basePad = 172; break;
                case 164: basePad = 248; break;
                case 165: basePad = 80; break;
                case 166: basePad = 238; break;
                case 167: basePad = 136; break;
                case 168: basePad = 124; break;
                case 169: basePad = 199; break;
                case 170: basePad = 93; break;
                case 171: basePad = 78; break;
                case 172: basePad = 73; break;
                case 173: basePad = 249; break;
                case 174: basePad = 120; break;
                case 175: basePad = 146; break;
                case 176: basePad = 52; break;
                case 177: basePad = 117; break;
                case 178: basePad = 175; break;
                case 179: basePad = 189; break;
                case 180: basePad = 39; break;
                case 181: basePad = 254; break;
                case 182: basePad = 53; break;
                case 183: basePad = 1; break;
                case 184: basePad = 169; break;
                case 185: basePad = 230; break;
                case 186: basePad = 83; break;
                case 187: basePad = 108; break;
                case 188: basePad = 122; break;
                case 189: basePad = 198; break;
                case 190: basePad = 243; break;
                case 191: basePad = 99; break;
                case 192: basePad = 72; break;
                case 193: basePad = 5; break;
                case 194: basePad = 110; break;
                case 195: basePad = 130; break;
                case 196: basePad = 163; break;
                case 197: basePad = 206; break;
                case 198: basePad = 234; break;
                case 199: basePad = 201; break;
                case 200: basePad = 149; break;
                case 201: basePad = 16; break;
                case 202: basePad = 152; break;
                case 203: basePad = 105; break;
                case 204: basePad = 35; break;
                case 205: basePad = 3; break;
                case 206: basePad = 158; break;
                case 207: basePad = 106; break;
                case 208: basePad = 21; break;
                case 209: basePad = 90; break;
                case 210: basePad = 49; break;
                case 211: basePad = 55; break;
                case 212: basePad = 36; break;
                case 213: basePad = 11; break;
                case 214: basePad = 67; break;
                case 215: basePad = 19; break;
                case 216: basePad = 51; break;
                case 217: basePad = 178; break;
                case 218: basePad = 200; break;
                case 219: basePad = 213; break;
                case 220: basePad = 209; break;
                case 221: basePad = 204; break;
                case 222: basePad = 113; break;
                case 223: basePad = 171; break;
                case 224: basePad = 26; break;
                case 225: basePad = 48; break;
                case 226: basePad = 65; break;
                case 227: basePad = 92; break;
                case 228: basePad = 190; break;
                case 229: basePad = 216; break;
                case 230: basePad = 160; break;
                case 231: basePad = 184; break;
                case 232: basePad = 79; break;
                case 233: basePad = 109; break;
                case 234: basePad = 141; break;
                case 235: basePad = 107; break;
                case 236: basePad = 88; break;
                case 237: basePad = 29; break;
                case 238: basePad = 38; break;
                case 239: basePad = 219; break;
                case 240: basePad = 240; break;
                case 241: basePad = 208; break;
                case 242: basePad = 54; break;
                case 243: basePad = 104; break;
                case 244: basePad = 164; break;
                case 245: basePad = 228; break;
                case 246: basePad = 202; break;
                case 247: basePad = 66; break;
                case 248: basePad = 17; break;
                case 249: basePad = 64; break;
                case 250: basePad = 241; break;
                case 251: basePad = 31; break;
                case 252: basePad = 210; break;
                case 253: basePad = 173; break;
                case 254: basePad = 217; break;
                default: basePad = 203;
            }
            
            // Both per-parity keys come from key XOR table. Callers can therefore spread one
            // secret over the two arguments, as long as the XOR stays the same.
            int keyMask = key ^ table;
            // The low byte minus the pad is wrapped back into 0..255. For example, a low byte of
            // 10 and a pad of 20 give -10, which becomes 246.
            int evenKey = (keyMask & 0xFF) - basePad;
            if (evenKey < 0) evenKey += 256; 
            // The second byte of keyMask seeds the key for odd positions, wrapped the same way as
            // the even key.
            int oddKey = ((keyMask & 0xFFFF) >>> 8) - basePad;
            if (oddKey < 0) oddKey += 256; 
            
            // Even and odd positions keep separate rolling keys. After each step, a key is rotated
            // right by 3 within the byte and mixed with the character just decoded. The characters
            // must be processed strictly in order, and a change to one character alters every
            // later character of the same parity.
            for (int k = 0; k < chars.length; k++) {
                if (k % 2 == 0) {
                    chars[k] ^= evenKey;
                    // The mask keeps the key at 8 bits, so the shift pair acts as an 8-bit
                    // rotation. For example, 0x01 becomes 0x20.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xFF;
                } else {
                    chars[k] ^= oddKey;
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xFF;
                }
            }
            
            // Interning makes equal decoded strings share one instance, so reference comparisons
            // between them hold.
            decoded[index] = new String(chars).intern();
            
        }
        return decoded[index];
    }

}
