/*
 * Host callbacks used by WeiXinHelper for share bitmaps and for successful feed replies.
 */
package com.evsara.snsutils;

import android.graphics.Bitmap;

public interface WeiXinListener {
	public Bitmap getNativeThumbBitmap(String thumbImagePath);
	public void onWeixinFeedSucceed();
}
