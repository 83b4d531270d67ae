/*
 * Offers static Bitmap helpers for cropping, a rough blur made by rescaling, and joining two
 * images side by side. Each helper returns a new bitmap.
 */
package com.quadedor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageEditor {

    /**
     * The source is drawn at (startX, startY) on a blank width×height canvas. A region is taken
     * with negative offsets: startX = -50 shows source columns from 50 on. Uncovered areas stay
     * transparent.
     */
    public static Bitmap obtainBitmapPortion(Bitmap b, int startX, int startY, int width, int height) {
        Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(b, startX, startY, null);
        return bmOverlay;
    }

    /**
     * width/i is integer division before the 2.0f factor. For width 100 and blurCost 3 the sizes
     * run 200, 100, 66, then back up to 100 and 200, and end at 100. Detail is lost at the
     * smallest size. A blurCost of 0 or less only rescales to the original size.
     */
    public static Bitmap blurBitmap(Bitmap b, int blurCost) {
        int width = b.getWidth();
        int height = b.getHeight();

        // Repeated rescaling smooths the image
        int i = 1;
        while (i<=blurCost) {
            b= Bitmap.createScaledBitmap(b, (int) (width/i * 2.0f), (int) (height /i * 2.0f), true);

            i=i+1;
        }

        i=blurCost-1;
        while (i>=1)
        {
            b = Bitmap.createScaledBitmap(b, (int) (width/i * 2.0f), (int) (height / i * 2.0f), true);

            i = i - 1;
        }

        return Bitmap.createScaledBitmap(b, width, height, true);
    }

    /**
     * The output takes the first bitmap's height. A taller second bitmap is clipped, and a shorter
     * one leaves transparent space below it.
     */
    public static Bitmap joinBitmapsHorizontally(Bitmap firstBitmap, Bitmap secondBitmap) {

        Bitmap bmOverlay = Bitmap.createBitmap(firstBitmap.getWidth() + secondBitmap.getWidth(), firstBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(firstBitmap, 0, 0, null);
        canvas.drawBitmap(secondBitmap, firstBitmap.getWidth(), 0, null);

        return bmOverlay;
    }
}
