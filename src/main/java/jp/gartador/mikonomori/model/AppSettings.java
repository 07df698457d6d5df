/*
 * Keeps point_system and barcode_prefix as strings, "" when absent; force_ean13 from the same
 * answer is read by RootActivityImpl directly.
 */
package jp.gartador.mikonomori.model;

import org.json.JSONObject;

/** The app settings answer of the API. */
public class AppSettings {
    private String pointSystem, barcodePrefix;

    public AppSettings(JSONObject json) {
        this.pointSystem = json.optString("point_system");
        this.barcodePrefix = json.optString("barcode_prefix");
    }

    public String getPointSystem() {
        return pointSystem;
    }

    public String getBarcodePrefix() {
        return barcodePrefix;
    }
}
