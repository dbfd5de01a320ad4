/*
 * Read-only record of one phone top-up, filled by parseFromJson and read through getters only;
 * unlike the in-app record it carries no prize name.
 */
package com.alrebex.ow.mvp.model.entity;

import org.json.JSONObject;

/**
 * A past phone top-up; {@code status} 1: submitted, 2: issued, 3: failed (points returned).
 */
public class PhonePrizeRecord {

    private String iconUrl;
    private long createTime;
    private int status;
    private int score;

    public static PhonePrizeRecord parseFromJson(JSONObject json) {
        PhonePrizeRecord record = new PhonePrizeRecord();
        record.iconUrl = json.optString("icon");
        // No key is required: a missing one reads as 0 or an empty string.
        record.createTime = json.optLong("create_time");
        record.status = json.optInt("status");
        record.score = json.optInt("score");
        return record;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getStatus() {
        return status;
    }

    public int getScore() {
        return score;
    }
}
