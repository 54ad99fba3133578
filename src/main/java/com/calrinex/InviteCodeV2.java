/*
 * Plain holder for one invite record: app id, reward id, invite count and a reward flag, each with
 * a getter and setter that store values as given.
 */
package com.calrinex;

public class InviteCodeV2 {
    private String app_id;
    private String reward_id;
    private int invite_cnt;
    /**
     * Boxed Boolean, so it stays null until set and unboxing an unset value throws
     * NullPointerException.
     */
    private Boolean is_got_reward;

    public String getApp_id(){
        return app_id;
    }

    public void setApp_id(String s){
        app_id = s;
    }

    public String getReward_id(){
        return reward_id;
    }

    public void setReward_id(String s){
        reward_id = s;
    }

    public int getInvite_cnt(){
        return invite_cnt;
    }

    public void setInvite_cnt(int n){
        invite_cnt = n;
    }

    public Boolean getIs_got_reward(){
        return is_got_reward;
    }

    public void setIs_got_reward(Boolean b){
        is_got_reward = b;
    }
}
