/*
 * Empty implementation of InternetOperations.OnGetEnd that ignores both JSON and bitmap results.
 */
package com.bribevan.net;

import android.graphics.Bitmap;

public class SimepleOnNetGetEnd implements InternetOperations.OnGetEnd {

	@Override
	public void getJsonStringEnd(String jString) {

	}

	@Override
	public void getBitMapEnd(Bitmap bMap){
		
	}
}
