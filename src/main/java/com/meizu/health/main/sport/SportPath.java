/*
 * Holds one persisted sport session of type walk, run or bike, mapped to the "sportpath" table
 * through LiteOrm annotations. It stores totals for distance, sport time, steps, heat and
 * altitude, along with session status, sync status, a random UUID string and photo paths encoded
 * as JSON. Every setter returns this, so calls can be chained. The sportPoints list and traceId
 * have no column annotation. setAvgAlt() reads sportPoints, so the points must be set before it is
 * called, or alt falls back to 0.
 */
package com.meizu.health.main.sport;

import android.text.TextUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.meizu.health.orm.HDBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table("sportpath")
public class SportPath extends HDBModel {
    public static final String TYPE_WALK = "walk";
    public static final String TYPE_RUN = "run";
    public static final String TYPE_BIKE = "bike";
    /**
     * These are the values for sportStatus. isComplete treats every value other than START and
     * PAUSE as complete, so COMPLETE and an unset 0 both count.
     */
    public static final int START = 10;
    public static final int PAUSE = 11;
    public static final int COMPLETE = 12;
    /**
     * These are the values for syncStatus. isNeedSynced is true only for SYNC_NONE and isSynced
     * only for SYNC_COMPLETE, so SYNC_START satisfies neither.
     */
    public static final int SYNC_NONE = 0;
    public static final int SYNC_START = 1;
    public static final int SYNC_COMPLETE = 2;
    @PrimaryKey(value = AssignType.AUTO_INCREMENT)
    private int id;
    /**
     * This may be null. getSportPoints then returns a new empty list each time, so anything added
     * to that list is not kept here.
     */
    protected List<SportPoint> sportPoints;
    @Column("distance")
    protected int distance;
    @Column("sportTime")
    protected int sportTime;
    @Column("startTime")
    protected long startTime;
    @Column("endTime")
    protected long endTime;
    @Column("steps")
    protected int steps;
    @Column("heat")
    protected int heat;
    @Column("alt")
    protected int alt;
    @Column("sportType")
    protected String sportType;
    @Column("sportStatus")
    protected int sportStatus;
    //uuid
    @Column("uuid")
    protected String clientId;
    protected int traceId;
    /**
     * Orders points by ascending height through integer subtraction. The raw Comparator casts both
     * arguments, so any element that is not a SportPoint throws ClassCastException.
     */
    public class ComparatorPath implements Comparator {

        public int compare(Object arg0, Object arg1) {
            SportPoint point0 = (SportPoint) arg0;
            SportPoint point1 = (SportPoint) arg1;
            return point0.height - point1.height;
        }

    }

    /**
     * Returns 0 when sportTime is below 1, which avoids dividing by zero. Example: distance 1000
     * and sportTime 400 give 2.5 distance units per time unit.
     */
    public double getAvgSpeed() {
        return sportTime < 1 ? 0 : (double) distance / sportTime;
    }

    @Column("syncStatus")
    protected int syncStatus;
    @Column("photoPath")
    protected String photoPath;//store the path of photo
    @Column("uid")
    protected int userId;

    public int getId() {
        return id;
    }

    public SportPath setTraceId(int traceId) {
        this.traceId = traceId;
        return this;
    }

    public SportPath setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
        return this;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public boolean isSynced() {
        return this.syncStatus == SYNC_COMPLETE;
    }

    public boolean isNeedSynced() {
        return this.syncStatus == SYNC_NONE;
    }

    public SportPath setStartTime(long time) {
        this.startTime = time;
        return this;
    }

    public SportPath setEndTime(long time) {
        this.endTime = time;
        return this;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public SportPath setSportTime(int time) {
        this.sportTime = time;
        return this;
    }

    public int getSportTime() {
        return this.sportTime;
    }

    public SportPath setSportStep(int sportStep) {
        this.steps = sportStep;
        return this;
    }

    public int getSportStep() {
        return this.steps;
    }

    public SportPath setSportKcal(int sportKcal) {
        this.heat = sportKcal;
        return this;
    }

    public int getSportKcal() {
        return this.heat;
    }

    public SportPath setSportDis(int dis) {
        distance = dis;
        return this;
    }

    public int getSportDis() {
        return distance;
    }

    public SportPath setUid(int uid) {
        this.userId = uid;
        return this;
    }

    public int getUid() {
        return this.userId;
    }

    public SportPath setSportStatus(int sportstatus) {
        this.sportStatus = sportstatus;
        return this;
    }

    public int getSportStatus() {
        return this.sportStatus;
    }

    public SportPath() {
        this(TYPE_WALK);
    }

    /**
     * Codes 0, 1 and 2 map to walk, run and bike, and any other code keeps the walk default. Like
     * the String constructor, it assigns a fresh random UUID string as clientId.
     */
    public SportPath(int typecode) {
        String typeStr = TYPE_WALK;
        switch (typecode) {
            case 0:
                typeStr = TYPE_WALK;
                break;
            case 1:
                typeStr = TYPE_RUN;
                break;
            case 2:
                typeStr = TYPE_BIKE;
                break;
        }
        this.sportType = typeStr;
        this.clientId = UUID.randomUUID().toString();
    }

    /**
     * The type string is stored as given and is not checked against the TYPE_ constants.
     */
    public SportPath(String sportType) {
        this.sportType = sportType;
        this.clientId = UUID.randomUUID().toString();
    }

    public List<SportPoint> getSportPoints() {
        return sportPoints == null ? new ArrayList<SportPoint>() : sportPoints;
    }

    public SportPath setSportPoints(List<SportPoint> sportPoints) {
        this.sportPoints = sportPoints;
        return this;
    }

    public SportPath setUuid(String uid) {
        this.clientId = uid;
        return this;
    }

    /**
     * UUID.fromString throws if clientId is not in UUID form, for example after setUuid with some
     * other string, and it also fails when clientId is null.
     */
    public UUID getUuid() {
        return UUID.fromString(clientId);
    }

    public String getUuidStr() {
        return clientId;
    }

    public boolean isComplete() {
        return this.sportStatus != START && this.sportStatus != PAUSE;
    }

    public String getSportType() {
        return sportType;
    }

    public SportPath setSportType(String sportTypeStr) {
        this.sportType = sportTypeStr;
        return this;
    }

    public SportPath setPhotopath(String photopath) {
        this.photoPath = photopath;
        return this;
    }

    /**
     * Encodes the list as a JSON array of {"path": ...} objects, so an empty list stores "[]". A
     * JSONException is printed and whatever was built up to that point is still stored. A null
     * list throws NullPointerException in the loop.
     */
    public SportPath setPhotopath(List<String> photopaths) {
        final JSONArray jsonArray = new JSONArray();
        try {
            for (String photopath : photopaths) {
                final JSONObject obj = new JSONObject();
                obj.put("path", photopath);
                jsonArray.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.photoPath = jsonArray.toString();
        return this;
    }

    /**
     * Reverses the list form of setPhotopath. A null or empty photoPath gives an empty list,
     * entries with a missing or empty "path" are skipped, and a parse error returns the paths
     * collected before it.
     */
    public List<String> getPhotopath() {
        final List<String> photoPaths = new ArrayList<String>();
        if (!TextUtils.isEmpty(photoPath)) {
            try {
                final JSONArray array = new JSONArray(photoPath);
                final int len = array.length();
                for (int i = 0; i < len; i++) {
                    final JSONObject object = array.getJSONObject(i);
                    final String path = object == null ? "" : object.optString("path");
                    if (!TextUtils.isEmpty(path)) {
                        photoPaths.add(path);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return photoPaths;
    }

    public String getPhotopathStr() {
        return photoPath;
    }

    public int getAvgAlt() {
        return this.alt;
    }

    public SportPath setAvgAlt(int curAvgAlt) {
        this.alt = curAvgAlt;
        return this;
    }

    /**
     * Stores the altitude range, maximum minus minimum point height, and not a mean. A sorted copy
     * is used, so the order of sportPoints is unchanged. Example: heights 12, 30 and 5 give 30 - 5
     * = 25. A null or empty list gives 0.
     */
    public SportPath setAvgAlt() {
        double curAvgAlt = 0;
        if (sportPoints != null && !sportPoints.isEmpty()) {
            List<SportPoint> tempPoints = new ArrayList<>();
            tempPoints.addAll(sportPoints);
            Collections.sort(tempPoints, new ComparatorPath());
            double maxAlt = tempPoints.get(tempPoints.size() - 1).height;
            double minAlt = tempPoints.get(0).height;
            curAvgAlt = maxAlt - minAlt;
        }
        this.alt = (int) curAvgAlt;
        return this;
    }
}
