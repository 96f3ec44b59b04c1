/*
 * Main screen that lists the configured port listeners, toggles the listener service with one
 * button and offers a menu for adding ports, start-at-boot, help, logs, about and license
 * purchase. onStart registers a connectivity watcher suited to the API level, reads the current
 * network state into networkAvailable, then refreshes the title, button and list. The watcher and
 * NetworkConnectionBroadcastReceiver reach the activity through the static instance. Ports are
 * added and edited in PortToMonitorActivity, whose results are told apart by request codes 999 and
 * 998; other results go to the billing helper.
 */
package com.obtenia.httplistenerfortasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements OnClickListener, OnItemLongClickListener {

	/**
	 * instance of the current activity
	 */
	private static MainActivity instance=null;
	
	private Button startStopButton=null;
	private ListView listenerList=null;
	private TextView emptyView=null;
	/**
	 * Port text of the row last long-clicked, sent as a string extra to the edit screen.
	 */
	private String selectedPort=null;
	
    private ConnectivityManager connectivityManager=null;

    Thread worker=null;

    private NetworkConnectionBroadcastReceiver networkReceiver=null;
    /**
     * Set in onStart from the active network and read by updateInterface, onClick and
     * NetworkConnectionBroadcastReceiver.
     */
    boolean networkAvailable=false;
    
    /**
     * Created in onCreate only while the license state is UNCHECKED, so it can stay null.
     */
    BillingHelper billingHelper=null;
    
    /**
     * Holds either a ConnectivityManager.NetworkCallback (Lollipop and later) or an
     * ActivityNetworkCallback (earlier), hence the Object type. Every cast elsewhere must choose
     * the type by the same API-level check.
     */
    Object networkCallback=null;
    
    private com.obtenia.httplistenerfortasker.billing.QueryInventoryFinishedListener billingListener = new LicenseInventoryListener(this);
    private com.obtenia.httplistenerfortasker.billing.OnIabPurchaseFinishedListener purchaseListener = new PurchaseListener(this);

    /**
     * get the current instance of the activity
     * 
     * @return current instance of this activity
     */
    static MainActivity getInstance(){
    	// instance is set in onCreate and cleared in onDestroy, so a null result means no main
    	// screen exists.
    	return instance;
    }
    
    /**
     * 
     * @return true if at least one listener is enabled
     */
	private static boolean hasActiveListener(){
	    // Reads the listeners from storage on each call, not from the list view.
	    List list = HttpListenerUtil.loadListeners();
	    boolean found=false;
	    for(int i = 0; i < list.size(); i++){
	    	if(((PortListener)list.get(i)).isActive()){
	    		found=true;
	    		break;
	    	}
	    }
		return found;
	}
	
    /**
     * register for a notification from the system when the status of the default network changes
     */
    private void registerNetworkListener(){
		// The callback object is created once and reused, so repeated onStart calls re-register
		// the same object.
		if(networkCallback == null){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				// the system's callback hands each change on to the same handling as the pre-Lollipop path
				final NetworkCallback callback = new ActivityNetworkCallback(this);
				networkCallback = new ConnectivityManager.NetworkCallback(){
					@Override
					public void onAvailable(Network network){ callback.onNetworkAvailable(); }
					@Override
					public void onLost(Network network){ callback.onNetworkLost(); }
				};
			}
			else networkCallback = new ActivityNetworkCallback(this);
		}

		// Unregistering first, and ignoring the error when nothing was registered, keeps the
		// repeated onStart calls from registering the callback twice. From N on, the callback
		// follows the system default network.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			try {
    			connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback)networkCallback);
    		}
    		catch(Exception e){}
    		connectivityManager.registerDefaultNetworkCallback((ConnectivityManager.NetworkCallback)networkCallback);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
    		// Before N the callback watches any network that has the internet capability.
    		NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
    		try {
    			connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback)networkCallback);
    		}
    		catch(Exception e){}
    		connectivityManager.registerNetworkCallback(request, (ConnectivityManager.NetworkCallback) networkCallback);
		}
		else{
			// Before Lollipop, connectivity changes arrive as broadcasts handled by
			// NetworkConnectionBroadcastReceiver.
			IntentFilter filter = new IntentFilter();
	        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	        if(networkReceiver == null) networkReceiver = new NetworkConnectionBroadcastReceiver();
	        try {
	        	unregisterReceiver(networkReceiver);
	        }
	        catch(Exception e){}
	        registerReceiver(networkReceiver, filter);
		}
    }
    
    /**
     * populate the list of monitored ports
     */
    private void populateList(){
    	HttpListenerUtil.logVerbose("_Main","populating list");
    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> row;
        
        List ports = HttpListenerUtil.loadListeners();

        // The map keys match the from/to arrays below, which bind them to the text views of
        // setting_listrow; boolean fields appear as "true" or "false".
        if(ports.size() > 0){
            TextView emptyList = (TextView) findViewById(R.id.empty_list);
            emptyList.setVisibility(View.GONE);
            
	        for(int i = 0; i < ports.size(); i++){
	    		PortListener listener = (PortListener)ports.get(i);
	    		HttpListenerUtil.logVerbose("_Main","adding row for port: " + listener.getPort() + " and active: " + listener.isActive());
	            row = new HashMap<String, String>();
	            row.put("listenerPortText", String.valueOf(listener.getPort()));
	            row.put("listenerSslText", String.valueOf(listener.isSsl()));
	            row.put("listenerActiveText", String.valueOf(listener.isActive()));
	            row.put("listenerFilteringText", String.valueOf(listener.hasFilters()));
	            row.put("listenerAppendText", String.valueOf(listener.isAppendPort()));
	            data.add(row);
	        }
	
	        SimpleAdapter adapter = new SimpleAdapter(this,
	                data,
	                R.layout.setting_listrow,
	                new String[] {"listenerPortText", "listenerSslText", "listenerActiveText", "listenerFilteringText", "listenerAppendText"},
	                new int[] {R.id.listenerPortText, R.id.listenerSslText, R.id.listenerActiveText, R.id.listenerFilteringText, R.id.listenerAppendText});
	        listenerList.setAdapter(adapter);
	        HttpListenerUtil.logVerbose("_Main","done populating list");
        }
        else{
        	// Clearing the adapter drops rows from an earlier fill once the last port has been
        	// removed.
        	listenerList.setAdapter(null);
            TextView emptyList = (TextView) findViewById(R.id.empty_list);
            emptyList.setVisibility(View.VISIBLE);
            
	    }
    }
	
    /**
     * 
     * @return whether a network was found
     */
    final boolean isNetworkAvailable(){
    	return networkAvailable;
    }
    
    /**
     * set up the interface based on the current network and server status
     */
	final void updateInterface(){
		HttpListenerUtil.logVerbose("_Main","setUpInterface called");
	
		// The button label follows the service state, while the enabled state below depends only
		// on whether any stored listener is active.
		if(HttpListenerUtil.isServiceRunning()){
			HttpListenerUtil.logVerbose("_Main","service is running");
			startStopButton.setText(R.string.stopServer);
		}
		else{
			HttpListenerUtil.logVerbose("_Main","service is not running");
			startStopButton.setText(R.string.startServer);
		}
	
		if(!networkAvailable){
			HttpListenerUtil.logVerbose("_Main","has no network");
			setTitle(getString(R.string.app_name) + " - " + getString(R.string.noNetwork));
		}
		else{
			HttpListenerUtil.logVerbose("_Main","has network");
			// With a network, the title shows the local IP address reported by HttpListenerUtil.
			setTitle(getString(R.string.app_name) + " - " + HttpListenerUtil.getLocalIpAddress());
		}
		
		if(hasActiveListener()) startStopButton.setEnabled(true);
		else startStopButton.setEnabled(false);
		
		// Once licensed, the menu is rebuilt so onPrepareOptionsMenu can hide the purchase item;
		// invalidateOptionsMenu exists from Honeycomb on.
		if((HttpListenerUtil.checkState == CheckState.YES) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) invalidateOptionsMenu();
	}
    
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
		HttpListenerUtil.logVerbose("_Main","onActivityResult(" + aRequestCode + "," + aResultCode + "," + aIntent + ")");
		// 999 is the request code used by the add-port menu item and 998 the one used by the
		// long-click edit; both refresh the list only on RESULT_OK.
		if(999 == aRequestCode){
			if(RESULT_OK == aResultCode){
				Toast.makeText(this, getString(R.string.added), Toast.LENGTH_SHORT).show();
				populateList();
			}
			else Toast.makeText(this, getString(R.string.add_cancelled), Toast.LENGTH_SHORT).show();
		}
		else if(998 == aRequestCode){
			if(RESULT_OK == aResultCode){
				Toast.makeText(this, getString(R.string.modified), Toast.LENGTH_SHORT).show();
				populateList();
			}
			else Toast.makeText(this, getString(R.string.modify_cancelled), Toast.LENGTH_SHORT).show();
		}
		else{
			// Any other request code, such as a purchase flow result, goes to the billing helper
			// first; the default handling runs only if the helper does not claim it.
			if (!billingHelper.handleActivityResult(aRequestCode, aResultCode, aIntent)) super.onActivityResult(aRequestCode, aResultCode, aIntent);
			else HttpListenerUtil.logVerbose("_Main","onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onClick(View aView) {
		// One button toggles the service: a running service is stopped; otherwise the service
		// starts only when some listener is active, with a warning toast when no network is
		// available.
		if(HttpListenerUtil.isServiceRunning()){
			HttpListenerUtil.stopListenerService();
		}
		else if(hasActiveListener()){
			HttpListenerUtil.startListenerService();
			if(!networkAvailable) Toast.makeText(MainActivity.this, getString(R.string.server_started_no_network), Toast.LENGTH_SHORT).show();
		}
		else Toast.makeText(MainActivity.this, getString(R.string.nothing_to_do), Toast.LENGTH_SHORT).show();
		
		updateInterface();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HttpListenerUtil.logVerbose("_Main","in onCreate");

		HttpListenerUtil.logVerbose("_Main","isLicensed: " + HttpListenerUtil.checkState.toString());
		// Billing is set up only while the license state is unknown; once it is YES or NO no
		// helper is created.
		if(HttpListenerUtil.checkState == CheckState.UNCHECKED){
			HttpListenerUtil.logVerbose("_Main","setting up billing");
			// set up for optional billing
			if(billingHelper == null) billingHelper = new BillingHelper(this, billingListener);
		}
			
		// fill in interface elements
		instance = this;
		setContentView(R.layout.activity_main);
		
		startStopButton=(Button)findViewById(R.id.startStopButton);
		startStopButton.setOnClickListener(this);
	
		listenerList = (ListView)findViewById(R.id.lstListeners);
	    // The header occupies list position 0, which is why onItemLongClick ignores position 0 and
	    // real rows start at 1.
	    View headerItem = getLayoutInflater().inflate(R.layout.header_listrow, null);
	    listenerList.addHeaderView(headerItem);
	
	    emptyView = (TextView)findViewById(R.id.empty_list);
	    // The list shows this view instead of rows when its adapter is empty or cleared.
	    listenerList.setEmptyView(emptyView);

	    connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		HttpListenerUtil.logVerbose("_Main","onDestroy called");
		// get rid of the broadcast receiver
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && networkReceiver != null){
			// Mirrors registerNetworkListener: before Lollipop the receiver is removed, otherwise
			// the callback. Registration happens in onStart but removal only here, so the watcher
			// stays registered while the activity is stopped.
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		else if(networkCallback != null){
			connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback)networkCallback);
			networkCallback = null;
		}
		
		instance = null;
		HttpListenerUtil.disposeIfNotNull(billingHelper);
		
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
		HttpListenerUtil.logVerbose("_Main","Position: " + aPosition);

		if(aPosition != 0){
			// The adapter item is the row map built in populateList. Its port text goes to
			// PortToMonitorActivity, and the result comes back with request code 998.
			selectedPort = ((HashMap<String,String>)aAdapterView.getItemAtPosition(aPosition)).get("listenerPortText");
			Intent intent = new Intent(getApplicationContext(), PortToMonitorActivity.class);
	    	intent.putExtra("port", selectedPort); 
			startActivityForResult(intent, 998);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        boolean ret = true;
        switch(aMenuItem.getItemId()) {
        	case R.id.purchase_license:{
        		if(billingHelper != null && billingHelper.isReady()) billingHelper.launchPurchase(purchaseListener);
        		else{
					Toast.makeText(this, getString(R.string.licensingIncomplete), Toast.LENGTH_SHORT).show();
					if(billingHelper == null) HttpListenerUtil.logVerbose("_Main","licensing null on upgrade request");
					else HttpListenerUtil.logVerbose("_Main","licensing not null on upgrade request");
        		}
        		break;
        	}
	    	case R.id.menu_add: {
	    		// Without a license, at most one port may be stored. With 0 ports the add screen
	    		// opens; with 1 or more the license dialog appears instead.
	    		if((HttpListenerUtil.checkState != CheckState.YES) && (HttpListenerUtil.loadListeners().size() > 0)){
	                String msg = getString(R.string.more_than_one_port);
					HttpListenerUtil.showLicenseDialog(this, msg);
	    		}
	    		else{
	        		Intent intent = new Intent(getApplicationContext(), PortToMonitorActivity.class); 
	        		startActivityForResult(intent, 999);
	    		}
	            break;
	        }
	    	case R.id.menu_start_on_boot: {
	            // The check mark mirrors the stored preference, set in onPrepareOptionsMenu, so a
	            // checked item means start-at-boot is being turned off. Turning it on also shows
	            // an informational dialog.
	            if(aMenuItem.isChecked()){
	            	HttpListenerUtil.logVerbose("_Main","set to not start at boot");
	            	HttpListenerUtil.setStartAtBoot(false);
	            	aMenuItem.setChecked(false);
	            }
	            else{
	            	HttpListenerUtil.setStartAtBoot(true);
	            	aMenuItem.setChecked(true);
	                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	                alertDialogBuilder.setTitle(R.string.app_name);
	                alertDialogBuilder.setMessage(getString(R.string.not_on_all_devices));
	                alertDialogBuilder.show();
	            	HttpListenerUtil.logVerbose("_Main","set to start at boot");
	            }
	
	            break;
	        }
        	case R.id.show_credits: {
        		Intent intent = new Intent(getApplicationContext(), HelpActivity.class); 
        		// Both help items open HelpActivity with a URL from a string resource under the
        		// WHICH_HELP extra.
        		intent.putExtra("WHICH_HELP",getString(R.string.credits_url));
        		startActivity(intent);
        		break;
        	}
    		case R.id.show_help: {
    			Intent intent = new Intent(getApplicationContext(), HelpActivity.class); 
    			intent.putExtra("WHICH_HELP",getString(R.string.help_url));
    			startActivity(intent);
    			break;
    		}
    		case R.id.send_log: {
    			HttpListenerUtil.sendLogcatEmail(this, "");
    			
    			break;
    		}
        	case R.id.menu_about: {
        		StringBuilder sb = HttpListenerUtil.buildAboutText();
        		sb.append(getString(R.string.about_developer) + " developer@mail.example");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(sb.toString());
                builder.setTitle(R.string.app_name);
                AlertDialog about = builder.create();
                about.show();
                break;
            }
            default: {
            	ret = super.onOptionsItemSelected(aMenuItem);
            }
        }

        return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		
		if(menu == null) result = super.onPrepareOptionsMenu(menu);
		else{
	        MenuItem upgradeMenu = menu.findItem(R.id.purchase_license);
	        // When licensed, the purchase item is hidden. It is shown once billing is ready or the
	        // state is NO. While the check is still pending, the item keeps the visibility given
	        // by the menu resource.
	        if(HttpListenerUtil.checkState == CheckState.YES){
	        	if(upgradeMenu != null) upgradeMenu.setVisible(false);
	        }
	        else if(((billingHelper != null) && billingHelper.isReady()) || (HttpListenerUtil.checkState == CheckState.NO)){
	        	if(upgradeMenu != null) upgradeMenu.setVisible(true);
	        }
	
	        MenuItem menuStartOnBoot = menu.findItem(R.id.menu_start_on_boot);
	        if(menuStartOnBoot != null) menuStartOnBoot.setChecked(HttpListenerUtil.isStartAtBoot());
			
			result = super.onPrepareOptionsMenu(menu);
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		HttpListenerUtil.logVerbose("_Main","onStart called");

		// spawn a listener for changes in network connectivity
		HttpListenerUtil.logVerbose("_Main","setupNetworkListener called");
		registerNetworkListener();
		   
		Network network = null;
		NetworkInfo info = null;
		// From M on the active Network is queried, and earlier the NetworkInfo. A null result in
		// either case means no network, which sets networkAvailable to false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) network = connectivityManager.getActiveNetwork();
   		else info = connectivityManager.getActiveNetworkInfo();
   		
		if(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (network == null)) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (info == null))){
   			HttpListenerUtil.logVerbose("_Main","no network found");
   			networkAvailable = false;
		}
   		else{
   			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
   				// A cellular network triggers a toast about its limitations, but networkAvailable
   				// is still set to true.
   				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
   				if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) Toast.makeText(MainActivity.this, getString(R.string.cell_net_limitations), Toast.LENGTH_SHORT).show();
   			}
   			else if(info.getType() == ConnectivityManager.TYPE_MOBILE) Toast.makeText(MainActivity.this, getString(R.string.cell_net_limitations), Toast.LENGTH_SHORT).show();

   			HttpListenerUtil.logVerbose("_Main","network found");
   			networkAvailable = true;
   		}
		
		updateInterface();

	    // populateList re-reads storage, so ports changed while the screen was away appear when it
	    // returns.
	    populateList();
	    
		// set up list interaction
		listenerList.setOnItemLongClickListener(this);
	}

}
