/*
 * Keeps an HttpServer running inside an unbound Android service. The server is built once in
 * onCreate with the notification manager, started on every start command, and stopped on destroy,
 * where its notification is also cancelled.
 */
package com.brametra.webserver;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class HTTPService extends Service{

	private HttpServer server = null;
	
	private NotificationManager notificationManager = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		
		notificationManager = (NotificationManager) getSystemService ( Context.NOTIFICATION_SERVICE );
		
		server = new HttpServer(this,notificationManager);
	}
	
	@Override
	public void onDestroy() {
		
		server.stop();
		
		//cancel notification
		notificationManager.cancel(HttpServer.NOTIFICATION_ID);
		notificationManager = null;
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		//start http server
		server.start();
		
		resetState();
		
		// START_STICKY asks the system to recreate the service after it is killed, and that starts
		// the server again.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	private void resetState(){

	}
}
