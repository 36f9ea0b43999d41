/*
 * Holds one pop's data, readable but not writable here: id, group, name, file name, small and
 * large images, update time, loop and lock values, popularity and featured images. It has no
 * constructor arguments or setters, so the fields keep their defaults unless filled some other
 * way.
 */
package com.melvinor.popscommon.schema;

import java.util.Date;

public class CommonPop {
	private int id;
	/**
	 * group_id, loop, lock and popualrOrder are wrapper types and may be null; unboxing
	 * getGroup_id(), getLoop(), getLock() or getPopularOrder() into a primitive then throws
	 * NullPointerException.
	 */
	private Integer group_id;
	private String name;
	private String file_name;
	private String image_small;
	private String image_large;
	private Date updated_timestamp;
	private Boolean loop;
	private Integer lock;
	/**
	 * Primitive, so it reads false when never set.
	 */
	private boolean is_popular;
	private Integer popualrOrder;
	private CommonFeatured featured;

	public int getId() {
		return id;
	}

	public Integer getGroup_id() {
		return group_id;
	}

	public String getName() {
		return name;
	}

	public String getFile_name() {
		return file_name;
	}

	public String getImage_small() {
		return image_small;
	}

	public String getImage_large() {
		return image_large;
	}

	public Date getUpdated_timestamp() {
		return updated_timestamp;
	}

	public Boolean getLoop() {
		return loop;
	}

	public Integer getLock() {
		return lock;
	}

	public boolean getIs_popular() {
		return is_popular;
	}

	/**
	 * Returns the field popualrOrder; both names must change together.
	 */
	public Integer getPopularOrder() {
		return popualrOrder;
	}

	public CommonFeatured getFeatured() {
		return featured;
	}
}
