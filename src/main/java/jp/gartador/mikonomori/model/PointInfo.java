package jp.gartador.mikonomori.model;

import org.json.JSONObject;

/** The point info answer of the API; statusCode is its HTTP status as text. */
public class PointInfo {
    public String statusCode;
    private String rank, point, pointUnit;

    /**
     * On a failed answer the json is empty, so rank, point and unit are all "" while statusCode
     * still holds the status.
     */
    public PointInfo(String statusCode, JSONObject json) {
        this.statusCode = statusCode;
        this.rank = json.optString("rank");
        this.point = json.optString("point");
        this.pointUnit = json.optString("point_unit");
    }

    public String getRank() {
        return rank;
    }

    public String getPoint() {
        return point;
    }

    public String getPointUnit() {
        return pointUnit;
    }
}
