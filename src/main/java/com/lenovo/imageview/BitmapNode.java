/*
 * Singly linked node pairing a bitmap with an integer delay and a link to the next node.
 */
package com.lenovo.imageview;

import android.graphics.Bitmap;

public class BitmapNode {
	public Bitmap bitmap;
	public int delayMs;
	public BitmapNode next = null;
	
	public BitmapNode(Bitmap im, int del) {
		bitmap = im;
		delayMs = del;
	}
}
