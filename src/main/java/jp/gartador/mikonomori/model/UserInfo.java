package jp.gartador.mikonomori.model;

import org.json.JSONObject;

/** The member info answer of the API. */
public class UserInfo {
    private String memberNumber;

    public UserInfo(JSONObject json) {
        // This is "" when member info did not load.
        this.memberNumber = json.optString("member_number");
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
