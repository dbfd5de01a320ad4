/*
 * Parses one time task from JSON, deriving whether it is done from how many steps the user has
 * finished, and writes its step, minutes and reward back to JSON.
 */
package com.alrebex.ow.mvp.model.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time task of an offer: play {@code minutes} minutes to reach {@code step} and get {@code reward}.
 */
public class TaskBean {

    public int step;
    public int minutes;
    private int reward;
    private boolean completed;

    public static TaskBean parseFromJson(JSONObject json) {
        return parseFromJson(json, 0);
    }

    /**
     * A task counts as completed when its step is at most finishedStep; with finishedStep 2, steps
     * 1 and 2 are completed and step 3 is not. The one-argument form passes 0, so there any step
     * of 1 or more is open.
     */
    public static TaskBean parseFromJson(JSONObject json, int finishedStep) {
        if (json == null) {
            return null;
        }
        TaskBean bean = new TaskBean();
        bean.step = json.optInt("step");
        bean.minutes = json.optInt("minutes");
        bean.reward = json.optInt("reward");
        bean.completed = bean.step <= finishedStep;
        return bean;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // completed is not written, so parsing this JSON again sets it anew from the
            // finishedStep given then.
            json.put("step", step).put("minutes", minutes).put("reward", reward);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public JSONObject toJsonObject() {
        return toJson();
    }

    public int step() {
        return step;
    }

    public int getIndex() {
        return step;
    }

    public int getDuration() {
        return minutes;
    }

    public int getReward() {
        return reward;
    }

    public int getRewardNum() {
        return reward;
    }

    public boolean isCompleted() {
        return completed;
    }
}
