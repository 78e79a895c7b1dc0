/*
 * Callbacks for a sport session: start, path updates, pause, step/time changes, completion.
 */
package com.meizu.health.main.sport;

public interface SportListener {

    void onSportStart();
    /**
     * 收到详细运动轨迹
     * */
    void onPathChange(SportPath path);

    void onSportPause(SportPath sportPath);

    void onStepAndTimeChange(int step,int n);//运动步数和时间发生改变

    void onSportComplete();
}
