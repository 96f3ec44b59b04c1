package com.obtenia.httplistenerfortasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds or edits one monitored port. It publishes itself through a static instance so
 * PortFilterActivity can reach the listener being edited.
 */
public class PortToMonitorActivity extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Set in onCreate and never cleared in this class, so it refers to the most recently created
	 * instance.
	 */
	private static PortToMonitorActivity instance = null;
	private EditText portEdit = null;
	private Button okButton = null;
	private Button updateButton = null;
	private Button deleteButton = null;
	private CheckBox activeCheckBox = null;
	private CheckBox sslCheckBox = null;
	private CheckBox appendPortCheckBox = null;
	private ListView filterList = null;
	private TextView emptyFilterText = null;
	private View filteringGroup = null;
	private boolean addMode = true;
	private List<PortListener> ports = null;
	private PortListener listener=null;
	/**
	 * Set on each long-click to the name of the row that was pressed.
	 */
	private String filterName=null;

	/**
	 * Static method to get the current instance of this activity. Used by the filtering activity to get the listener being edited.
	 * 
	 * @return the current instance
	 */
	static PortToMonitorActivity getInstance()
	{
		return(instance);
	}
	
	/**
	 * Loads the filter list into the GUI
	 */
	private void populateFilterList(PortListener listener)
	{
		// The adapter is rebuilt from scratch on every call. The keys must match the from-array
		// below, which maps each key to its row TextView.
		ArrayList<Map<String,String>> filteringList=null;
		Map<String,String> filteringRow=null;
		List<RequestFilter> filters=null;
		RequestFilter filter=null;
		SimpleAdapter adapter=null;
		TextView emptyFilterList = null;
		
		HttpListenerUtil.logVerbose("_PortToMonitor", "populating list" );

		// List of rows for the adapter
		filteringList=new ArrayList<Map<String,String>>();
		
		// Load the filters
		filters=listener.getFilters();
		// A null list and an empty list are both treated as "no filters".
		if( filters!=null && 1<=filters.size() )
		{
			// List view is not empty -- hide the empty-list view
			emptyFilterList=(TextView)findViewById(R.id.empty_filter_list);
			emptyFilterList.setVisibility(View.GONE);
			for( int i=0; i<filters.size(); i++ )
			{
				// Add another row for the filter
				filter=filters.get(i);
				HttpListenerUtil.logVerbose("_PortToMonitor", "adding filter row for port: " + listener.getPort() + " and name: " + filter.getName() );

				filteringRow = new HashMap<String, String>();
				filteringRow.put("nameText", filter.getName());
				filteringRow.put("senderText", filter.getHostFilter());
				filteringRow.put("uriText", filter.getUriFilter());
				filteringRow.put("methodText", filter.getMethodFilter());
				// "true" if either the query or the body filter is set. For example, query "a=1"
				// with a blank body gives "true".
				filteringRow.put("otherText", (HttpListenerUtil.isBlank(filter.getQueryFilter()) && HttpListenerUtil.isBlank(filter.getBodyFilter()))?"false":"true");
				filteringList.add(filteringRow);
			}

			// Create an adapter for the ListView
			adapter = new SimpleAdapter(this, filteringList, R.layout.filters_setting_listrow, new String[]{"nameText", "senderText", "uriText", "methodText", "otherText"}, new int[]{R.id.filterNameText, R.id.filterSenderText, R.id.filterUriText, R.id.filterMethodText, R.id.filterOtherText});

			// Load the ListView with the adapter just created
			filterList.setAdapter(adapter);

			HttpListenerUtil.logVerbose("_PortToMonitor", "done populating list" );
		}
		else
		{
			// No filters -- clear list view so there's no old data
			filterList.setAdapter(null);
			
			// Show the text for the empty list
			emptyFilterList=(TextView)findViewById(R.id.empty_filter_list);
			emptyFilterList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Examines the port number in the edit box and returns it or -1 if it is not 1025-65535 or already monitored in add mode.
	 * 
	 * @return the requested port number
	 */
	private int validatePort()
	{
		// Returns the port only if it is within 1025–65535. Unparsable text returns -1 straight
		// away. The duplicate check runs only in add mode, since in edit mode the field is
		// disabled and holds the loaded port.
		int port=-1;
		String error=null;
		
		// convert port and validate
		String portText=portEdit.getText().toString();
		try
		{
			// parseInt accepts "+8080" and "-5"; the negative value then fails the 1025 check.
			// Text beyond int range, such as "99999999999", throws and gets the bad_port toast.
			port=Integer.parseInt( portText );
		}
		catch( Exception e )
		{
			error=getString(R.string.bad_port);
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return(-1);
		}
		
		// make sure the port number is okay
		if( port<1025 )
		{
			port=-1;
			error=getString(R.string.min_port);
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
		else if( port>65535 )
		{
			port=-1;
			error=getString(R.string.max_port);
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
		else if( addMode )
		{
			// Linear scan over the ports loaded in onCreate. Ports added elsewhere after that load
			// are not seen.
			for( int i=0; i<ports.size(); i++ )
			{
				PortListener listener=ports.get( i );
				if( port==listener.getPort() )
				{
					error=getString(R.string.portAlreadyMonitored);
					port=-1;
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
					// Port is already monitored -- show message and return -1 so we don't waste time with other checks
					break;
				}
			}
		}
		
		return(port);
	}

  /**
     * Gets the listener being edited
     */
    final PortListener getListener()
    {
    	return(listener);
    }

	/**
     * Called when the filter activity finishes, for add as well as modify. Result 'RESULT_OK' indicates activity executed successfully.
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		HttpListenerUtil.logVerbose("_PortToMonitor", "onActivityResult(" + requestCode + "," + resultCode + "," + data +")");

		// 999 is the add request and 998 the modify request. They must match the codes passed to
		// startActivityForResult in onOptionsItemSelected and onItemLongClick.
		if (999 == requestCode) {
			// Make sure the request was successful
			if( Activity.RESULT_OK==resultCode) {
				Toast.makeText(this, this.getString(R.string.filter_added), Toast.LENGTH_SHORT).show();
				// The filter screen changed the list returned by listener.getFilters(), so the
				// view is rebuilt from that list.
				populateFilterList(listener);// repopulate filter list
			} else {
				// this can only happen if the user decides to cancel adding a new filter
				Toast.makeText(this, this.getString(R.string.filter_add_cancelled), Toast.LENGTH_SHORT).show();
			}
		} else if (998 == requestCode) {
			if (Activity.RESULT_OK==resultCode) {
				Toast.makeText(this, this.getString(R.string.filter_modified), Toast.LENGTH_SHORT).show();
				populateFilterList(listener);// repopulate filter list
			}
			else
			{
				// this can only happen if the user decides to cancel modifying a filter
				Toast.makeText(this, this.getString(R.string.filter_modify_cancelled), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Implements OnCheckedChangeListener for when one of the checkboxes is checked or unchecked
	 * 
	 * @param buttonView the button changed
	 * @param isChecked new value of the checkbox
	 */
	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
	{
		// Only controls visibility; it changes no listener state.
		if (isChecked) {
			this.filteringGroup.setVisibility(View.VISIBLE);
		} else {
			this.filteringGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by Android when a control is clicked. Handles save, update or delete button push.
	 * 
	 * @param v the view clicked
	 */
	@Override
	public void onClick(View v)
	{
		// The port is validated before every button's action, including delete, so an invalid
		// field blocks all three buttons.
		int port=validatePort();
		
		if( port!=-1 )
		{
			if( v==deleteButton )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getString(R.string.quitMonitoring)+" "+port+"?");
				// Deletion happens only after confirmation, in DeletePortListener, which
				// receives the validated port.
				builder.setPositiveButton(this.getString(R.string.ok), new DeletePortListener(this,port));
				builder.setNegativeButton(this.getString(R.string.cancel), null);
				builder.create().show();
			}
			else if( v==updateButton )
			{
				// The same checkbox-to-property pairs are read back in onCreate, so change both
				// places together.
				listener.setActive(activeCheckBox.isChecked());
				listener.setSsl(sslCheckBox.isChecked());
				listener.setAppendPort(appendPortCheckBox.isChecked());
				ListenerDatabase.getInstance(this).replacePort(listener);

				setResult(Activity.RESULT_OK, new Intent());
				HttpListenerUtil.logVerbose("_PortToMonitor", "returning after updating port");
				finish();
			}
			else if( v==okButton )
			{
				// The port must be set before the loop below, which stamps it onto every filter.
				listener.setPort(port);
				listener.setActive(activeCheckBox.isChecked());
				listener.setSsl(sslCheckBox.isChecked());
				listener.setAppendPort(appendPortCheckBox.isChecked());
				// Filters added before the port was known carry whatever id they were created
				// with. insertListener writes each filter's own id as its port_id, so every id is
				// overwritten here.
				for (int i=0;i<listener.getFilters().size();i++) {
					((RequestFilter)listener.getFilters().get(i)).setId(port);
				}
				
				ListenerDatabase.getInstance(this).addPort(listener);

				setResult(Activity.RESULT_OK, new Intent());
				HttpListenerUtil.logVerbose("_PortToMonitor", "returning after adding port");
				finish();
			}
		}
	}

	/**
	 * Called when activity created. Handles views & click event.
	 * 
	 * @param savedInstanceState known savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		View headerView = null;
		
		super.onCreate(savedInstanceState);
		
		// Set before anything else so PortFilterActivity can find this instance once it is started
		// from here.
		instance=this;//this is used in the filter edit activity

		setContentView(R.layout.activity_port_to_monitor);
		
		// remember views from layout file
		portEdit = (EditText) findViewById(R.id.whichPort);
		okButton=(Button)findViewById(R.id.btnOk);
		updateButton=(Button)findViewById(R.id.btnUpdate);
		deleteButton=(Button)findViewById(R.id.btnDelete);
		activeCheckBox=(CheckBox)findViewById(R.id.chkIsActive);
		sslCheckBox=(CheckBox)findViewById(R.id.chkUseSsl);
		appendPortCheckBox=(CheckBox)findViewById(R.id.chkAppendingPort);
		
		// get the group of filtering fields
		filteringGroup=findViewById(R.id.grpFiltering);
		
		// remember the view that is the list of requests & add a listener for long clicks on the list
		filterList = (ListView) findViewById(R.id.lstFilters);
		filterList.setOnItemLongClickListener(this);
		
		// Add a header row to the listview programatically
		headerView = getLayoutInflater().inflate(R.layout.filters_header_listrow, null);
		// The header occupies position 0, so filter rows start at position 1 in onItemLongClick.
		filterList.addHeaderView(headerView);
		
		// initialize the view for the empty listview
		emptyFilterText = (TextView) findViewById(R.id.empty_filter_list);
		// populateFilterList also sets this view's visibility directly.
		filterList.setEmptyView(emptyFilterText);
		
		// load the monitored ports; a port number in the intent means we are editing that port
		ports=HttpListenerUtil.loadListeners();
		String portString=getIntent().getStringExtra("port");
		// Ports are matched as text against String.valueOf(port). For example, an extra of "08080"
		// matches no port and leaves listener null.
		if( portString!=null ) {
			addMode=false;
			for( int i=0; i<ports.size(); i++ )
			{
				PortListener portListener=ports.get( i );
				if( portString.equals( String.valueOf( portListener.getPort() ) ) )
				{
					listener=portListener;
					portEdit.setText( portString );
					portEdit.setEnabled(false);
					activeCheckBox.setChecked(listener.isActive());
					sslCheckBox.setChecked(listener.isSsl());
					appendPortCheckBox.setChecked(listener.isAppendPort());
					populateFilterList(listener);

					okButton.setVisibility(View.GONE);
					
					updateButton.setVisibility(View.VISIBLE);
					updateButton.setOnClickListener(this);
					deleteButton.setVisibility(View.VISIBLE);
					deleteButton.setOnClickListener(this);
			    	break;
				}
			}
			setTitle( getString( R.string.update_port ) );
		}
		else
		{
			// We create the object 
			// that will be added when a user 
			// taps "OK"
			listener=new PortListener();
			
			//update and delete buttons are not in action
			updateButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			
			okButton.setOnClickListener(this);
		
	    	// Force filtering fields to be visible
	    	filteringGroup.setVisibility(View.VISIBLE);
		}

	}

	/**
     * Called when options menu is requested.
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.port_to_monitor, menu);
		return true;
	}

	/**
	 * Gets called when the users long clicks on the filter list. If a filter is actually clicked, this starts the window to edit it.
	 */
    @Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id)
	{
		Intent intent=null;
		
		// Because we have introduced the header element of the list view, position 0 is the header row, and clicking on the header row should take no action
		HttpListenerUtil.logVerbose("_PortToMonitor", "Position: " + position);
		// Position 0 is the header and is ignored. Returning true consumes the long-click either
		// way.
		if( position!=0 )
		{
			// Yeah, this is really ugly but it gets you the item text that you clicked on
			filterName=(String)((HashMap)parent.getItemAtPosition(position)).get("nameText");
    	
			intent=new Intent(getApplicationContext(),PortFilterActivity.class);
			intent.putExtra("filter",filterName);
			startActivityForResult(intent,998);
		}
		
		return(true);
	}

	/**
     * Handles push of an options menu item
     * 
     * @param item the item from options menu
     * @return true if handled
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent=null;
		boolean rv = true;

		switch( item.getItemId() )
		{
			case R.id.menu_add_filter:
				// without a license only one filter may be added
				if ((HttpListenerUtil.checkState==CheckState.YES) || (listener.getFilters().size()<=0)) {
					intent=new Intent(getApplicationContext(),PortFilterActivity.class);
					startActivityForResult( intent ,999);
				} else {
					HttpListenerUtil.showLicenseDialog((Context)this,this.getString(R.string.more_than_one_filter));
				}
	            break;
			default:
		        // Return default behavior as we don't need to do anything if we are here
				rv = false;// not handled
				break;
		}

		if (!rv) {
			rv = super.onOptionsItemSelected(item);
		}
		
		return(rv);
	}

}
