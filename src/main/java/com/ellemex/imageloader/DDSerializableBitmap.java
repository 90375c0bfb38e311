/*
 * Holds one Android Bitmap in a Serializable wrapper; the bitmap is set by the constructor or
 * setImage and read back through getImage.
 */
package com.ellemex.imageloader;

import android.graphics.Bitmap;

import java.io.Serializable;

public class DDSerializableBitmap implements Serializable {

	private static final long serialVersionUID = 1L;
	private Bitmap image = null;
	
	public DDSerializableBitmap(Bitmap bitmap){
		image = bitmap;
	}
	public void setImage(Bitmap bitmap){
		image=bitmap;
	}
	public Bitmap getImage(){
		return image;
	}

}
