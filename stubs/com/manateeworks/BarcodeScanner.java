// Stand-in for the Manatee Works barcode decoder (not served by any registry): only the members this
// project calls. Decoding is done by ZXing; licence registration refuses every key.
package com.manateeworks;

import android.content.Context;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BarcodeScanner {
    public static final int MWB_CODE_MASK_QR = 0x1, MWB_CODE_MASK_DM = 0x2, MWB_CODE_MASK_EANUPC = 0x10,
            MWB_CODE_MASK_PDF = 0x40, MWB_CODE_MASK_25 = 0x100;
    public static final int MWB_SCANDIRECTION_HORIZONTAL = 1, MWB_SCANDIRECTION_VERTICAL = 2, MWB_SCANDIRECTION_OMNI = 4;
    public static final int MWB_RESULT_TYPE_RAW = 1, MWB_RESULT_TYPE_MW = 2;
    public static final int MWB_RTREG_INVALID_KEY = -1;
    public static final int FOUND_NONE = 0, FOUND_DM = 1, FOUND_EAN_13 = 7, FOUND_EAN_8 = 8, FOUND_PDF = 12,
            FOUND_QR = 13, FOUND_25_INTERLEAVED = 15, FOUND_25_STANDARD = 16, FOUND_ITF14 = 21;

    private static final int[] MASKS = {MWB_CODE_MASK_QR, MWB_CODE_MASK_DM, MWB_CODE_MASK_EANUPC, MWB_CODE_MASK_PDF, MWB_CODE_MASK_25};
    private static final BarcodeFormat[][] FORMATS = {{BarcodeFormat.QR_CODE}, {BarcodeFormat.DATA_MATRIX},
            {BarcodeFormat.EAN_13, BarcodeFormat.EAN_8}, {BarcodeFormat.PDF_417}, {BarcodeFormat.ITF}};
    private static final float[] FULL = {0, 0, 100, 100};
    private static final Map<Integer, float[]> rects = new ConcurrentHashMap<>();
    private static volatile int activeCodes, licensedCodes, level = 2, lastType;
    private static volatile int direction = MWB_SCANDIRECTION_OMNI;
    private static volatile int resultType = MWB_RESULT_TYPE_RAW;

    public static class MWResult {
        public String text;
        public byte[] bytes;
        public int type, bytesLength;
    }

    /** Parses the buffer returned with MWB_RESULT_TYPE_MW: int count, then per result int type, int length, bytes. */
    public static class MWResults {
        public int count;
        private final List<MWResult> results = new ArrayList<>();

        public MWResults(byte[] buffer) {
            ByteBuffer in = ByteBuffer.wrap(buffer);
            count = in.getInt();
            for (int i = 0; i < count; i++) {
                MWResult r = new MWResult();
                r.type = in.getInt();
                r.bytes = new byte[r.bytesLength = in.getInt()];
                in.get(r.bytes);
                r.text = new String(r.bytes, Charset.defaultCharset());
                results.add(r);
            }
        }

        public MWResult getResult(int index) {
            return results.get(index);
        }
    }

    public static void MWBinit(Context context) {
    }

    /** Refuses every key: no code type is ever licensed here. */
    public static int MWBregisterCode(int codeMask, String userName, String key) {
        return MWB_RTREG_INVALID_KEY;
    }

    /**
     * TEST HOOK ONLY, not part of the Manatee Works API: sets which code masks count as licensed
     * (replacing any earlier call; 0 removes every licence). Nothing is decoded without a licence.
     */
    public static void markLicensedForTest(int codeMask) {
        licensedCodes = codeMask;
    }

    public static void MWBsetActiveCodes(int codeMask) { activeCodes = codeMask; }

    public static void MWBsetDirection(int scanDirection) { direction = scanDirection; }

    public static void MWBsetLevel(int effortLevel) { level = effortLevel; }

    public static void MWBsetResultType(int type) { resultType = type; }

    public static int MWBgetResultType() { return resultType; }

    public static int MWBgetLastType() { return lastType; }

    /** The scanning area of the code types in codeMask, in percent of the frame. */
    public static void MWBsetScanningRect(int codeMask, float left, float top, float width, float height) {
        for (int mask : MASKS) if ((codeMask & mask) != 0) rects.put(mask, new float[]{left, top, width, height});
    }

    public static void MWBcleanupLib() {
    }

    /**
     * Decodes a grayscale (NV21 luminance) frame, trying each active and licensed code type in its
     * scanning area. Returns null when nothing is found; else the text bytes (MWB_RESULT_TYPE_RAW)
     * or a buffer for MWResults (MWB_RESULT_TYPE_MW).
     */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        int codes = activeCodes & licensedCodes;
        for (int i = 0; i < MASKS.length; i++) {
            if ((codes & MASKS[i]) == 0) continue;
            Result result = decode(gray, width, height, rects.getOrDefault(MASKS[i], FULL), FORMATS[i]);
            if (result == null) continue;
            int type = typeOf(result.getBarcodeFormat());
            lastType = type;
            byte[] bytes = result.getText().getBytes(Charset.defaultCharset());
            if (resultType != MWB_RESULT_TYPE_MW) return bytes;
            return ByteBuffer.allocate(12 + bytes.length).putInt(1).putInt(type).putInt(bytes.length).put(bytes).array();
        }
        return null;
    }

    private static Result decode(byte[] gray, int width, int height, float[] rect, BarcodeFormat[] formats) {
        int left = Math.min(width - 1, Math.max(0, Math.round(rect[0] * width / 100f)));
        int top = Math.min(height - 1, Math.max(0, Math.round(rect[1] * height / 100f)));
        int w = Math.max(1, Math.min(width - left, Math.round(rect[2] * width / 100f)));
        int h = Math.max(1, Math.min(height - top, Math.round(rect[3] * height / 100f)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(formats));
        if (level > 1) hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        boolean horizontal = (direction & (MWB_SCANDIRECTION_HORIZONTAL | MWB_SCANDIRECTION_OMNI)) != 0 || direction == 0;
        boolean vertical = (direction & (MWB_SCANDIRECTION_VERTICAL | MWB_SCANDIRECTION_OMNI)) != 0;
        if (horizontal) {
            Result r = read(new PlanarYUVLuminanceSource(gray, width, height, left, top, w, h, false), hints);
            if (r != null) return r;
        }
        if (!vertical) return null;
        byte[] rotated = new byte[w * h]; // the crop turned 90 degrees clockwise: h wide, w high
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) rotated[x * h + (h - 1 - y)] = gray[(top + y) * width + left + x];
        return read(new PlanarYUVLuminanceSource(rotated, h, w, 0, 0, h, w, false), hints);
    }

    private static Result read(LuminanceSource source, Map<DecodeHintType, Object> hints) {
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }

    private static int typeOf(BarcodeFormat format) {
        switch (format) {
            case DATA_MATRIX: return FOUND_DM;
            case EAN_13: return FOUND_EAN_13;
            case EAN_8: return FOUND_EAN_8;
            case PDF_417: return FOUND_PDF;
            case QR_CODE: return FOUND_QR;
            case ITF: return FOUND_25_INTERLEAVED;
            default: return FOUND_NONE;
        }
    }

}
