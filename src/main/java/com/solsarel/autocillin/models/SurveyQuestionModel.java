package com.solsarel.autocillin.models;

/**
 * One yes/no question of the customer survey.
 */
public class SurveyQuestionModel {
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
