/*
 * Holds one question and its answer, both fixed at construction, plus an expanded flag that starts
 * false and changes only through toggleExpanded.
 */
package com.alrebex.ow.mvp.model.entity;

public class QAItem {

    private final String question;
    private final String answer;
    private boolean expanded;

    public QAItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Flips the answer's state; true when it is now expanded. */
    public boolean toggleExpanded() {
        expanded = !expanded;
        return expanded;
    }
}
