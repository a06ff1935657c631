// Stands in for the WeChat SDK's request object (scene 0 chat, 1 timeline).
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class BaseReq {
	public String transaction;
	public int scene;
	public String title;
	public String description;
	public Bitmap thumb;
	public Bitmap image;
}
