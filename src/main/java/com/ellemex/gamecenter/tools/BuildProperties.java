/*
 * Loads the system partition's build.prop into a Properties object once, when newInstance() is
 * called, and answers lookups from that copy. A missing or unreadable file makes newInstance()
 * throw IOException.
 */
package com.ellemex.gamecenter.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 读取系统的build.prop（用来判断是否MIUI）
 */
public class BuildProperties {

	private final Properties properties;

	private BuildProperties() throws IOException {
		properties = new Properties();
		FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
		try {
			properties.load(in);
		} finally {
			// Closed in finally, so a parse error does not leave the stream open.
			in.close();
		}
	}

	public static BuildProperties newInstance() throws IOException {
		return new BuildProperties();
	}

	public String getProperty(final String name, final String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}
}
