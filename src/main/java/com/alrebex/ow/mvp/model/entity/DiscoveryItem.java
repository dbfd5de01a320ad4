/*
 * Builds one Discovery offer from a JSON object in a single static pass and returns its fields
 * through getters under other names. parseFromJson reads task_type before task_list, so the type
 * decides which of the two task lists every entry of task_list goes to, and the other list stays
 * empty. Missing keys give empty strings or zero through the optString and optInt defaults, except
 * taskType, which defaults to 1.
 */
package com.alrebex.ow.mvp.model.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An offer of the Discovery list (an offer of the /sdk/v3 answer with its tasks). {@code taskType} 1: time tasks ({@code taskList}), 2: event tasks
 * ({@code eventTaskList}); it is also the list's view type.
 */
public class DiscoveryItem {

    public String campaignId = "";
    public String title = "";
    public String body = "";
    public String packageName = "";
    public String iconUrl = "";
    public String imageUrl = "";
    public String impressionUrl = "";
    public String clickUrl = "";
    public String noticeUrl = "";
    public String cta = "";
    public String taskStepDesc = "";
    public int totalReward;
    public int taskId;
    public int taskType = 1;
    public int offerType;
    public List<TaskBean> taskList = new ArrayList<>();
    public List<EventTaskBean> eventTaskList = new ArrayList<>();

    public static DiscoveryItem parseFromJson(JSONObject json) {
        DiscoveryItem item = new DiscoveryItem();
        item.campaignId = json.optString("id");
        item.title = json.optString("title");
        item.body = json.optString("body");
        item.packageName = json.optString("package_name");
        item.iconUrl = json.optString("icon");
        JSONArray images = json.optJSONArray("image_list");
        // Only the url of the first entry of image_list is used; an absent or empty array leaves
        // the image URL empty.
        item.imageUrl = images != null && images.length() > 0 ? images.optJSONObject(0).optString("url") : "";
        item.impressionUrl = json.optString("impression_url");
        item.clickUrl = json.optString("click_url");
        item.noticeUrl = json.optString("notice_url");
        item.cta = json.optString("cta");
        item.taskStepDesc = json.optString("task_step_desc");
        item.totalReward = json.optInt("total_reward");
        item.taskId = json.optInt("task_id");
        // Read before the loop below because the loop branches on it; for example task_type 2
        // sends every task_list entry to eventTaskList, while 1, 0 or any other value sends them
        // to taskList.
        item.taskType = json.optInt("task_type", 1);
        item.offerType = json.optInt("offer_type");
        JSONArray tasks = json.optJSONArray("task_list");
        // The null check sits in the loop condition, so a missing task_list leaves both lists
        // empty. An entry that is not an object reaches the parser as null, which returns null,
        // and that null is added to the list.
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            if (item.taskType == 2) {
                item.eventTaskList.add(EventTaskBean.parseFromJson(tasks.optJSONObject(i)));
            } else {
                item.taskList.add(TaskBean.parseFromJson(tasks.optJSONObject(i)));
            }
        }
        return item;
    }

    public String getName() {
        return title;
    }

    public String getDesc() {
        return body;
    }

    public String getOfferId() {
        return campaignId;
    }

    public int getReward() {
        return totalReward;
    }

    public int getItemType() {
        return taskType;
    }

    public List<TaskBean> getTimeTasks() {
        return taskList;
    }

    public List<EventTaskBean> getEventTasks() {
        return eventTaskList;
    }
}
