/*
 * Value holder for one standard response option, filled once through the constructor and read
 * through getters. The note field is not set by the constructor, so getNote returns null.
 */
package com.talmezo.cdiengage.beans;

import java.io.Serializable;

public class StandardResponse implements Serializable {
    private Integer id;
    private String title;
    private Integer status;
    private String note;
    private String subQuestion;

    public StandardResponse(Integer id, String title, Integer status, String subQuestion) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.subQuestion = subQuestion;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getSubQuestion() {
        return subQuestion;
    }
}
