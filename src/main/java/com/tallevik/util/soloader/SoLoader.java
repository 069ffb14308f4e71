package com.tallevik.util.soloader;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Loads native libraries that the app downloaded into a folder of its own.
 */
public class SoLoader {
    /**
     * Loads each named library (a file name such as libfoo.so) from dir, in the given order.
     */
    public void load(Context context, String dir, ArrayList<Object> names) throws FileNotFoundException {
        for (Object name : names) {
            File library = new File(dir, String.valueOf(name));
            if (!library.isFile()) throw new FileNotFoundException(library.getAbsolutePath());
            System.load(library.getAbsolutePath());
        }
    }
}
