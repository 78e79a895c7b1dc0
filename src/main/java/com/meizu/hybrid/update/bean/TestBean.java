/*
 * Holds an age, a name and an UpdateBean passed in at construction. Only the age has a getter and
 * a setter.
 */
package com.meizu.hybrid.update.bean;

/**
 * 测试bean
 */
public class TestBean {

    private int mAge;
    private String mName;
    private UpdateBean mUpdateBean;

    public TestBean(int age, String name, UpdateBean updateBean) {
        mAge = age;
        mName = name;
        mUpdateBean = updateBean;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int age) {
        mAge = age;
    }
}
