package com.belberix.days.core.event;

//FileName: EventType.java
//事件类型

public enum EventType {

    /**
     * add event label
     */
    ADD_EVNET,
    /**
     * update event label
     */
    UPDATE_EVNET,
    /**
     * delete event label
     */
    DELETE_EVNET,
    /**
     * sort order label
     */
    SORT_UPDATE,
    /**
     * recover data
     */
    DATA_RECOVER,
    /**
     * switch theme
     */
    SWITCH_THEME;

    /**
     * Services post these through EventBus after add, update, delete and backup restore.
     */
    private EventType() {
    }
}
