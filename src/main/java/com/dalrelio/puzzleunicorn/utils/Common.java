package com.dalrelio.puzzleunicorn.utils;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.dalrelio.puzzleunicorn.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public class Common {

    /**
     * Told once the picture is set on the view.
     */
    public interface ILoaderCallack {
        void load();
    }

    /**
     * Shows assets/img/assetName, such as "3.jpg", in imageView, then calls callback.load() when a
     * callback is given.
     */
    public static void setPicFromAsset(ImageView imageView, String assetName, ILoaderCallack callback) {
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream in = MainActivity.getAm().open("img/" + assetName)) {
            // Data that doesn't decode gives null, which clears the view; the callback still runs.
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Log.e("Common", "no picture " + assetName, e);
            // On a missing asset the callback is never called.
            return;
        }
        if (callback != null) {
            callback.load();
        }
    }
}
