/*
 * Runs one PortHttpServer for each active stored listener. Each onStartCommand stops the servers
 * from the previous start and reloads the listeners. It then starts a server for every active one,
 * with an SSL socket factory built from a bundled keystore when the listener asks for SSL, and
 * attaches the server to its listener. After a one-second pause it counts listeners that are
 * active and hold a server, stopping itself if there are none. onDestroy stops every attached
 * server, and on Oreo and later the service goes to the foreground while battery optimization is
 * on.
 */
package com.obtenia.httplistenerfortasker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

public class HttpListenerService extends Service {

	/**
	 * Listeners loaded by the latest onStartCommand; started servers are attached to these
	 * entries, which is how shutdown and counting find them. Null before the first start.
	 */
	private List listeners=null;

	private int countActiveListeners(){
		int activeCount = 0;
		if(listeners != null){
			for(int i = 0; i < listeners.size(); i++){
				// A listener whose start failed keeps a null server and is not counted.
				PortListener listener = (PortListener)listeners.get(i);
				// if the daemon object is not null we have a thread for this listener
				if(listener.isActive() && listener.getServer() != null) activeCount++;
			}
		}
		return activeCount;
	}
	
	private void shutdownListeners(List aListeners){
		if(aListeners != null){
			for(int i = 0; i < aListeners.size(); i++){
				// get a server on a port
				PortListener listener = (PortListener)aListeners.get(i);
				PortHttpServer server = listener.getServer();
				
				// if there is an active one ...
				if(server != null && server.isAlive()) server.stop();
				
				// The server is detached even when it was not alive, so later counts never see an
				// old instance.
				listener.setServer(null);
			}
		}
	}

	public HttpListenerService() {
		super();
	}	

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
		HttpListenerUtil.logVerbose("_HttpListenerService","Service created");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (HttpListenerUtil.isBatteryOptimized()) { // we need to show notification
				NotificationCompat.Builder builder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					builder = new NotificationCompat.Builder(this, "UdpListenerForTaskerErrors");
				} else {
					builder = new NotificationCompat.Builder(this);
				}
				// Tapping the notification opens the system battery optimization settings, where
				// the user can exempt the app.
				builder.setContentTitle("UdpListenerForTasker")
						.setContentText(getText(R.string.disableBatteryOptimizations))
						.setContentIntent(PendingIntent.getActivity(this, 0,
								new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), PendingIntent.FLAG_CANCEL_CURRENT));
				Notification notification = builder.build();
				startForeground(3, notification);
			}
		}
    }

	@Override
	public void onDestroy() {
		HttpListenerUtil.logVerbose("_HttpListenerService","onDestroy called");
		shutdownListeners(listeners);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HttpListenerUtil.logVerbose("_HttpListenerService","onStartCommand called");
		// Servers from a previous start still hold their ports, so they are stopped before new
		// ones try to bind the same ports.
		shutdownListeners(listeners);
		listeners = HttpListenerUtil.loadListeners();
	    for(int i = 0; i < listeners.size(); i++){
	    	// get a server on a port
			PortListener listener = (PortListener)listeners.get(i);
			if(listener.isActive()){
				HttpListenerUtil.logVerbose("_HttpListenerService","starting to listen on port: " + listener.getPort() + ", using ssl: " + listener.isSsl());
				PortHttpServer server = new PortHttpServer(listener);
				// if it is set up to use ssl , prepare it
			    if(listener.isSsl()){
			    	// Any failure while opening the keystore or building the factory skips only
			    	// this listener, leaving its server unset; other ports still start.
			    	try {
						InputStream keyStoreStream = this.getAssets().open ("keystore.bks");
						
						KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType()); 
						try {
							keyStore.load(keyStoreStream,"KEYSTORE_PASSWORD".toCharArray());
						}
						finally {
							keyStoreStream.close();
						}
						
						KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						keyManagerFactory.init(keyStore, "CERTIFICATE_PASSWORD".toCharArray());
						
						server.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory),null);
					} 
			    	catch (Exception e1) {
						HttpListenerUtil.logVerbose("_HttpListenerService","exception trying to use ssl: " + e1.getLocalizedMessage());
						continue;
					}
			    }
			    // ready to start listening
			    
				try {
					// NanoHTTPD's start takes the socket read timeout in milliseconds (5000) and
					// whether its threads are daemon threads.
					server.start(5000,true);
				} 
				catch (Exception e) {
					HttpListenerUtil.logVerbose("_HttpListenerService","exception trying to start nano deamon: " + e.getLocalizedMessage());
					continue;
				}
				HttpListenerUtil.logVerbose("_HttpListenerService","Server should be started on port: " + listener.getPort());
				// Only a server whose start call returned normally is attached, and that is what
				// countActiveListeners checks.
				listener.setServer(server);
			}
			else HttpListenerUtil.logVerbose("_HttpListenerService","bypassing inactive listener on port: " + listener.getPort());
		}
	    
		// give the time for the threads to below up
		try {
			// The pause gives the server threads time to start before the count below; an
			// interrupt only ends the wait early.
			Thread.sleep(1000);
		}
		catch(Exception e){}
		
		// if no listening is going on, abort service
		int result = START_STICKY;
		// START_STICKY asks the system to recreate the service after it is killed. When nothing is
		// listening the service stops itself and returns START_NOT_STICKY so it is not recreated.
		if(countActiveListeners() < 1){
			HttpListenerUtil.logVerbose("_HttpListenerService","no active threads after start attempt - shutting down service");
			this.stopSelf();
			result = START_NOT_STICKY;
		}
		else HttpListenerUtil.logVerbose("_HttpListenerService","Service started");

		return result;
	}
}
