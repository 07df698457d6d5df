package jp.gartador.mikonomori.network.api;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import jp.gartador.mikonomori.R;

/**
 * A blocking GET of a path under R.string.api_base_url. It must run off the main thread.
 * statusCode is the HTTP status as text, or "" when no answer came; json is the body, and stays
 * empty unless the status is 200.
 */
public class ApiClient {
    public interface Listener {
        void onBitmapLoaded(Bitmap bitmap, String tag);
    }

    /**
     * These defaults remain whenever no answer arrives or anything below throws.
     */
    public String statusCode = "";
    public JSONObject json = new JSONObject();

    public ApiClient(Context context, String path) {
        try {
            // path is appended as given, query included, with no encoding.
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.api_base_url) + path).openConnection();
            this.statusCode = String.valueOf(connection.getResponseCode());
            if (this.statusCode.equals("200")) {
                // The "\\A" delimiter makes next() return the whole body as one token.
                this.json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            }
            connection.disconnect();
        } catch (Exception e) {
        }
    }
}
