/*
 * Read-only record of one in-app prize exchange, filled by parseFromJson from its JSON object and
 * read through getters only, since its fields are private and have no setters.
 */
package com.alrebex.ow.mvp.model.entity;

import org.json.JSONObject;

/**
 * A past in-app prize exchange; {@code status} 1: submitted, 2: issued, 3: failed (points returned).
 */
public class InAppPrizeRecord {

    private String iconUrl;
    private String prizeName;
    private long createTime;
    private int status;
    private int score;

    public static InAppPrizeRecord parseFromJson(JSONObject json) {
        InAppPrizeRecord record = new InAppPrizeRecord();
        record.iconUrl = json.optString("icon");
        record.prizeName = json.optString("prize_name");
        // create_time is kept as the raw number of the answer; a missing key gives 0, and the
        // other keys fall back to 0 or an empty string the same way.
        record.createTime = json.optLong("create_time");
        record.status = json.optInt("status");
        record.score = json.optInt("score");
        return record;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPrizeName() {
        return prizeName;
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
