package com.jetbrains.codeWithMe.certificates;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import com.jetbrains.codeWithMe.model.MethodResolver;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseToken {
    private static final String EMPTY = "";
    private static final String[] stringTable;
    private static final String[] stringCache;
    private final static CertificateChainVerifier primaryCipher;
    private final static CertificateChainVerifier fallbackCipher;
    
    static {
        // The string table is kept as two XOR-masked blobs of length-prefixed segments
        String[] table = new String[24];
        int count = 0;
        String blob = "\u001d\u00f7\u001b\u0003\u0016\u00b3H\u00c4\u00eb{\u00c0\u00ef\u008eH\u00c1R+>U\u00d7\u00cd$\u00cc\u0017\u00b5\u00fcv\u00d2\u0007\u00b1?\u00dd\u00df;5\u00e8\u0096\u0016\u00fd\u00aaz\u00d1\u000b;\u00a5R\u008f\u00ecq\u00de\u008f;\u00b7\u001e\u00bf\u007f\u00bc\u0084-\u00f8\u0019\u0004\u00fbIa\u00ed\u00bb\u00dft\u00ec\u00b5\u0083\u00e1\u00ed\u00d7\u00e2,\u008e9\u0009S\u00d0\u0081\u0091\u00bfW\u00d7-\u00d0\u0094`\u0096\u00b6_!\u00ec0d\u00df\u0092S\u00c1\u00c2\u00be\u0005\u00e3h\u0006\n\u00e5\u0009\u00c8\u000c\u00cd\u0094\u00f2\u00b2i\u0008\u00f5 \u008b\u00bcy\u0089\u00ef|4dZo\u000ef\u00dc\u0014ul\u00be\u00ae\u00dbi\u00f9\n\u00b0\u009cb\u00e5\u0019$\u00b0V\u0096g\u0009\u00d0\u00be6\u00c9\u0006t\u0009\u000c\u00ea\u0004\u000c\u0084\u00e1\u0087\u0005wn\u00e8[\u009d\u0004\n\u00e8\u00f0\u00ad";
        int blobKey = 81;
        int length = '\u0015';
        int position = 0;
        boolean secondBlob = false;
        while (true) {
            char[] chars = blob.substring(position, position + length).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: mask = 4; break;
                    case 1: mask = 82; break;
                    case 2: mask = 85; break;
                    case 3: mask = 14; break;
                    case 4: mask = 112; break;
                    case 5: mask = 77; break;
                    default: mask = 122; break;
                }
                chars[index] = (char) (chars[index] ^ (blobKey ^ mask));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            position += length;
            if (position < blob.length()) {
                length = blob.charAt(position);
                position++;
            } else if (!secondBlob) {
                blob = "\u009c)\u00a2\u00cc\u008ck\u00bfy\u008a@\u0007\u0005\u00f1\\\u008dg\u00b6\u0008J\u00e7\u00ebl3N!\u00e9\u0005^-?,L\u0005;T;\u0086v\u0006'\u0019\u00fd\u00f4\u001c\u00c6\u0008\n\u00bf\u00aa\u00fbB\u008ew\u00c6\u0004\u00d8BP\u001e\u0007\rm8\u0002$\u0018J\u0006\u00a1\u008ch\u00a8\u001b#\u0009\u0001\u0093\u000cz\u00f7<\u00c3D'\nj'|\u0019GV\u00d4\u00c7\u00ed\u00ef\u0004\u001f]\u00d5?\u0007^\u00fa!T^\u0081`";
                blobKey = 23;
                length = '\u000b';
                position = 0;
                secondBlob = true;
            } else {
                break;
            }
        }
        stringTable = table;
        stringCache = new String[24];
        
        long key = 4265958896766L;
        primaryCipher = (CertificateChainVerifier) invoke(-630107806949490376L, key, null, MethodResolver.noArguments());
        
        fallbackCipher = (CertificateChainVerifier) invoke(-630029055649238071L, key, null, MethodResolver.noArguments());
    }
    
    private final String source;
    private final Map<String, JsonElement> root;
    private static final Function<Map<String, JsonElement>, String> extractId;
    private static final Function<Map<String, JsonElement>, String> extractName;
    private static final Function<Map<String, JsonElement>, String> extractEmail;
    private static final Function<Map<String, JsonElement>, String> extractPlan;
    private static final Function<Map<String, JsonElement>, String> extractProduct;
    private static final Function<Map<String, JsonElement>, Boolean> extractTrial;
    private static final Function<Map<String, JsonElement>, String> extractLicensee;
    private static final Function<Map<String, JsonElement>, String> extractKey;
    private static final Function<Map<String, JsonElement>, Integer> extractSeats;
    private static final Function<Map<String, JsonElement>, Boolean> extractActive;
    private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> extractGrants;
    private static final Function<Map<String, JsonElement>, String> extractType;
    private static final Function<Map<String, JsonElement>, LocalDate> extractExpiry;
    private static final Function<Map<String, JsonElement>, LocalDate> extractStart;
    private static final Function<Map<String, JsonElement>, Boolean> extractPerpetual;
    private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> extractBody;
    private static final Function<Map<String, JsonElement>, String> extractSignature;
    private static final Function<Map<String, JsonElement>, String> extractHash;
    private static final Function<Map<String, JsonElement>, String> extractVersion;
    
    private static <T> Function<Map<String, JsonElement>, T> extractor (final String key, final Function<JsonElement, T> valueExtractor) {
        return x -> valueExtractor.apply(x.get(key));
    }
    
    private static Function<Map<String, JsonElement>, Integer> intExtractor(final String key) {
        return extractor(key, x -> {
            if (!(x instanceof JsonPrimitive)) return null;
            
            var primitive = (JsonPrimitive) x;
            if (primitive.isString()) return null;
            
            try {
                return Integer.parseInt(primitive.getContent());
            } catch (final NumberFormatException e) {
                return null;
            }
        });
    }
    
    private static Function<Map<String, JsonElement>, String> stringExtractor(final String key) {
        return extractor(key,
                         x -> {
                             if (!(x instanceof JsonPrimitive)) return null;
                             
                             var primitive = (JsonPrimitive) x;
                             return primitive.isString() ? primitive.getContent() : null;
                         });
    }
    
    private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(final String key) {
        return extractor(key, x -> {
            if (!(x instanceof JsonPrimitive)) return null;
            
            var primitive = (JsonPrimitive) x;
            if (primitive.isString()) return null;
            
            return Boolean.parseBoolean(primitive.getContent());
        });
    }
    
    private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(final String key) {
        return extractor(key, x -> {
            if (!(x instanceof JsonPrimitive)) return null;
            
            var primitive = (JsonPrimitive) x;
            if (!primitive.isString()) return null;
            
            return parseDate(primitive.getContent());
        });
    }
    
    @Nullable
    public static LocalDate parseDate(final @NotNull String date) {
        try {
            return LocalDate.parse(date);
        }
        catch (DateTimeParseException e) {
            return null;
        }
    }
    
    @SuppressWarnings("unchecked")
    private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> recordsExtractor(final String key) {
        return extractor(key, x -> {
            if (!(x instanceof JsonArray)) return Collections.emptyList();
            
            long lambdaKey = 5672080125984L;
            var array = (JsonArray) x;
            
            Object records = invoke(3682775364014855485L, lambdaKey, null, MethodResolver.arguments(array,
                    (Function<JsonElement, JsonObject>) element -> {
                        if (!(element instanceof JsonObject)) return null;
                        return (JsonObject) element;
                    }));
            return (Iterable<Map<String, JsonElement>>) invoke(3682843980152709026L, lambdaKey, null,
                    MethodResolver.arguments(records, (Predicate<Map<String, JsonElement>>) Objects::nonNull));
        });
    }
    
    static {
        long key = 4265958896766L;
        extractId = stringExtractor(decodeString(1056424200 - (char) -3253, 1056424200 - (char) -3112, (int) key));
        extractName = stringExtractor(decodeString(1056424200 - (char) -3252, 1056424200 - (char) -3565, (int) key));
        extractEmail = stringExtractor(decodeString(1056424200 - (char) -3243, -1056293130 + -(char) -11944, (int) key));
        extractPlan = stringExtractor(decodeString(1056424200 - (char) -3242, 1056424200 - (char) -408, (int) key));
        extractProduct = stringExtractor(decodeString(1056424200 - (char) -3241, 1056293130 + (char) -13539, (int) key));
        extractTrial = booleanExtractor(decodeString(1056424200 - (char) -3240, -1056424200 - -(char) -13730, (int) key));
        extractLicensee = stringExtractor(decodeString(1056424200 - (char) -3247, 1056424200 - (char) -10991, (int) key));
        extractKey = stringExtractor(decodeString(1056424200 - (char) -3246, -1056293130 + -(char) -16332, (int) key));
        extractSeats = intExtractor(decodeString(1056424200 - (char) -3245, 1056293130 + (char) -8670, (int) key));
        extractActive = booleanExtractor(decodeString(1056424200 - (char) -3244, 1056293130 + (char) -7410, (int) key));
        extractGrants = recordsExtractor(decodeString(1056424200 - (char) -3235, 1056424200 - (char) -11644, (int) key));
        extractType = stringExtractor(decodeString(1056424200 - (char) -3234, -1056424200 - -(char) -3200, (int) key));
        extractExpiry = dateExtractor(decodeString(1056424200 - (char) -3233, 1056424200 - (char) -1050, (int) key));
        extractStart = dateExtractor(decodeString(1056424200 - (char) -3232, -1056293130 + -(char) -13828, (int) key));
        extractPerpetual = booleanExtractor(decodeString(1056424200 - (char) -3239, 1056424200 - (char) -1174, (int) key));
        extractBody = extractor(decodeString(1056424200 - (char) -3238, -1056293130 + -(char) -13576, (int) key), x -> {
            if (!(x instanceof JsonObject)) return Collections.emptyMap();
            return (JsonObject) x;
        });
        extractSignature = stringExtractor(decodeString(1056424200 - (char) -3255, -1056424200 - -(char) -15351, (int) key));
        extractHash = stringExtractor(decodeString(1056424200 - (char) -3237, 1056293130 + (char) -4281, (int) key));
        extractVersion = stringExtractor(decodeString(1056424200 - (char) -3236, 1056293130 + (char) -4424, (int) key));
    }
    
    public LicenseToken(String base64) throws Exception {
        this(base64, false);
    }
    
    public LicenseToken(String orig, boolean testData) throws Exception {
        long key = 87856453154902L;
        source = orig;
        String[] parts = orig.split(EMPTY);
        if (parts.length != 4) throw new LicenseException(decodeString(-1397861550 - 4543, 1397861550 + 698, (int) key));
        
        JsonElement jsonElement = Json.Default.parseToJsonElement(decrypt(parts[1], parts[2], parts[3], testData));
        if (!(jsonElement instanceof JsonObject)) throw new LicenseException(decodeString(-1397861550 - 4544, -1397861550 - 4716, (int) key));
        root = (JsonObject) jsonElement;
        
        // the first part has to match the decoded payload
        String datatype = parts[0];
        if (!datatype.equals(getName())) throw new LicenseException(decodeString(-1397861550 - 4545, -1397861550 - 1379, (int) key));
    }
    
    private static String decrypt(final String signatureBase64,
                                  final String checksumBase64,
                                  final String dataBase64,
                                  final boolean testData) throws Exception {
        long key = 4333656601796L;
        final var md = new Checksum();
        final CertificateChainVerifier cipher = testData ? fallbackCipher
                                                         : primaryCipher;
        final byte[] certificateBytes = (byte[]) invoke(-580330085219924545L, key, null, MethodResolver.arguments(dataBase64));
        Object chain = invoke(-712430630513149205L, key, cipher, MethodResolver.arguments(certificateBytes, Collections.emptySet(), false));
        Object certificate = invoke(-712353938277289009L, key, chain, MethodResolver.noArguments());
        Object verificationKey = invoke(-593822706971616399L, key, certificate, MethodResolver.noArguments());
        invoke(-580227618588421078L, key, md, MethodResolver.arguments(verificationKey));
        final byte[] data = (byte[]) invoke(-580330085219924545L, key, null, MethodResolver.arguments(signatureBase64));
        invoke(-580141711759021110L, key, md, MethodResolver.arguments(data, 0, data.length));
        final byte[] receivedChecksum = (byte[]) invoke(-580330085219924545L, key, null, MethodResolver.arguments(checksumBase64));
        if (!(Boolean) invoke(-580103010868000743L, key, md, MethodResolver.arguments(receivedChecksum))) {
            throw new LicenseException(decodeString(34602480 - 12524, -34602480 - -4937, (int) key));
        }
        
        return new String(data, StandardCharsets.UTF_8);
    }
    
    public String getSource() {
        return source;
    }
    
    @Nullable
    public String getName() {
        return extractName.apply(root);
    }
    
    @Nullable
    public String getEmail() {
        return extractEmail.apply(root);
    }
    
    @Nullable
    public String getPlan() {
        return extractPlan.apply(root);
    }
    
    @Nullable
    public String getProduct() {
        return extractProduct.apply(root);
    }
    
    @Nullable
    public String getVersion() {
        return extractVersion.apply(root);
    }
    
    public boolean isPerpetual() {
        return Boolean.TRUE.equals(extractPerpetual.apply(root));
    }
    
    public boolean isTrial() {
        return Boolean.TRUE.equals(extractTrial.apply(root));
    }
    
    @Nullable
    public String getSignature() {
        return extractSignature.apply(root);
    }
    
    @Nullable
    public String getOrganization() {
        return extractLicensee.apply(root);
    }
    
    public int getSeatCount() {
        Integer seatCount = extractSeats.apply(root);
        return seatCount == null ? 0 : seatCount;
    }
    
    @NotNull
    @SuppressWarnings("unchecked")
    public Iterable<String> getFeatures() {
        long key = 139622611359270L;
        Object codes = invoke(1521551996218209083L, key, null,
                MethodResolver.arguments(extractGrants.apply(root), extractType));
        return (Iterable<String>) invoke(1520647407594191268L, key, null,
                MethodResolver.arguments(codes, (Predicate<String>) Objects::nonNull));
    }
    
    @Nullable
    public LocalDate getDate(final String dateType) {
        return extractExpiry.apply(findRecord(dateType));
    }
    
    @Nullable
    public LocalDate getDateOrNull(final String dateType) {
        return extractStart.apply(findRecord(dateType));
    }
    
    @NotNull
    private Map<String, JsonElement> findRecord(final String recordType) {
        for (Map<String, JsonElement> record : extractGrants.apply(root)) {
            if (recordType.equals(extractType.apply(record))) {
                return record;
            }
        }
        return Collections.emptyMap();
    }
    
    public boolean hasFlag(final String flag) {
        return Boolean.TRUE.equals(extractActive.apply(findRecord(flag)));
    }
    
    public boolean isActive(final String flag) {
        Map<String, JsonElement> grant = findRecord(flag);
        if (grant.isEmpty()) return true;
        
        LocalDate expiryDate = extractExpiry.apply(grant);
        if (expiryDate == null) return false;
        
        LocalDate today = LocalDate.now();
        if (expiryDate.isBefore(today)) {
            int fallbackLicensePeriodDays = getSeatCount();
            return expiryDate.plusDays(fallbackLicensePeriodDays + 1).isBefore(today);
        }
        
        return false;
    }
    
    public int getIntValue(final String key) {
        long key1 = 50526965515480L;
        try {
            var strValue = lookup(key, decodeString(970311210 - (char) -14068, 970180140 + (char) -6245, (int) key1));
            if (strValue == null) return -1;
            
            return Integer.parseInt(strValue);
        } catch (NumberFormatException ignored) {
        }

        return -1;
    }
    
    @Nullable
    public Boolean getBooleanValue(final String key) {
        var boolKey = extractKey.apply(
                extractBody.apply(findRecord(key)));
        if (boolKey == null) return null;
        
        return Boolean.parseBoolean(boolKey);
    }
    
    @Nullable
    public String getStringValue(final String key) {
        return extractKey.apply(
                extractBody.apply(findRecord(key)));
    }
    
    @Nullable
    public String lookup(final String key, String defaultValue) {
        long key1 = 125133269255073L;
        Function<Map<String, JsonElement>, String> valueExtractor =
                decodeString(-602922000 - -22128, 602922000 - 10034, (int) key1).equals(defaultValue)
                ? extractKey
                : stringExtractor(defaultValue);
        
        return valueExtractor.apply(
                extractBody.apply(findRecord(key)));
    }
    
    public static LicenseToken of(final String license, final Iterable<String> features) {
        try {
            long key = 110481498552665L;
            if (license == null) {
                return null;
            }
            var featureSet = (HashSet<?>) invoke(-5012899403102498489L, key, null,
                    MethodResolver.arguments(features, new HashSet<>()));
            if (featureSet.isEmpty()) {
                return null;
            }
            var currentLicense = new LicenseToken(license);
            
            for (var f: currentLicense.getFeatures()) {
                if (featureSet.contains(f)) {
                    return currentLicense;
                }
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    // Resolves a method by its id and calls it, passing on whatever the callee throws
    private static Object invoke(long methodId, long key, Object target, Object[] arguments) {
        try {
            Method method = MethodResolver.resolveMethod(methodId, key);
            try {
                return method.invoke(target, arguments);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    // Looks up and caches an entry of the string table
    private static String decodeString(int index, int seed, int key) {
        int slot = (index ^ key ^ 0x39c5) & 0xffff;
        if (stringCache[slot] == null) {
            char[] chars = stringTable[slot].toCharArray();
            int shift;
            switch (chars[0] & 0xff) {
                case 0: shift = 209; break;
                case 1: shift = 137; break;
                case 2: shift = 122; break;
                case 3: shift = 254; break;
                case 4: shift = 165; break;
                case 5: shift = 83; break;
                case 6: shift = 0; break;
                case 7: shift = 92; break;
                case 8: shift = 208; break;
                case 9: shift = 147; break;
                case 10: shift = 50; break;
                case 11: shift = 174; break;
                case 12: shift = 203; break;
                case 13: shift = 221; break;
                case 14: shift = 164; break;
                case 15: shift = 212; break;
                case 16: shift = 181; break;
                case 17: shift = 179; break;
                case 18: shift = 126; break;
                case 19: shift = 99; break;
                case 20: shift = 152; break;
                case 21: shift = 79; break;
                case 22: shift = 189; break;
                case 23: shift = 65; break;
                case 24: shift = 150; break;
                case 25: shift = 123; break;
                case 26: shift = 81; break;
                case 27: shift = 111; break;
                case 28: shift = 142; break;
                case 29: shift = 25; break;
                case 30: shift = 225; break;
                case 31: shift = 235; break;
                case 32: shift = 27; break;
                case 33: shift = 20; break;
                case 34: shift = 153; break;
                case 35: shift = 197; break;
                case 36: shift = 112; break;
                case 37: shift = 253; break;
                case 38: shift = 134; break;
                case 39: shift = 207; break;
                case 40: shift = 247; break;
                case 41: shift = 127; break;
                case 42: shift = 211; break;
                case 43: shift = 45; break;
                case 44: shift = 149; break;
                case 45: shift = 108; break;
                case 46: shift = 159; break;
                case 47: shift = 98; break;
                case 48: shift = 36; break;
                case 49: shift = 223; break;
                case 50: shift = 52; break;
                case 51: shift = 88; break;
                case 52: shift = 17; break;
                case 53: shift = 82; break;
                case 54: shift = 202; break;
                case 55: shift = 76; break;
                case 56: shift = 5; break;
                case 57: shift = 245; break;
                case 58: shift = 115; break;
                case 59: shift = 130; break;
                case 60: shift = 78; break;
                case 61: shift = 161; break;
                case 62: shift = 196; break;
                case 63: shift = 231; break;
                case 64: shift = 131; break;
                case 65: shift = 10; break;
                case 66: shift = 44; break;
                case 67: shift = 6; break;
                case 68: shift = 68; break;
                case 69: shift = 97; break;
                case 70: shift = 29; break;
                case 71: shift = 33; break;
                case 72: shift = 61; break;
                case 73: shift = 248; break;
                case 74: shift = 170; break;
                case 75: shift = 120; break;
                case 76: shift = 249; break;
                case 77: shift = 129; break;
                case 78: shift = 176; break;
                case 79: shift = 69; break;
                case 80: shift = 233; break;
                case 81: shift = 106; break;
                case 82: shift = 132; break;
                case 83: shift = 206; break;
                case 84: shift = 182; break;
                case 85: shift = 30; break;
                case 86: shift = 133; break;
                case 87: shift = 73; break;
                case 88: shift = 138; break;
                case 89: shift = 84; break;
                case 90: shift = 40; break;
                case 91: shift = 135; break;
                case 92: shift = 91; break;
                case 93: shift = 171; break;
                case 94: shift = 12; break;
                case 95: shift = 175; break;
                case 96: shift = 228; break;
                case 97: shift = 71; break;
                case 98: shift = 77; break;
                case 99: shift = 75; break;
                case 100: shift = 163; break;
                case 101: shift = 54; break;
                case 102: shift = 177; break;
                case 103: shift = 194; break;
                case 104: shift = 7; break;
                case 105: shift = 216; break;
                case 106: shift = 173; break;
                case 107: shift = 188; break;
                case 108: shift = 114; break;
                case 109: shift = 42; break;
                case 110: shift = 205; break;
                case 111: shift = 55; break;
                case 112: shift = 41; break;
                case 113: shift = 220; break;
                case 114: shift = 158; break;
                case 115: shift = 8; break;
                case 116: shift = 96; break;
                case 117: shift = 64; break;
                case 118: shift = 250; break;
                case 119: shift = 16; break;
                case 120: shift = 37; break;
                case 121: shift = 119; break;
                case 122: shift = 140; break;
                case 123: shift = 193; break;
                case 124: shift = 234; break;
                case 125: shift = 107; break;
                case 126: shift = 236; break;
                case 127: shift = 198; break;
                case 128: shift = 103; break;
                case 129: shift = 9; break;
                case 130: shift = 180; break;
                case 131: shift = 252; break;
                case 132: shift = 154; break;
                case 133: shift = 101; break;
                case 134: shift = 117; break;
                case 135: shift = 243; break;
                case 136: shift = 237; break;
                case 137: shift = 143; break;
                case 138: shift = 104; break;
                case 139: shift = 86; break;
                case 140: shift = 49; break;
                case 141: shift = 72; break;
                case 142: shift = 87; break;
                case 143: shift = 90; break;
                case 144: shift = 13; break;
                case 145: shift = 34; break;
                case 146: shift = 19; break;
                case 147: shift = 169; break;
                case 148: shift = 66; break;
                case 149: shift = 201; break;
                case 150: shift = 80; break;
                case 151: shift = 124; break;
                case 152: shift = 110; break;
                case 153: shift = 187; break;
                case 154: shift = 244; break;
                case 155: shift = 226; break;
                case 156: shift = 186; break;
                case 157: shift = 145; break;
                case 158: shift = 48; break;
                case 159: shift = 224; break;
                case 160: shift = 47; break;
                case 161: shift = 155; break;
                case 162: shift = 116; break;
                case 163: shift = 14; break;
                case 164: shift = 200; break;
                case 165: shift = 24; break;
                case 166: shift = 141; break;
                case 167: shift = 118; break;
                case 168: shift = 113; break;
                case 169: shift = 56; break;
                case 170: shift = 63; break;
                case 171: shift = 22; break;
                case 172: shift = 151; break;
                case 173: shift = 192; break;
                case 174: shift = 255; break;
                case 175: shift = 178; break;
                case 176: shift = 62; break;
                case 177: shift = 246; break;
                case 178: shift = 195; break;
                case 179: shift = 32; break;
                case 180: shift = 1; break;
                case 181: shift = 102; break;
                case 182: shift = 95; break;
                case 183: shift = 89; break;
                case 184: shift = 128; break;
                case 185: shift = 105; break;
                case 186: shift = 28; break;
                case 187: shift = 222; break;
                case 188: shift = 3; break;
                case 189: shift = 51; break;
                case 190: shift = 242; break;
                case 191: shift = 4; break;
                case 192: shift = 85; break;
                case 193: shift = 217; break;
                case 194: shift = 109; break;
                case 195: shift = 227; break;
                case 196: shift = 229; break;
                case 197: shift = 46; break;
                case 198: shift = 139; break;
                case 199: shift = 168; break;
                case 200: shift = 239; break;
                case 201: shift = 38; break;
                case 202: shift = 21; break;
                case 203: shift = 94; break;
                case 204: shift = 160; break;
                case 205: shift = 241; break;
                case 206: shift = 60; break;
                case 207: shift = 185; break;
                case 208: shift = 15; break;
                case 209: shift = 121; break;
                case 210: shift = 23; break;
                case 211: shift = 218; break;
                case 212: shift = 251; break;
                case 213: shift = 232; break;
                case 214: shift = 39; break;
                case 215: shift = 156; break;
                case 216: shift = 136; break;
                case 217: shift = 53; break;
                case 218: shift = 59; break;
                case 219: shift = 162; break;
                case 220: shift = 148; break;
                case 221: shift = 125; break;
                case 222: shift = 11; break;
                case 223: shift = 2; break;
                case 224: shift = 210; break;
                case 225: shift = 213; break;
                case 226: shift = 146; break;
                case 227: shift = 215; break;
                case 228: shift = 26; break;
                case 229: shift = 183; break;
                case 230: shift = 172; break;
                case 231: shift = 190; break;
                case 232: shift = 199; break;
                case 233: shift = 214; break;
                case 234: shift = 240; break;
                case 235: shift = 191; break;
                case 236: shift = 67; break;
                case 237: shift = 166; break;
                case 238: shift = 204; break;
                case 239: shift = 219; break;
                case 240: shift = 144; break;
                case 241: shift = 93; break;
                case 242: shift = 70; break;
                case 243: shift = 74; break;
                case 244: shift = 18; break;
                case 245: shift = 230; break;
                case 246: shift = 238; break;
                case 247: shift = 184; break;
                case 248: shift = 167; break;
                case 249: shift = 35; break;
                case 250: shift = 157; break;
                case 251: shift = 31; break;
                case 252: shift = 58; break;
                case 253: shift = 100; break;
                case 254: shift = 43; break;
                default: shift = 57; break;
            }
            int mixed = seed ^ key;
            int evenMask = (mixed & 0xff) - shift;
            if (evenMask < 0) {
                evenMask += 256;
            }
            int oddMask = ((mixed & 0xffff) >>> 8) - shift;
            if (oddMask < 0) {
                oddMask += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenMask);
                    evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddMask);
                    oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[i]) & 0xff;
                }
            }
            stringCache[slot] = new String(chars).intern();
        }
        return stringCache[slot];
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
