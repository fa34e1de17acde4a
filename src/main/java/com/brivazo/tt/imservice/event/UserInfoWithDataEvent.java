/*
 * Pairs a status code from UserInfoEvent with a list of user entities. The single-entity accessors
 * treat the first list element as the event's user, while the list accessors expose the whole
 * list. Constructors without an entity leave the list null.
 */
package com.brivazo.tt.imservice.event;

import com.brivazo.tt.DB.entity.UserEntity;

import java.util.ArrayList;

public class UserInfoWithDataEvent {

    private UserInfoEvent event;
    private ArrayList<UserEntity> userEntityList;


    public UserInfoWithDataEvent(){
    }

    public UserInfoWithDataEvent(UserInfoEvent event){
	    this.event = event;
    }

    public UserInfoWithDataEvent(UserInfoEvent event, UserEntity entity){
        this.event = event;
        userEntityList = new ArrayList<UserEntity>(1);
        userEntityList.add(entity);
    }

    /**
     * Returns null if the list is null or empty, otherwise element zero.
     */
    public UserEntity getUserEntify(){
        if(userEntityList != null && userEntityList.size() > 0){
            return userEntityList.get(0);
        }else{
            return null;
        }
    }
    public void setUserEntity(UserEntity userEntity){
        // A later call replaces any earlier list contents with this single entity.
        if (userEntityList == null) userEntityList = new ArrayList<UserEntity>();
        userEntityList.clear();
        userEntityList.add(userEntity);
    }

    public ArrayList<UserEntity> getUserEntityList() {
        return userEntityList;
    }


    public void setUserEntityList(ArrayList<UserEntity> userEntityList) {
        this.userEntityList = userEntityList;
    }

    public UserInfoEvent getEvent() {
        return event;
    }

    public void setEvent(UserInfoEvent event) {
        this.event = event;
    }


}
