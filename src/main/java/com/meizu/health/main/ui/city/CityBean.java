package com.meizu.health.main.ui.city;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.meizu.health.orm.HDBModel;

/**
 * A city of the picker: its id and name, the pinyin the list is sorted and searched by, and its index letter.
 * The list from the server is kept in the city table.
 */
@Table("city")
public class CityBean extends HDBModel {

    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private long id;
    @Column("city_id")
    private String city_id;
    @Column("city_name")
    private String city_name;
    @Column("pinyin")
    private String pinyin = "";
    @Column("sortKey")
    private String sortKey = "#";

    public CityBean() {
    }

    public CityBean(String code, String name) {
        this.city_id = code;
        this.city_name = name;
    }

    public static CityBean parseJson(String json) {
        Object o = parseJson(json, CityBean.class);
        return o instanceof CityBean ? (CityBean) o : null;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getSortKey() {
        return sortKey;
    }
}
