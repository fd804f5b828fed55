/*
 * Groups three abstract callback shapes for service calls: Callback reports plain success or a
 * coded error, Result carries a typed value or a coded error, and ListenBack receives a View.
 */
package quarerio.service;

import android.view.View;

public class Back {

	public static abstract class Callback{
		public abstract void onSuccess();
		public abstract void onError(int code,String errorMessage);
	}
	public static abstract class Result<T>{
		public abstract void onSuccess(T result);
		public abstract void onError(int code,String errorMessage);
	}
	public static abstract class ListenBack<T>{
		public abstract void onListenBack(View v);
	}
}
