/*
 * Holds one group of pops with its name, update time, cover and featured cover images, a featured
 * flag, a sort order and its pops, readable through getters only.
 */
package com.melvinor.popscommon.schema;

import java.util.Date;
import java.util.List;

public class CommonPopGroup {
	private int id;
	private String name;
	private Date updated_timestamp;
	private String cover;
	private String featuredCover;
	private boolean isFeatured;
	/**
	 * order and pops are object types and may be null, so check before unboxing or iterating.
	 */
	private Integer order;
	private List<CommonPop> pops;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getUpdated_timestamp() {
		return updated_timestamp;
	}

	public String getCover() {
		return cover;
	}

	public String getFeaturedCover() {
		return featuredCover;
	}

	public boolean isIsFeatured() {
		return isFeatured;
	}

	public Integer getOrder() {
		return order;
	}

	public List<CommonPop> getPops() {
		return pops;
	}
}
