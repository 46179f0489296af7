/*
 * Formats license input as upper-case groups of four joined by dashes, either live as a
 * TextWatcher on an editable field or through a static helper for plain strings. Both share one
 * routine; the watcher reuses its own buffer, while the helper allocates one per call. On devices
 * whose brand starts with "philips" the watcher leaves text as typed.
 */
package com.ralleren.registration.util;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;

public class LicenseFormatter implements TextWatcher {
    private boolean isEditing = false;
    private final StringBuilder buffer = new StringBuilder(16);
    private final boolean isPhilipsBrand = Build.BRAND.toLowerCase().startsWith("philips");
    private static final int MAX_LENGTH = 14;
    private static final int FIRST_DASH_POSITION = 4;
    private static final int SECOND_DASH_POSITION = 8;

    @Override
    public void afterTextChanged(Editable editable) {
        if (isPhilipsBrand || isEditing) return;

        // Guards against re-entry, since the replace below fires afterTextChanged again.
        isEditing = true;
        
        String formatted = formatWithBuffer(editable.toString(), buffer);
        if (!formatted.equals(editable.toString())) {
            editable.replace(0, editable.length(), formatted);
        }
        
        isEditing = false;
    }

    private static String formatWithBuffer(String input, StringBuilder buffer) {
        buffer.setLength(0);
        buffer.append(input.toUpperCase().replaceAll("-", ""));
        
        // The later dash goes in first so the earlier insert cannot shift it: ABCDEFGHIJ becomes
        // ABCDEFGH-IJ, then ABCD-EFGH-IJ.
        if (buffer.length() > SECOND_DASH_POSITION) {
            buffer.insert(SECOND_DASH_POSITION, "-");
        }
        if (buffer.length() > FIRST_DASH_POSITION) {
            buffer.insert(FIRST_DASH_POSITION, "-");
        }
        
        // Caps the result at 16 characters: 14 characters plus two dashes.
        if (buffer.length() > MAX_LENGTH + 2) {
            buffer.setLength(MAX_LENGTH + 2);
        }
        
        return buffer.toString();
    }
    
    public static String formatLicenseNumber(String licenseNumber) {
        StringBuilder tempBuffer = new StringBuilder(16);
        return formatWithBuffer(licenseNumber, tempBuffer);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Unused
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Unused
    }
}
