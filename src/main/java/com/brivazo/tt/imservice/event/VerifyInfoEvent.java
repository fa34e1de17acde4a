/*
 * Carries one of two verification event kinds with a list of VerifyInfo entries. Single-entry
 * accessors read and write the first list element, and list accessors return or replace the list
 * itself. Constructors without an entry leave the list null.
 */
package com.brivazo.tt.imservice.event;

import com.brivazo.tt.imservice.entity.VerifyInfo;

import java.util.ArrayList;

public class VerifyInfoEvent {
    private VerifyInfoEvent.Event event;
    private ArrayList<VerifyInfo> verifyInfos;

    public enum Event{
        ReciveVerify,
        Recive_Accepted_Verify
    }

    public VerifyInfoEvent(){
    }

    public VerifyInfoEvent(VerifyInfoEvent.Event event){
	    this.event = event;
    }

    public VerifyInfoEvent(VerifyInfoEvent.Event event, VerifyInfo entity){
        this.event = event;
        verifyInfos = new ArrayList<VerifyInfo>(1);
        verifyInfos.add(entity);
    }

    /**
     * Null when no list is set or it holds no entries.
     */
    public VerifyInfo getVerifyInfo(){
        if(verifyInfos != null && verifyInfos.size() > 0){
            return verifyInfos.get(0);
        }else{
            return null;
        }
    }
    public void setVerifyInfo(VerifyInfo verifyInfo){
        if (verifyInfos == null) verifyInfos = new ArrayList<VerifyInfo>();
        verifyInfos.clear();
        verifyInfos.add(verifyInfo);
    }

    public ArrayList<VerifyInfo> getVerifyInfoList() {
        return verifyInfos;
    }


    /**
     * Stores the given list by reference, so later changes the caller makes to it show through
     * this event.
     */
    public void setVerifyInfoList(ArrayList<VerifyInfo> msgList) {
        this.verifyInfos = msgList;
    }

    public VerifyInfoEvent.Event getEvent() {
        return event;
    }

    public void setEvent(VerifyInfoEvent.Event event) {
        this.event = event;
    }

}
