/*
 * Holds the fields of a blog post (token, image string, description, tag ids, address, model and a
 * photo list), while the nested BlogTab describes one tag by id, name and icon. The post's setters
 * return this, so a post can be built in one chained expression and then read back through its
 * getters. BlogTab uses plain void setters instead, so its values are set one statement at a time.
 */
package com.meizu.health.main.ui.blog;

import com.meizu.health.main.bizzbean.HBaseEntity;

import java.util.List;

public class BlogEntity extends HBaseEntity {
	private String iottoken;
	private String images;
	private String description;
	private String tag_ids;
	private String address;
	private String model;
	private List<String> photo;

	public BlogEntity setImages(String images) {
		this.images = images;
		return this;
	}
	public BlogEntity setDescription(String description) {
		this.description = description;
		return this;
	}
	public BlogEntity setTag_ids(String tag_ids) {
		this.tag_ids = tag_ids;
		return this;
	}
	public BlogEntity setAddress(String address) {
		this.address = address;
		return this;
	}
	public BlogEntity setModel(String model) {
		this.model = model;
		return this;
	}
	/**
	 * The value goes into the iottoken field; setToken and getToken are the only methods that
	 * touch it.
	 */
	public BlogEntity setToken(String iottoken) {
		this.iottoken = iottoken;
		return this;
	}
	public String getToken() {
		return iottoken;
	}
	public String getImages() {
		return images;
	}

	public String getDescription() {
		return description;
	}

	public String getTag_ids() {
		return tag_ids;
	}

	public String getAddress() {
		return address;
	}

	public String getModel() {
		return model;
	}
	public List<String> getPhoto() {
		return photo;
	}
	/**
	 * Keeps the caller's list reference as given, so later changes to that list show through
	 * getPhoto.
	 */
	public BlogEntity setPhoto(List<String> photo) {
		this.photo = photo;
		return this;
	}

	public static class BlogTab extends HBaseEntity {
		private int tag_id;
		private String tag_name;
		private String tag_icon;

		public int getTag_id() {
			return tag_id;
		}

		public void setTag_id(int tag_id) {
			this.tag_id = tag_id;
		}

		public String getTag_name() {
			return tag_name;
		}

		public void setTag_name(String tag_name) {
			this.tag_name = tag_name;
		}

		public String getTag_icon() {
			return tag_icon;
		}

		public void setTag_icon(String tag_icon) {
			this.tag_icon = tag_icon;
		}

	}
}
