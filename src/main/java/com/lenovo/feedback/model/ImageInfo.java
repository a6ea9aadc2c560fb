/*
 * Serializable image reference with full and thumbnail URLs; type starts at zero.
 */
package com.lenovo.feedback.model;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	public ImageInfo() {
	}

	public ImageInfo(String url) {

		this.url = url;
	}

	public int type = 0;
	public String url;
	public String thumbnailUrl;
}
