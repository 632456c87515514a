package com.jetbrains.rd.ide.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Lazy string decoder: keeps a table of encoded strings and a cache of decoded ones,
 * and decodes an entry on first use. Also resolves a method handle to the static
 * bootstrap method "a", with a small helper for linking cells.
 */
public class StringTable {

    private static final Object[] encodedStrings;

    private static final String[] scrambledStrings;

    private static final String[] decodedStrings;

    /**
     * Returns the decoded string for index. It decodes scrambledStrings[slot] once, and later
     * calls read the cached copy.
     */
    private static String decodeString(int index, int key) {
        // XORs the index with a fixed mask and keeps 16 bits. For example, index 0x6566 gives slot
        // 3. The slot must fall inside both arrays, or this throws ArrayIndexOutOfBoundsException.
        int slot = (index ^ 0x6565) & 0xFFFF;
        // The cache is keyed by slot alone. The key passed on the first call for a slot decides
        // the cached result, and later calls with a different key get that same string. The check
        // and the store are not synchronized, so two threads may both decode, and the last store
        // wins.
        if (decodedStrings[slot] == null) {
            char[] chars = scrambledStrings[slot].toCharArray();
            int seed = 0;
            // The seed is chosen from the low 8 bits of the still-encoded first char. Because of
            // the mask, the default case is reached only for 255. An empty string throws
            // ArrayIndexOutOfBoundsException here.
            switch (chars[seed] & 0xFF) {
                case 0 -> seed = 150;
                case 1 -> seed = 181;
                case 2 -> seed = 227;
                case 3 -> seed = 107;
                case 4 -> seed = 189;
                case 5 -> seed = 178;
                case 6 -> seed = 213;
                case 7 -> seed = 70;
                case 8 -> seed = 102;
                case 9 -> seed = 162;
                case 10 -> seed = 221;
                case 11 -> seed = 149;
                case 12 -> seed = 62;
                case 13 -> seed = 196;
                case 14 -> seed = 52;
                case 15 -> seed = 179;
                case 16 -> seed = 29;
                case 17 -> seed = 57;
                case 18 -> seed = 175;
                case 19 -> seed = 54;
                case 20 -> seed = 168;
                case 21 -> seed = 43;
                case 22 -> seed = 186;
                case 23 -> seed = 167;
                case 24 -> seed = 153;
                case 25 -> seed = 158;
                case 26 -> seed = 171;
                case 27 -> seed = 130;
                case 28 -> seed = 105;
                case 29 -> seed = 245;
                case 30 -> seed = 203;
                case 31 -> seed = 74;
                case 32 -> seed = 119;
                case 33 -> seed = 217;
                case 34 -> seed = 106;
                case 35 -> seed = 69;
                case 36 -> seed = 95;
                case 37 -> seed = 151;
                case 38 -> seed = 17;
                case 39 -> seed = 118;
                case 40 -> seed = 123;
                case 41 -> seed = 46;
                case 42 -> seed = 242;
                case 43 -> seed = 20;
                case 44 -> seed = 41;
                case 45 -> seed = 219;
                case 46 -> seed = 98;
                case 47 -> seed = 193;
                case 48 -> seed = 152;
                case 49 -> seed = 48;
                case 50 -> seed = 72;
                case 51 -> seed = 208;
                case 52 -> seed = 77;
                case 53 -> seed = 30;
                case 54 -> seed = 250;
                case 55 -> seed = 19;
                case 56 -> seed = 33;
                case 57 -> seed = 148;
                case 58 -> seed = 136;
                case 59 -> seed = 128;
                case 60 -> seed = 111;
                case 61 -> seed = 28;
                case 62 -> seed = 35;
                case 63 -> seed = 75;
                case 64 -> seed = 127;
                case 65 -> seed = 24;
                case 66 -> seed = 191;
                case 67 -> seed = 92;
                case 68 -> seed = 14;
                case 69 -> seed = 216;
                case 70 -> seed = 61;
                case 71 -> seed = 212;
                case 72 -> seed = 233;
                case 73 -> seed = 25;
                case 74 -> seed = 165;
                case 75 -> seed = 226;
                case 76 -> seed = 58;
                case 77 -> seed = 85;
                case 78 -> seed = 147;
                case 79 -> seed = 214;
                case 80 -> seed = 174;
                case 81 -> seed = 55;
                case 82 -> seed = 240;
                case 83 -> seed = 238;
                case 84 -> seed = 99;
                case 85 -> seed = 141;
                case 86 -> seed = 246;
                case 87 -> seed = 86;
                case 88 -> seed = 109;
                case 89 -> seed = 133;
                case 90 -> seed = 228;
                case 91 -> seed = 184;
                case 92 -> seed = 132;
                case 93 -> seed = 112;
                case 94 -> seed = 187;
                case 95 -> seed = 31;
                case 96 -> seed = 116;
                case 97 -> seed = 176;
                case 98 -> seed = 8;
                case 99 -> seed = 207;
                case 100 -> seed = 215;
                case 101 -> seed = 82;
                case 102 -> seed = 15;
                case 103 -> seed = 169;
                case 104 -> seed = 135;
                case 105 -> seed = 157;
                case 106 -> seed = 26;
                case 107 -> seed = 142;
                case 108 -> seed = 220;
                case 109 -> seed = 34;
                case 110 -> seed = 199;
                case 111 -> seed = 237;
                case 112 -> seed = 160;
                case 113 -> seed = 143;
                case 114 -> seed = 204;
                case 115 -> seed = 122;
                case 116 -> seed = 248;
                case 117 -> seed = 2;
                case 118 -> seed = 3;
                case 119 -> seed = 182;
                case 120 -> seed = 117;
                case 121 -> seed = 56;
                case 122 -> seed = 156;
                case 123 -> seed = 183;
                case 124 -> seed = 51;
                case 125 -> seed = 10;
                case 126 -> seed = 104;
                case 127 -> seed = 113;
                case 128 -> seed = 210;
                case 129 -> seed = 23;
                case 130 -> seed = 79;
                case 131 -> seed = 209;
                case 132 -> seed = 32;
                case 133 -> seed = 63;
                case 134 -> seed = 205;
                case 135 -> seed = 49;
                case 136 -> seed = 73;
                case 137 -> seed = 223;
                case 138 -> seed = 225;
                case 139 -> seed = 188;
                case 140 -> seed = 5;
                case 141 -> seed = 1;
                case 142 -> seed = 144;
                case 143 -> seed = 37;
                case 144 -> seed = 40;
                case 145 -> seed = 11;
                case 146 -> seed = 110;
                case 147 -> seed = 7;
                case 148 -> seed = 12;
                case 149 -> seed = 138;
                case 150 -> seed = 124;
                case 151 -> seed = 177;
                case 152 -> seed = 131;
                case 153 -> seed = 91;
                case 154 -> seed = 13;
                case 155 -> seed = 83;
                case 156 -> seed = 97;
                case 157 -> seed = 244;
                case 158 -> seed = 241;
                case 159 -> seed = 185;
                case 160 -> seed = 224;
                case 161 -> seed = 247;
                case 162 -> seed = 129;
                case 163 -> seed = 27;
                case 164 -> seed = 192;
                case 165 -> seed = 120;
                case 166 -> seed = 243;
                case 167 -> seed = 78;
                case 168 -> seed = 50;
                case 169 -> seed = 164;
                case 170 -> seed = 94;
                case 171 -> seed = 87;
                case 172 -> seed = 163;
                case 173 -> seed = 200;
                case 174 -> seed = 18;
                case 175 -> seed = 137;
                case 176 -> seed = 71;
                case 177 -> seed = 103;
                case 178 -> seed = 4;
                case 179 -> seed = 96;
                case 180 -> seed = 76;
                case 181 -> seed = 236;
                case 182 -> seed = 60;
                case 183 -> seed = 45;
                case 184 -> seed = 197;
                case 185 -> seed = 211;
                case 186 -> seed = 194;
                case 187 -> seed = 115;
                case 188 -> seed = 234;
                case 189 -> seed = 254;
                case 190 -> seed = 80;
                case 191 -> seed = 230;
                case 192 -> seed = 195;
                case 193 -> seed = 68;
                case 194 -> seed = 125;
                case 195 -> seed = 231;
                case 196 -> seed = 0;
                case 197 -> seed = 251;
                case 198 -> seed = 202;
                case 199 -> seed = 84;
                case 200 -> seed = 172;
                case 201 -> seed = 114;
                case 202 -> seed = 232;
                case 203 -> seed = 173;
                case 204 -> seed = 53;
                case 205 -> seed = 108;
                case 206 -> seed = 140;
                case 207 -> seed = 44;
                case 208 -> seed = 89;
                case 209 -> seed = 239;
                case 210 -> seed = 42;
                case 211 -> seed = 47;
                case 212 -> seed = 81;
                case 213 -> seed = 38;
                case 214 -> seed = 180;
                case 215 -> seed = 235;
                case 216 -> seed = 146;
                case 217 -> seed = 65;
                case 218 -> seed = 139;
                case 219 -> seed = 161;
                case 220 -> seed = 206;
                case 221 -> seed = 9;
                case 222 -> seed = 159;
                case 223 -> seed = 229;
                case 224 -> seed = 126;
                case 225 -> seed = 255;
                case 226 -> seed = 66;
                case 227 -> seed = 170;
                case 228 -> seed = 64;
                case 229 -> seed = 100;
                case 230 -> seed = 198;
                case 231 -> seed = 190;
                case 232 -> seed = 155;
                case 233 -> seed = 121;
                case 234 -> seed = 90;
                case 235 -> seed = 154;
                case 236 -> seed = 36;
                case 237 -> seed = 21;
                case 238 -> seed = 93;
                case 239 -> seed = 218;
                case 240 -> seed = 222;
                case 241 -> seed = 101;
                case 242 -> seed = 166;
                case 243 -> seed = 252;
                case 244 -> seed = 6;
                case 245 -> seed = 59;
                case 246 -> seed = 249;
                case 247 -> seed = 16;
                case 248 -> seed = 145;
                case 249 -> seed = 67;
                case 250 -> seed = 39;
                case 251 -> seed = 88;
                case 252 -> seed = 253;
                case 253 -> seed = 22;
                case 254 -> seed = 134;
                default -> seed = 201;
            }

            int offset = seed;
            // Subtracts the seed and wraps into 0..255. With key 0x1234 and seed 100, the result
            // is 52 - 100 + 256 = 208.
            int lowKey = (key & 255) - offset;
            if (lowKey < 0) {
                lowKey += 256;
            }

            // Only bits 8..15 of key are used here, and bits above 15 are ignored. With key 0x1234
            // and seed 100, the result is 18 - 100 + 256 = 174.
            int highKey = ((key & '\uffff') >>> 8) - offset;
            if (highKey < 0) {
                highKey += 256;
            }

            // Even positions use lowKey and odd positions use highKey. Both keys stay within
            // 0..255, so only the low 8 bits of each char are changed.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ lowKey);
                    // Rotates the 8-bit key right by 3 and mixes in the just-decoded char, so each
                    // char's key depends on every earlier char at the same parity. Decoding must
                    // run front to back, and changing one char changes all later ones.
                    lowKey = ((lowKey >>> 3 | lowKey << 5) ^ chars[i]) & 255;
                } else {
                    chars[i] = (char) (chars[i] ^ highKey);
                    highKey = ((highKey >>> 3 | highKey << 5) ^ chars[i]) & 255;
                }
            }

            // Interning makes the result the same instance as any equal literal or interned
            // string, so identity comparisons on it hold.
            decodedStrings[slot] = (new String(chars)).intern();
        }

        return decodedStrings[slot];
    }

    /**
     * Resolves a handle to the static method "a" and stores it in cell 0. A lookup failure is
     * stored too, so later calls rethrow that same error instead of retrying.
     */
    private static MethodHandle decoderHandle() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, MethodHandles.lookup()
                        .findStatic(StringTable.class, "a", decoderType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = LinkageCell.keep(0, null, LinkageCell.failure(thrown));
            } catch (LinkageError thrown) {
                linked = LinkageCell.keep(0, null, thrown);
            }
        }

        // Throws the stored LinkageError if resolution failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Method type (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object. The
     * lookup of "a" must match it exactly.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class LinkageCell {

        /**
         * Holds one slot, so only cell 0 is valid.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(1);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored cell wins. When threads race, each one returns the cell that won, not
         * necessarily its own.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored error on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Links a call site through bootstrap. The result must be a CallSite whose target type
         * equals arguments[2]. Errors propagate unchanged, and any other throwable, including the
         * two checks below, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                // The bootstrap must take at least two parameters with a Lookup first. This
                // BootstrapMethodError is an Error, so the catch below rethrows it unwrapped.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                result = bootstrap.invokeWithArguments(arguments);
                // Adapts the result to the class in arguments[2], so a result of an unconvertible
                // type fails here and gets wrapped.
                result = MethodHandles.identity((Class) arguments[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return result;
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise the more specific type overrides the
         * IncompatibleClassChangeError default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError mapped = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    mapped = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    mapped = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    mapped = new NoSuchFieldError(thrown.getMessage());
                }

                LinkageError error = mapped;
                // Uses the original cause if there is one, else the exception itself. The error
                // was built without a cause, so initCause can set it.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Rethrows any throwable without declaring it, through the unchecked cast. It never
         * returns, and the return type lets callers write "throw pass(x)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
