package com.drasario.models;

import java.util.ArrayList;

/**
 * Content of the closed screen, filled by ClosedController. It does not notify: ClosedActivity
 * rebuilds on the controller's DONE message, and its listener is typed for MainModel.
 */
public class ClosedModel extends SimpleObservable {
    private String titleText = "";
    private String cancelButtonTitle = "";
    private String message = "";
    private int cancelButtonDelayBeforeRepeatHours = 0;
    private ArrayList<ClosedButtonModel> buttons = new ArrayList<>();

    /**
     * Replaces the whole content at once; null texts become "" and a null list an empty one.
     */
    public synchronized void setContent(String titleText, String cancelButtonTitle, String message,
                                        int cancelButtonDelayBeforeRepeatHours, ArrayList<ClosedButtonModel> buttons) {
        this.titleText = titleText != null ? titleText : "";
        this.cancelButtonTitle = cancelButtonTitle != null ? cancelButtonTitle : "";
        this.message = message != null ? message : "";
        this.cancelButtonDelayBeforeRepeatHours = cancelButtonDelayBeforeRepeatHours;
        this.buttons = buttons != null ? buttons : new ArrayList<ClosedButtonModel>();
    }

    public synchronized String getTitleText() {
        return titleText;
    }

    public synchronized String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    public synchronized String getMessage() {
        return message;
    }

    public synchronized int getCancelButtonDelayBeforeRepeatHours() {
        return cancelButtonDelayBeforeRepeatHours;
    }

    public synchronized ArrayList<ClosedButtonModel> getButtons() {
        return buttons;
    }
}
