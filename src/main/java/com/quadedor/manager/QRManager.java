package com.quadedor.manager;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QR codes of the coupon vouchers.
 */
public class QRManager {

    private static final int SIZE = 512;

    /**
     * The voucher of a point of interest for this device: "appId|pointOfInterestId|uuid" as a black
     * on white QR code, or null when it can't be encoded.
     */
    public static Bitmap encodeQR(String appId, String pointOfInterestId, String uuid) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(appId + "|" + pointOfInterestId + "|" + uuid,
                    BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // matrix.get takes the column first, while pixels is filled row by row, at
                    // index y * SIZE + x.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // Black and white need no alpha. RGB_565 takes 2 bytes a pixel, so 512 * 512 * 2 =
            // 524288 bytes.
            return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            LogManager.e(LogManager.TAG.GENERIC, "encodeQR: " + e.getMessage());
            return null;
        }
    }
}
