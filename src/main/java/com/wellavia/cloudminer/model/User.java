package com.wellavia.cloudminer.model;

/**
 * A user as stored under users/<uid>. The empty constructor is for the database's mapping.
 */
public class User {
    private String username, deviceId, hashPower, uid;

    public User() {
    }

    public User(String username, String deviceId, String hashPower, String uid) {
        this.username = username;
        this.deviceId = deviceId;
        this.hashPower = hashPower;
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHashPower() {
        return hashPower;
    }

    public String getUid() {
        return uid;
    }
}
