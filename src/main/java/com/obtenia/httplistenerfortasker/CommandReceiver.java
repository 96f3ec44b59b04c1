/*
 * Handles command broadcasts whose action is the package name plus a suffix. START_SERVER and
 * STOP_SERVER start or stop the listener service directly. ACTIVATE_PORT and DEACTIVATE_PORT flip
 * the active flag of one stored port listener and write it back through ListenerDatabase. The port
 * comes from a "port" extra given as an int or a string. Unknown actions and missing, unparsable
 * or unconfigured ports are only logged.
 */
package com.obtenia.httplistenerfortasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class CommandReceiver extends BroadcastReceiver {
	public CommandReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent aIntent) {
		String action = aIntent.getAction();
		
		HttpListenerUtil.logVerbose("_Command", action + " intent received");
	    Package p = getClass().getPackage();
	    // Actions are compared against the runtime package name, e.g.
	    // "com.obtenia.httplistenerfortasker.START_SERVER", so senders must use exactly that
	    // prefix.
	    String pkg = p.getName();

	    if((pkg + ".START_SERVER").equals(action)){
	    	HttpListenerUtil.startListenerService();
	    	return;
	    }
	    
	    if((pkg + ".STOP_SERVER").equals(action)){
	    	HttpListenerUtil.stopListenerService();
	    	return;
	    }

	    // establish the port having some action applied to it
	    int port = aIntent.getIntExtra("port", -1);
	    // -1 means no usable int extra, so the string form is tried next; a port sent as the
	    // string "8080" ends up as 8080. A port sent as -1 is treated as missing.
	    if(port == -1){
	    	String stringPort = aIntent.getStringExtra("port");
	    	if(stringPort != null){
	    		try {
	    			port = Integer.parseInt(stringPort);
	    		}
	    		catch(Exception e){
	    			HttpListenerUtil.logVerbose("_Command", "bad port sent on intent: " + stringPort);
	    			return;
	    		}
	    	}
	    }

	    // is that port configured
	    if(port != -1){
	    	// get the filter registered to listen for this port
		    List listeners = HttpListenerUtil.loadListeners();
		    // Linear search in which the first listener with a matching port wins, so later
		    // entries with the same port are never touched.
		    PortListener listener = null;
		    for(int i = 0; i < listeners.size(); i++){
		    	if(((PortListener)listeners.get(i)).getPort() == port){
		    		listener = (PortListener)listeners.get(i);
		    		break;
		    	}
		    }
	    	
		    // activate the listener on the given port or issue message that it is not set up yet
	    	if(listener != null){
	    		// activate port
	    	    if((pkg + ".ACTIVATE_PORT").equals(action)){
	    	    	// The database is written only when the flag actually changes; repeating a
	    	    	// command only logs.
	    	    	if(!listener.isActive()){
	    	    		listener.setActive(true);
	    	    		ListenerDatabase.getInstance(App.getAppContext()).replacePort(listener);
	    	    	}
	    	    	else HttpListenerUtil.logVerbose("_Command", "port " + port + " already active");
	    	    	
	    	    	return;
	    	    }

	    	    // deactivate port
	    	    if((pkg + ".DEACTIVATE_PORT").equals(action)){
	    	    	if(listener.isActive()){
	    	    		listener.setActive(false);
	    	    		ListenerDatabase.getInstance(App.getAppContext()).replacePort(listener);
	    	    	}
	    	    	else HttpListenerUtil.logVerbose("_Command", "port " + port + " already inactive");
	    	    	
	    	    	return;
	    	    }
	    	    
	    	    // Reached when the port is configured but the action matches neither port command.
	    	    HttpListenerUtil.logVerbose("_Command", action + " not expected command");
	    	}
	    	else HttpListenerUtil.logVerbose("_Command", "no listener on port sent on intent: " + port);
	    }
	    else HttpListenerUtil.logVerbose("_Command", "no port sent on intent");
	}

}
