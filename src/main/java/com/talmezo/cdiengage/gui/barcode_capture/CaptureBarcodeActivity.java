/*
 * An empty activity that adds nothing to AppCompatActivity.
 */
package com.talmezo.cdiengage.gui.barcode_capture;

import androidx.appcompat.app.AppCompatActivity;

public class CaptureBarcodeActivity extends AppCompatActivity {
}
