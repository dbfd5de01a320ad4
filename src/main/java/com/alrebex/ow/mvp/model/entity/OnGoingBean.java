package com.alrebex.ow.mvp.model.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An offer of My Apps: an installed offer with its tasks, the user's progress and its time lock.
 * {@code type} 1: time tasks, 2: event tasks; {@code status} 1: reward pending, 2: available;
 * {@code offerStatus} 1: ongoing, else completed (the answer's "status", as TaskManager reads it).
 */
public class OnGoingBean {

    public int offerId;
    public int type = 1;
    public String offerTitle = "";
    public String offerIcon = "";
    public String packageName = "";
    public String clickUrl = "";
    public int totalReward;
    public int rewardAmount;
    public int status;
    public int offerStatus = 1;
    public long endTime;
    /**
     * Starts at 1, so isCountingDown stays false until setState gives 0 or less.
     */
    public long remainingTime = 1L;
    public long countdownSeconds;
    public boolean riskLimited;
    public List<TaskBean> timeTasks = new ArrayList<>();
    public List<EventTaskBean> eventTasks = new ArrayList<>();
    private boolean expanded;

    public static OnGoingBean parseFromJson(JSONObject json) {
        OnGoingBean bean = new OnGoingBean();
        bean.offerId = json.optInt("offer_id");
        bean.type = json.optInt("task_type", 1);
        bean.offerTitle = json.optString("title");
        bean.offerIcon = json.optString("icon");
        bean.packageName = json.optString("package_name");
        bean.clickUrl = json.optString("click_url");
        bean.totalReward = json.optInt("total_reward");
        // A missing task_status means reward pending (1), and a missing status means ongoing (1).
        bean.status = json.optInt("task_status", 1);
        bean.offerStatus = json.optInt("status", 1);
        bean.endTime = json.optLong("end_time");
        // optString gives the task_list array as JSON text ("[]" when it is missing), and
        // setProgress parses it again.
        bean.setProgress(json.optInt("finished_step"), json.optInt("my_reward"), json.optString("task_list", "[]"));
        return bean;
    }

    /** The user's progress: the steps done, the reward got and the task list (JSON text) they apply to. */
    public void setProgress(int finishStep, int myReward, String taskList) {
        // Both lists are replaced. type must already be set, because it decides which list the
        // tasks go to.
        this.rewardAmount = myReward;
        timeTasks = new ArrayList<>();
        eventTasks = new ArrayList<>();
        // Malformed text keeps what was parsed before the failure, possibly nothing; rewardAmount
        // is set either way.
        try {
            JSONArray tasks = new JSONArray(taskList);
            for (int i = 0; i < tasks.length(); i++) {
                if (type == 2) {
                    eventTasks.add(EventTaskBean.parseFromJson(tasks.optJSONObject(i)));
                } else {
                    // A time task is completed when its step is at most finishStep: with
                    // finishStep 2, steps 1 and 2 are completed and step 3 is not.
                    timeTasks.add(TaskBean.parseFromJson(tasks.optJSONObject(i), finishStep));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public String getTitle() {
        return offerTitle;
    }

    public String getAppName() {
        return offerTitle;
    }

    public String getIconUrl() {
        return offerIcon;
    }

    public int getReward() {
        return rewardAmount;
    }

    /** What a tap on the card opens: the offer app's package. */
    public String getClickValue() {
        return packageName;
    }

    /** The time task to do next. */
    public TaskBean getTimeTask() {
        // The first task not completed, in list order; null when all are done or the list is
        // empty, as it is for type 2.
        for (TaskBean task : timeTasks) {
            if (!task.isCompleted()) {
                return task;
            }
        }
        return null;
    }

    /** The event task to do next. */
    public EventTaskBean getEventTask() {
        for (EventTaskBean task : eventTasks) {
            if (!task.isFinished()) {
                return task;
            }
        }
        return null;
    }

    /** Whether part of the reward has been got already. */
    public boolean isProcess() {
        return rewardAmount > 0;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** True while the card is in its default, collapsed state. */
    public boolean isExpandedDefault() {
        return !expanded;
    }

    /** Whether the task's play time is used up and the lock counts down. */
    public boolean isCountingDown() {
        // For example, remainingTime 0 and countdownSeconds 30 give true, while the initial
        // remainingTime of 1 gives false.
        return remainingTime <= 0L && countdownSeconds > 0L;
    }

    public void setState(long remainingTime) {
        this.remainingTime = remainingTime;
    }

    public void setCountdown(long seconds) {
        this.countdownSeconds = seconds;
    }
}
