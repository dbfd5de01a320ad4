/*
 * Parses one exchangeable prize from JSON; the limited flag and the stock stay private and are
 * read only through isLimited and isSoldOut.
 */
package com.alrebex.ow.mvp.model.entity;

import org.json.JSONObject;

/**
 * A prize of the host app bought with points: {@code score} is its price, {@code value} what the user gets.
 */
public class InAppPrize {

    public String id = "";
    public String title = "";
    public String icon = "";
    public String imageUrl = "";
    public String description = "";
    public int score;
    public int value;
    private boolean limited;
    private int stock;

    public static InAppPrize parseFromJson(JSONObject json) {
        InAppPrize prize = new InAppPrize();
        prize.id = json.optString("id");
        prize.title = json.optString("title");
        prize.icon = json.optString("icon");
        prize.imageUrl = json.optString("image");
        prize.description = json.optString("description");
        prize.score = json.optInt("score");
        prize.value = json.optInt("value");
        // Only the integer 1 marks the prize limited; 0, a missing key or any other number gives
        // false.
        prize.limited = json.optInt("limited") == 1;
        prize.stock = json.optInt("stock");
        return prize;
    }

    public String getName() {
        return title;
    }

    public boolean isLimited() {
        return limited;
    }

    public boolean isSoldOut() {
        // A missing stock key reads as 0, so such a prize counts as sold out, as does a negative
        // stock.
        return stock <= 0;
    }
}
