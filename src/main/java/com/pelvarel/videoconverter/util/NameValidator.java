package com.pelvarel.videoconverter.util;

/** Checks on names and numbers typed or read from files. */
public class NameValidator {

    /** A name usable as a file name: not blank and free of \ / : * ? " < > | and control characters. */
    public static boolean isValid(String name) {
        return name != null && name.trim().length() > 0 && !name.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*");
    }

    /** Only decimal digits, at least one. */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }
}
