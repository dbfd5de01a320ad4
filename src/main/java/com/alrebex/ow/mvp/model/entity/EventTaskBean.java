/*
 * Holds one event task parsed from JSON and writes it back with the same keys, so a toJson result
 * fed to parseFromJson gives the same field values. The is* methods derive the task's state from
 * the type and status codes; isCompleted and isCountdownDone both go through isFinished, so the
 * finished rule sits in one place.
 */
package com.alrebex.ow.mvp.model.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event task of an offer (reach a level, ...). {@code type}: 0 plain event, 1 countdown (play
 * {@code duration} seconds), 2 time limited (done within {@code duration} seconds after the install).
 * {@code status}: 0 open, 1 finished.
 */
public class EventTaskBean {

    public int id;
    public String title = "";
    public String desc = "";
    public int reward;
    public String rewardUnit = "";
    public int type;
    public int status;
    public int sort;
    public long duration;

    /**
     * Returns null for a null object, so a list filled from this method may hold null entries;
     * absent keys read as 0 or an empty string.
     */
    public static EventTaskBean parseFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        EventTaskBean bean = new EventTaskBean();
        bean.id = json.optInt("id");
        bean.title = json.optString("title");
        bean.desc = json.optString("desc");
        bean.reward = json.optInt("reward");
        bean.rewardUnit = json.optString("reward_unit");
        bean.type = json.optInt("type");
        bean.status = json.optInt("status");
        bean.sort = json.optInt("sort");
        bean.duration = json.optLong("duration");
        return bean;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // put throws JSONException for a null key or a non-finite number, and neither occurs
            // here, since the keys are literals and the values are ints, a long and strings.
            json.put("id", id).put("title", title).put("desc", desc).put("reward", reward)
                    .put("reward_unit", rewardUnit).put("type", type).put("status", status)
                    .put("sort", sort).put("duration", duration);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public JSONObject toJsonObject() {
        return toJson();
    }

    public int reward() {
        return reward;
    }

    public int getRewardNum() {
        return reward;
    }

    public int sortOrder() {
        return sort;
    }

    public boolean isFinished() {
        return status == 1;
    }

    public boolean isCompleted() {
        return isFinished();
    }

    public boolean isCountdownTask() {
        return type == 1;
    }

    /**
     * True only for a countdown task (type 1) whose status is 1; a finished plain or time-limited
     * task gives false.
     */
    public boolean isCountdownDone() {
        return isCountdownTask() && isFinished();
    }

    public boolean isTimeLimitTask() {
        return type == 2;
    }
}
