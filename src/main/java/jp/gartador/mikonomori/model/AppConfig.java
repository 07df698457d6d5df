/*
 * Copies six string fields out of the app_config JSON; optString gives "" for any missing key, so
 * a config holding only barcode_type leaves every URL empty.
 */
package jp.gartador.mikonomori.model;

import org.json.JSONObject;

/** The app config answer of the API. */
public class AppConfig {
    private String barcodeType;
    public String ownerCardUrl, pointUseUrl, pointAboutUrl, lscUrl, maintenanceUrl;

    public AppConfig(JSONObject json) {
        this.barcodeType = json.optString("barcode_type");
        this.ownerCardUrl = json.optString("owner_card_url");
        this.pointUseUrl = json.optString("point_use_url");
        this.pointAboutUrl = json.optString("point_about_url");
        this.lscUrl = json.optString("lsc_url");
        this.maintenanceUrl = json.optString("maintenance_url");
    }

    public String getBarcodeType() {
        return barcodeType;
    }
}
