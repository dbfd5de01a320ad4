package com.alrebex.ow.mvp.model.entity;

import org.json.JSONObject;

/**
 * A phone top-up bought with points: {@code score} is its price, {@code value} the amount topped up;
 * {@code phoneNumber} is the number the user entered.
 */
public class PhonePrizeBean {

    public String id = "";
    public String icon = "";
    public int value;
    public String phonePrefix = "";
    public String phoneNumber = "";
    private int score;

    /**
     * phoneNumber is not in the answer; it stays "" until the user's number is set.
     */
    public static PhonePrizeBean parseFromJson(JSONObject json) {
        PhonePrizeBean bean = new PhonePrizeBean();
        bean.id = json.optString("id");
        bean.icon = json.optString("icon");
        bean.value = json.optInt("value");
        bean.phonePrefix = json.optString("phone_prefix");
        bean.score = json.optInt("score");
        return bean;
    }

    public String getIconUrl() {
        return icon;
    }

    public int getScore() {
        return score;
    }
}
