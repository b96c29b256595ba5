/*
 * Serializable holder for one response option: id, title, status, display order, note and
 * sub-question. All are set once in the constructor and read back through getters. There are no
 * setters and no checks, so any argument, including null, is stored as given.
 */
package com.talmezo.cdiengage.beans;

import java.io.Serializable;

public class CustomResponse implements Serializable{
    private Integer id;
    private String title;
    private Integer status;
    private Integer displayOrder;
    private String note;
    private String subQuestion;
    public CustomResponse(Integer id, String title, Integer status, Integer displayOrder, String note, String subQuestion) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.displayOrder = displayOrder;
        this.note = note;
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

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public String getNote() {
        return note;
    }

    public String getSubQuestion() {
        return subQuestion;
    }        
}
