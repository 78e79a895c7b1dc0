/*
 * Plain tab record holding an id, type, title and redirect URL; each setter returns the same
 * instance, so calls can be chained as in the activity's tab setup.
 */
package com.meizu.health.main.ui.main;

import com.meizu.health.main.bizzbean.HBaseEntity;

public class MainTab extends HBaseEntity{

    private int  id;
    private int  type;
    private String title;
    private String redirect_url;

    public MainTab() {
        super();
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads the redirect_url field, which setUrl writes.
     */
    public String getUrl() {
        return redirect_url;
    }


    public MainTab setId(int id) {
        this.id=id;
        return this;
    }

    public MainTab setType(int type) {
        this.type=type;
        return this;
    }

    public MainTab setTitle(String title) {
        this.title=title;
        return this;
    }

    public MainTab setUrl(String redirect_url) {
        this.redirect_url=redirect_url;
        return this;
    }
}
