package com.obtenia.httplistenerfortasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Edits one RequestFilter of the listener that PortToMonitorActivity is editing. Adds go to, and
 * updates replace in, the list from listener.getFilters(). The result Intent carries no data:
 * RESULT_OK only tells the caller to redraw.
 */
public class PortFilterActivity extends Activity implements View.OnClickListener {
	private PortListener listener=null;
	/**
	 * This is the list returned by listener.getFilters(). Adds and replacements are made on it
	 * directly, and nothing else is handed back to the caller.
	 */
	List filters=null;
	private RequestFilter filter=null;
	private EditText nameEdit=null;
	private EditText uriEdit=null;
	private CheckBox uriRegExCheckBox=null;
	private EditText senderEdit=null;
	private EditText queryEdit=null;
	private CheckBox queryRegExCheckBox=null;
	private EditText bodyEdit=null;
	private CheckBox bodyRegExCheckBox=null;
	private Button okButton=null;
	private Button updateButton=null;
	private Button deleteButton=null;
	private Spinner methodSpinner=null;
	/**
	 * Stays true unless onCreate receives a "filter" extra and finds the listener's filter list.
	 */
	private boolean addMode=true;
	private String[] methodItems=null;
	
    /**
     * Verifies the fields are valid. Called in onClick() when save button hit.
     * 
     * @return true if they are valid
     */
	private boolean validate()
	{
		// Fields are checked in order: sender, uri, method, query, body. The first failure shows
		// its own toast and the later fields are skipped. At least one field must be set, with
		// method index 0 counting as unset.
		boolean rv = true;
		boolean atLeastOneFilterSet = false;
        
        int methodFilterIndex = methodSpinner.getSelectedItemPosition();
        HttpListenerUtil.logVerbose("_PortFilters", "selected method: " + methodItems[methodFilterIndex]);
        // Sender must be blank, in the format "###.###.###.###" or a single word
		String sender = senderEdit.getText().toString();
		if (!HttpListenerUtil.isBlank(sender)) {
			// Checks only the shape: four dot-separated groups of one to three digits. The group
			// values are not bounded.
			if (sender.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
				atLeastOneFilterSet = true;
			} else if (sender.matches("^\\w+$")) {
				atLeastOneFilterSet = true;
			} else {
				HttpListenerUtil.logVerbose("_PortFilters", "bad sender: " + sender);
				Toast.makeText(this, getString(R.string.invalid_sender), Toast.LENGTH_SHORT).show();
				rv = false;
			}
		}
		
		if (rv) {
			String uri = uriEdit.getText().toString();
			if (!HttpListenerUtil.isBlank(uri)) {
				// The pattern is compiled only to check its syntax. The compiled result is
				// discarded.
				if (uriRegExCheckBox.isChecked()) {
					try {
						Pattern.compile(uri);
					} catch (PatternSyntaxException e) {
						HttpListenerUtil.logVerbose("_PortFilters", "bad uri regex: " + uri);
						Toast.makeText(this, getString(R.string.invalid_uri_regex), Toast.LENGTH_SHORT).show();
						rv = false;
					}
				} else {
					// A plain (non-regex) URI only has to be free of spaces.
					if (uri.contains(" ")) {
						HttpListenerUtil.logVerbose("_PortFilters", "bad uri: " + uri);
						Toast.makeText(this, getString(R.string.invalid_uri), Toast.LENGTH_SHORT).show();
						rv = false;
					}
				}
				atLeastOneFilterSet = true;
			}
		}
		if (rv && (methodFilterIndex != 0)) {
			atLeastOneFilterSet = true;
		}
		if (rv) {
			String query = queryEdit.getText().toString();
			// Unlike the URI, a plain-text query has no format check.
			if (!HttpListenerUtil.isBlank(query)) {
				if (queryRegExCheckBox.isChecked()) {
					try {
						Pattern.compile(query);
					} catch (PatternSyntaxException e) {
						HttpListenerUtil.logVerbose("_PortFilters", "bad query regex: " + query);
						Toast.makeText(this, getString(R.string.invalid_query_regex), Toast.LENGTH_SHORT).show();
						rv = false;
					}
				}
				atLeastOneFilterSet = true;
			}
		}
		if (rv) {
			String body = bodyEdit.getText().toString();
			if (!HttpListenerUtil.isBlank(body)) {
				if (bodyRegExCheckBox.isChecked()) {
					try {
						Pattern.compile(body);
					} catch (PatternSyntaxException e) {
						HttpListenerUtil.logVerbose("_PortFilters", "bad query regex: " + body);
						Toast.makeText(this, getString(R.string.invalid_body_regex), Toast.LENGTH_SHORT).show();
						rv = false;
					}
				}
				atLeastOneFilterSet = true;
			}
		}
		
		// if none of the filters are set, the filter would capture all traffic
		if (rv && !atLeastOneFilterSet) {
			HttpListenerUtil.logVerbose("_PortFilters", "filter has a name only");
			Toast.makeText(this, getString(R.string.empty_filter), Toast.LENGTH_SHORT).show();
			rv = false;
		}
		
		return rv;
	}

	/**
	 * Finds the filter row that needs to be updated or deleted in the filters list. Called from onClick().
	 * 
	 * @param name name of the filter
	 * @return position of the filter in the list, or -1 if not found or in add mode
	 */
	final int findFilterPosition(String name)
	{
		// Matching is exact and case-sensitive, and the first match wins. Callers must treat -1 as
		// "not found".
		if( !addMode )
		{
			for( int i = 0; i < filters.size(); i++ )
			{
				RequestFilter filter = (RequestFilter)filters.get( i );
				if( name.equals( filter.getName() ) )
					return(i);
			}
			HttpListenerUtil.logVerbose("_PortFilters", "unable to find filter in getFilterToProcessPosition(). should not happen");
		}
		else
			HttpListenerUtil.logVerbose("_PortFilters", "getFilterToProcessPosition() called in add mode. should not happen");
		
		return(-1);
	}

	/**
     * Handles a click event on the save, update or delete button
     * 
     * @param v the view clicked
     */
	@Override
	public void onClick(View v) {
		// get the filter name out of the edit box -- if there isn't anything there, give up
		String filterName=nameEdit.getText().toString();
    	// The name is checked before anything else, for every button. A null filterName below
    	// means the click is ignored after a toast.
    	if( HttpListenerUtil.isBlank( filterName ) )
    	{
    		Toast.makeText(this, getString(R.string.bad_filter_name), Toast.LENGTH_SHORT).show();
    		filterName=null;
    	}
    	else
    	{
    		// trim surrounding white space so name can be used as the key
    		filterName=filterName.trim();
    		// The name is trimmed before this alphanumeric check, so " abc " is accepted and
    		// stored as "abc". In edit mode the name field is disabled, so neither the pattern nor
    		// the uniqueness test runs.
    		if( addMode )
    		{
    			// name can contain only alphanumerics
    			if (filterName.matches("^[0-9a-zA-Z]+$"))
    			{
	    			// if we already have a filter with this name, give up
	    			for (int filterIndex=0;filterIndex<filters.size();filterIndex++) {
	    				// Uniqueness is compared case-sensitively, so "Abc" and "abc" both pass.
	    				// The database key is (port_id, name).
	    				String existingFilterName = ((RequestFilter)filters.get(filterIndex)).getName();
	    				if (filterName.equals(existingFilterName)){
		    	    		Toast.makeText(this, getString(R.string.nameAlreadyInUse), Toast.LENGTH_SHORT).show();
	    					filterName=null;
	    					break;
	    				}
	    			}
    			}
    			else
    			{
	    			Toast.makeText(this, getString(R.string.invalidFilterName), Toast.LENGTH_SHORT).show();
					filterName=null;
    			}
    		}
    	}
    	
    	// if there is a valid filter name
    	if (filterName != null) {
    		// Delete skips validate(). Removal happens only after confirmation, in
    		// DeleteFilterListener, which is given just the name.
    		if (v==deleteButton)
    		{
	    		// Ask if they really want to delete the filter
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getString(R.string.deleteFilter)+" "+filterName+"?");
				builder.setPositiveButton(this.getString(R.string.ok), new DeleteFilterListener(this,filterName));
				builder.setNegativeButton(this.getString(R.string.cancel), null);
				builder.create().show();
			}
			else
			{
				int methodSpinnerIndex=methodSpinner.getSelectedItemPosition();
		        HttpListenerUtil.logVerbose("_PortFilters", "selected method: " + methodItems[methodSpinnerIndex]);

		        if (validate()) {// if the filter fields are valid
					// The filter's id is the listener's current port. ListenerDatabase writes this
					// id as the filter's port_id. Stored values are trimmed, but validate()
					// examined the untrimmed text.
					filter=new RequestFilter(listener.getPort(),filterName,senderEdit.getText().toString().trim(),uriEdit.getText().toString().trim(), uriRegExCheckBox.isChecked(),methodItems[methodSpinnerIndex],queryEdit.getText().toString().trim(), queryRegExCheckBox.isChecked(),bodyEdit.getText().toString().trim(), bodyRegExCheckBox.isChecked());
		        	
					if( v==updateButton )
					{
						int editedFilterPosition=findFilterPosition( filterName );
						if( editedFilterPosition==-1 )
						{
							HttpListenerUtil.logVerbose("_PortFilters", "unable to locate the filter to be deleted. should not happen");
							// give up
							finish();
							return;
						}
						
						// Removing and re-adding at the same index keeps the edited filter in its
						// original list position.
						filters.remove( editedFilterPosition );
						filters.add( editedFilterPosition ,filter);
						
						setResult(Activity.RESULT_OK, new Intent());
						HttpListenerUtil.logVerbose("_PortFilters", "returning after updating port");
						finish();
					}
					else if( v==okButton )
					{
						// New filters are appended; ordering by name happens only when the list is
						// read back from the database.
						filters.add(filter);
						setResult(Activity.RESULT_OK, new Intent());
						HttpListenerUtil.logVerbose("_PortFilters", "returning after adding port");
						finish();
					}
		        }//should have been a warning earlier
			}
    	}
    		
    	
	}

	/**
	 * The listener is reached through PortToMonitorActivity's static instance, not through the
	 * Intent. If the parent, its listener or its filter list is null, the activity finishes
	 * without showing anything.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String filterName = null;
		PortToMonitorActivity parent = null;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_port_filter);

		// get references to widgets
		nameEdit=(EditText) findViewById(R.id.whichName);
		uriEdit=(EditText) findViewById(R.id.uri);
		uriRegExCheckBox=(CheckBox) findViewById(R.id.chkUriRegEx);
		senderEdit=(EditText) findViewById(R.id.sender);
		queryEdit=(EditText) findViewById(R.id.query);
		queryRegExCheckBox=(CheckBox) findViewById(R.id.chkQueryRegEx);
		bodyEdit=(EditText) findViewById(R.id.body);
		bodyRegExCheckBox=(CheckBox) findViewById(R.id.chkBodyRegEx);
		okButton=(Button) findViewById(R.id.btnOk);
		updateButton=(Button) findViewById(R.id.btnUpdate);
		deleteButton=(Button) findViewById(R.id.btnDelete);
		methodSpinner=(Spinner) findViewById(R.id.spinMethod);
		
		methodItems = getResources().getStringArray(R.array.method_items);
		
		// get the filter name if running in edit mode
		filterName=getIntent().getStringExtra("filter");
		// A "filter" extra selects edit mode. Without it, the screen adds a new filter.
		parent=PortToMonitorActivity.getInstance();
		if( parent!=null ) {
			listener=parent.getListener();
			if( listener!=null ) {
				filters=listener.getFilters();
				if( filters!=null ) {
					if( filterName!=null ) {
						addMode=false;
						// The name is matched ignoring case here. If nothing matches, the fields
						// stay empty but the screen still switches to update/delete.
						List<RequestFilter> filters = listener.getFilters();
						for (int i=0;i<filters.size();i++) {
							RequestFilter filter = filters.get(i);
							if (filterName.equalsIgnoreCase(filter.getName())) {
								nameEdit.setText(filterName);	//set the name here
								nameEdit.setEnabled(false);
								senderEdit.setText(filter.getHostFilter());
								uriEdit.setText(filter.getUriFilter());
								uriRegExCheckBox.setChecked(filter.isUriRegex());
								String methodFilterString = filter.getMethodFilter();
								int methodFilterIndex = 0;
								// The search starts at 1 because index 0 is the "any method"
								// entry. An unknown or null method string leaves the spinner at 0.
								for (int j=1;j<methodItems.length;j++) {
									if (methodItems[j].equalsIgnoreCase(methodFilterString)) {
										methodFilterIndex = j;
										break;
									}
								}
								methodSpinner.setSelection(methodFilterIndex);
								queryEdit.setText(filter.getQueryFilter());
								queryRegExCheckBox.setChecked(filter.isQueryRegex());
								bodyEdit.setText(filter.getBodyFilter());
								bodyRegExCheckBox.setChecked(filter.isBodyRegex());
								break;
							}
						}

						// Only one set of buttons gets this activity as its click listener.
						// onClick tells add from update by which button was pressed.
						okButton.setVisibility(View.GONE);

						updateButton.setVisibility(View.VISIBLE);
						updateButton.setOnClickListener(this);
						deleteButton.setVisibility(View.VISIBLE);
						deleteButton.setOnClickListener(this);
						setTitle(getString(R.string.update_filter));
					}
					else
					{// if we aren't in edit mode
						//update and delete buttons are not in action
						updateButton.setVisibility(View.GONE);
						deleteButton.setVisibility(View.GONE);
						okButton.setVisibility(View.VISIBLE);
						okButton.setOnClickListener(this);
					}
				}
				else
				{
					HttpListenerUtil.logVerbose("_PortFilters", "unable to get filters for parent listenerBeingProcessed. should not happen");
					finish();
				}
			}
			else
			{
				HttpListenerUtil.logVerbose("_PortFilters", "unable to get parent listenerBeingProcessed. should not happen");
				finish();
			}
		}
		else
		{
			HttpListenerUtil.logVerbose("_PortFilters", "unable to get parent activity. should not happen");
			finish();
		}
	}

}
