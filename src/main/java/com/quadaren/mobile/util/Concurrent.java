/*
 * Runs an IAsyncExecute callback on an AsyncTask and delivers its outcome on the UI thread. An
 * exception thrown by runInBackground is stored and handed to onException in place of
 * onPostExecute. Each started task stays in mTaskPool until it finishes or is cancelled. All pool
 * access is synchronized on the pool itself.
 */
package com.quadaren.mobile.util;

import android.os.AsyncTask;

import java.util.ArrayList;

public class Concurrent {
	/**
	 * After a run that is not cancelled, exactly one of onException or onPostExecute is called. A
	 * cancelled task calls neither.
	 */
	public static interface IAsyncExecute<T>{
		T runInBackground() throws Exception;
		
		void onException(Exception e);
		
		void onPostExecute(T result);
	}
	
	private ArrayList<AsyncTask> mTaskPool;
	private Concurrent(){
		mTaskPool = new ArrayList<AsyncTask>();
	}
	
	/**
	 * Every call creates a separate instance with its own empty pool.
	 */
	public static Concurrent getNewInstance(){
		return new Concurrent();
	}
	
	public <T> void executeAsync(final IAsyncExecute<T> exec){
		synchronized (mTaskPool) {
			AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
				
				private Exception mException;
				
				@Override
				protected T doInBackground(Void... params) {
					T res = null;
					try {
						res = exec.runInBackground();
					} catch (Exception e) {
						// The result stays null, and onPostExecute later sees mException and takes
						// the error path.
						mException = e;
					}
					return res;
				}
				
				@Override
				protected void onCancelled() {
					synchronized (mTaskPool) {
						mTaskPool.remove(this);
					}
				};
				
				@Override
				protected void onPostExecute(T result) {
					if(mException!=null){
						exec.onException(mException);
					}else{
						exec.onPostExecute(result);
					}
					synchronized (mTaskPool) {
						mTaskPool.remove(this);
					}
				}
				
			};
			mTaskPool.add(task);
			
			task.execute();
		}
	}

}
