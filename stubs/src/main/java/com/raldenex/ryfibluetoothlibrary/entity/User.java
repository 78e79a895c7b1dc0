/*
 * Stand-in for the ryfit bluetooth library's scale user (com.raldenex.ryfibluetoothlibrary), outside code that
 * can't be had: a plain bean of the values the scale reports, as text.
 */
package com.raldenex.ryfibluetoothlibrary.entity;

public class User {
    private String cmdId;
    private String account;
    private String index;
    private String numericalOder;
    private String height;
    private String age;
    private String sex;

    public void setCmdId(String cmdId) {
        this.cmdId = cmdId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setNumericalOder(String numericalOder) {
        this.numericalOder = numericalOder;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
