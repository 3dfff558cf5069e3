package com.dravelor.screencapture.videoedit.utils;

/**
 * Where the last successful trim was written.
 */
public class TrimOutput {

    /** Absolute path of the last written file, set just before onTrimResult; "" until then. */
    public static String filePath = "";

    private TrimOutput() {
    }
}
