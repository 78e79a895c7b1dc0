/*
 * Holds one location sample for the "sportpoint" table: latitude, longitude, altitude, speed,
 * timestamp, an interrupt flag, distance and a uuid column. Setters return this so calls can be
 * chained. SportPath reads height directly, both for sorting and for its altitude range. traceId
 * has no column annotation and no setter here.
 */
package com.meizu.health.main.sport;

import com.baidu.location.BDLocation;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.meizu.health.orm.HDBModel;

@Table("sportpoint")
public class SportPoint extends HDBModel {
    @PrimaryKey(value = AssignType.AUTO_INCREMENT)
    protected int id;
    @Column("uuid")
    protected String clientId;
    @Column("speed")
    protected int speed;
    @Column("la")
    protected double latitude;
    @Column("lo")
    protected double longitude;
    @Column("alt")
    protected int height;
    @Column("timeStamp")
    protected long datatime;
    @Column("isInterrupt")
    protected int isInterrupt;
    @Column("distance")
    protected int distance;
    protected int traceId;

    public SportPoint() {
    }

    /**
     * Altitude is truncated toward zero when cast to int. The timestamp is the current system time
     * in milliseconds when the object is built, not the fix time reported by BDLocation.
     */
    public SportPoint(BDLocation bdLocation) {
        this.latitude = bdLocation.getLatitude();
        this.longitude = bdLocation.getLongitude();
        this.height = (int) bdLocation.getAltitude();
        datatime = System.currentTimeMillis();
    }

    public SportPoint setTimeStamp(long time) {
        this.datatime = time;
        return this;
    }

    public SportPoint setLongitude(double lo) {
        this.longitude = lo;
        return this;
    }

    public SportPoint setLatitude(double la) {
        this.latitude = la;
        return this;
    }

    public SportPoint setPointSpeed(int speed) {
        this.speed = speed;
        return this;
    }

    public SportPoint setDistance(int distance) {
        this.distance = distance;
        return this;
    }

    public SportPoint setUUID(String uuid) {
        this.clientId = uuid;
        return this;
    }

    /**
     * Stored as 1 or 0 in an int column. getIsBreak is true only when the stored value is exactly
     * 1.
     */
    public SportPoint setIsBreak(boolean isBreak) {
        this.isInterrupt = isBreak ? 1 : 0;
        return this;
    }

    public SportPoint setAlt(int alt) {
        this.height = alt;
        return this;
    }

    /**
     * The stored int speed is returned widened to double, so fractional values never appear.
     */
    public double getPointSpeed() {
        return this.speed;
    }

    /**
     * Same as the speed getter: height is an int, returned as a double.
     */
    public double getAlt() {
        return this.height;
    }

    public double getLa() {
        return this.latitude;
    }

    public String getUuid() {
        return this.clientId;
    }

    public double getLo() {
        return this.longitude;
    }

    public boolean getIsBreak() {
        return this.isInterrupt == 1;
    }
}
