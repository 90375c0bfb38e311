/*
 * Keeps one lazily created instance that stores a default bitmap and an image root folder, both
 * supplied by callers through the setters.
 */
package com.ellemex.imageloader;

import android.graphics.Bitmap;

public class DDImageCenter {

	private static DDImageCenter m_inst = null;
	private Bitmap m_default_image;
	private String m_image_root_folder;

	public static DDImageCenter getInstance() {
		if (m_inst == null) {
			m_inst = new DDImageCenter();
		}
		return m_inst;
	}

	private DDImageCenter() {
	}

	public void setDefaultImage(Bitmap bitmap) {
		m_default_image = bitmap;
	}

	public void setImageRootFolder(String folder) {
		m_image_root_folder = folder;
	}
}
