package com.obtenia.httplistenerfortasker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class managing SQLite interactions for the listeners and their filters.
 */
public final class ListenerDatabase extends SQLiteOpenHelper
{
	private static String logTag="_DB";
	/**
	 * One helper per process. Callers receive its PortRepositoryAdapter, never the helper itself.
	 */
	private static ListenerDatabase instance=null;
	/**
	 * Field initializers run before the constructor body, so the adapter receives this before the
	 * database is first opened.
	 */
	private PortRepositoryAdapter repositoryAdapter=new PortRepositoryAdapter(this);
	private String databasePath=null;

	/**
	 * Constructs the database object, but does not allow it to be called from the outside. Only called from getInstance().
	 * 
	 * @param context an application context
	 */
	private ListenerDatabase(Context context)
	{
		// Default database is "HttpListenerDb"
		super(context, "HttpListenerDb", null, 1);
		
		// Opening the database here runs onCreate on first use, so the tables exist before the
		// helper is returned. The path is recorded for logging.
		SQLiteDatabase db = this.getWritableDatabase();
		if (db!=null) {
			databasePath = db.getPath();
			HttpListenerUtil.logVerbose(logTag, "database stored at: "+databasePath);
			db.close();
		}
	}

	/**
	 * Creates a database to manage SQLite if one does not exist. Static because there should only be one instance.
	 * 
	 * @param context an application context
	 * @return the repository of the single instance of ListenerDatabase
	 */
	static synchronized PortRepository getInstance(Context context)
	{
		// getInstance is synchronized so concurrent first calls build only one helper. The context
		// from the first call is the one that is kept.
		if( instance==null )
		{
			instance=new ListenerDatabase(context);
		}
		
		return(instance.repositoryAdapter);
	}

	/**
	 * Reads all listeners using a connection of its own; the db argument is not used.
	 */
	static List loadListeners(ListenerDatabase database, SQLiteDatabase db)
	{
		return database.getListeners(null);
	}

	/**
	 * Creates the filters table associated with a port entry
	 * 
	 * @param db connection to the database
	 */
	private synchronized void createFiltersTable(SQLiteDatabase db)
	{
		// PRIMARY KEY(port_id,name) makes filter names unique per port, and a second row with the
		// same pair is refused. SQLite leaves foreign keys unenforced unless each connection
		// enables them, so deleteListener removes filters explicitly.
		db.execSQL( "CREATE TABLE filters(" +
						"port_id INTEGER NOT NULL, " +
						"name STRING NOT NULL, " +
						"sender STRING, " +	//null if not used as a filter
						"uri STRING, " +//null if not used as a filter
						"uri_regex INTEGER," +	//if set, use regex to match
						"method STRING, " +//null if not used as a filter
						"query STRING, " +//null if not used as a filter
						"query_regex INTEGER," +	//if set, use regex to match
						"body STRING, " +//null if not used as a filter
						"body_regex INTEGER," +	//if set, use regex to match
						"PRIMARY KEY(port_id,name) " +
						// in order for this to work, need to enable foreign key support in the database
						"CONSTRAINT fk_listeners FOREIGN KEY(port_id) REFERENCES listeners(port_id) ON DELETE CASCADE" +
					")" );
	}

	/**
	 * Deletes a port's filters and its entry in the listeners table. opt is non-null if called from with another DB transaction.
	 * 
	 * @param opt SQLiteDatabase (for performing more than one statement atomically)
	 * @param port port number associated with the entry
	 */
	private synchronized void deleteListener(SQLiteDatabase opt, int port)
	{
		SQLiteDatabase db=null;
		boolean closeDb=true;

		if( opt==null )
		{
			db=this.getWritableDatabase();
		}
		else
		{
			db=opt;
			closeDb=false;
		}
		// Filters are deleted before the listener row, so this works whether or not the cascade is
		// active. A caller-supplied connection is left open for that caller.
		db.delete( "filters", "port_id = ?", new String[] { String.valueOf( port ) } );
		db.delete( "listeners", "port_id = ?", new String[] { String.valueOf( port ) } );
		HttpListenerUtil.logVerbose(logTag, "listener deleted on port: " + port);
		if( closeDb )
			db.close();
	}

	/**
	 * Inserts a single port entry into the listeners table. opt is non-null if called from with another DB transaction.
	 * 
	 * @param opt SQLiteDatabase (for performing more than one statement atomically)
	 * @param listener the listener to be added
	 */
	private synchronized void insertListener(SQLiteDatabase opt, PortListener listener)
	{
		SQLiteDatabase db=null;
		List<RequestFilter> filtersToInsert=null;
		boolean closeDb=true;

		if( opt==null )
		{
			db=this.getWritableDatabase();
		}
		else
		{
			db=opt;
			closeDb=false;
		}
		ContentValues values = new ContentValues();
		values.put("port_id", listener.getPort());
		values.put("active", (listener.isActive()?1:0));
		values.put("ssl", (listener.isSsl()?1:0));
		values.put("append", (listener.isAppendPort()?1:0));
		// insert() reports a constraint conflict by returning -1 rather than throwing. Such a
		// filter row is left out and the loop continues.
		try{
			db.insert("listeners", null, values);
			filtersToInsert=listener.getFilters();
			if( filtersToInsert!=null )
	        {
				for( int i=0; i<filtersToInsert.size(); i++ )
				{
					RequestFilter filter=(RequestFilter)filtersToInsert.get(i);

					values=new ContentValues();
					// port_id comes from the filter's own id, not listener.getPort(). This is why
					// PortToMonitorActivity stamps the port onto every filter before adding.
					values.put("port_id", filter.getId());
					values.put("name", filter.getName());
					values.put("sender", filter.getHostFilter());
					values.put("uri", filter.getUriFilter());
					values.put("uri_regex", (filter.isUriRegex()?1:0));
					values.put("method", filter.getMethodFilter());
					values.put("query", filter.getQueryFilter());
					values.put("query_regex", (filter.isQueryRegex()?1:0));
					values.put("body", filter.getBodyFilter());
					values.put("body_regex", (filter.isBodyRegex()?1:0));
					db.insert("filters", null, values);
					HttpListenerUtil.logVerbose(logTag, "listener filter inserted using port: " + filter.getId() + " and name: " + filter.getName());
				}
	        }

			HttpListenerUtil.logVerbose(logTag, "listener inserted using port: " + listener.getPort());
		} catch(Exception ex){}
		if( closeDb )
			db.close();
	}

	/**
	 * Deletes a listener using a connection of its own; the db argument is not used.
	 */
	static void removeListener(ListenerDatabase database, SQLiteDatabase db, int port)
	{
		database.deleteListener(null, port);
	}

	/**
	 * Inserts a listener using a connection of its own; the db argument is not used.
	 */
	static void addListener(ListenerDatabase database, SQLiteDatabase db, PortListener listener)
	{
		database.insertListener(null, listener);
	}

	/**
	 * Reads all filters in the filter table for a port into a List. If no filters, returns null.
	 *
	 * opt is non-null if called from with another DB transaction.
	 *
	 * @param port port number of the filters
	 * @param opt SQLiteDatabase (for performing more than one statement atomically)
	 * @return List available or null
	 */
	private synchronized List getFilters(SQLiteDatabase opt, int port)
	{
		// port is an int, so the concatenated SQL holds only a number. Rows come back ordered by
		// name.
		String query = "SELECT name,sender,uri,uri_regex,method,query,query_regex,body,body_regex FROM filters WHERE port_id="+port+" ORDER BY name";
		SQLiteDatabase db=null;
		boolean closeDb=true;

		if( opt==null )
		{
			db=this.getReadableDatabase();
		}
		else
		{
			db=opt;
			closeDb=false;
		}

		Cursor cursor = db.rawQuery(query,null);
		HttpListenerUtil.logVerbose(logTag, cursor.getCount()+" filters found");

		List filters = new ArrayList();
		if( cursor.moveToFirst() )
		{
			do
			{
				// Each filter is rebuilt with the queried port as its id. The regex flags are
				// passed as stored integers (1 or 0).
				filters.add(new RequestFilter(port,cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getInt(3),cursor.getString(4),cursor.getString(5),cursor.getInt(6),cursor.getString(7),cursor.getInt(8)));
			}
			while( cursor.moveToNext() );
		}

		cursor.close();

		if( closeDb )
			db.close();

		HttpListenerUtil.logVerbose(logTag, "found " + filters.size() + " filters for port: " + port);

		// Returns null rather than an empty list when the port has no filters.
		return(filters.size()>0?filters:null);
	}


	/**
	 * Creates the listeners table
	 * 
	 * @param db connection to the database
	 */
	private synchronized void createListenersTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE listeners(port_id INTEGER PRIMARY_KEY, active INTEGER, ssl INTEGER, append INTEGER)" );
	}

	/**
	 * Replaces a listener and its filters: deletes the stored entry and inserts the given one on a single connection of its own; the db argument is not used.
	 */
	static void replaceListener(ListenerDatabase database, SQLiteDatabase opt, PortListener listener)
	{
		// Delete runs before insert on the same connection, so the new rows never meet the old
		// (port_id, name) keys. The passed-in connection is ignored.
		SQLiteDatabase db=database.getWritableDatabase();
		database.deleteListener(db, listener.getPort());
		database.insertListener(db, listener);
		db.close();
	}

	/**
	 * Reads all ports in the listeners table into a List
	 */
	final synchronized List getListeners(SQLiteDatabase opt)
	{
		String query = "SELECT port_id,active,ssl,append FROM listeners ORDER BY port_id";
		SQLiteDatabase db=null;
		boolean closeDb=true;

		if( opt==null )
		{
			db=this.getReadableDatabase();
		}
		else
		{
			db=opt;
			closeDb=false;
		}

		Cursor cursor = db.rawQuery(query,null);
		HttpListenerUtil.logVerbose(logTag, cursor.getCount()+" listeners found");

		List nextPortListeners = new ArrayList();
		if( cursor.moveToFirst() )
		{
			do
			{
				// The outer connection is passed down so getFilters does not close it while this
				// cursor is still being read. filters is null for a port with none.
				List filters=getFilters( db, cursor.getInt(0) );
				
				nextPortListeners.add(new PortListener(cursor.getInt(0),cursor.getInt(1),cursor.getInt(2),cursor.getInt(3),filters));
			}
			while( cursor.moveToNext() );
		}

		cursor.close();

		if( closeDb )
			db.close();
		return nextPortListeners;
	}

	/**
	 * Calls internal methods to create the tables.
	 * 
	 * @param db connection to the database
	 */
	@Override
	public final synchronized void onCreate(SQLiteDatabase db)
	{
		// listeners is created first because filters declares a foreign key to it.
		createListenersTable(db);
		createFiltersTable(db);
	}

	/**
     * onUpgrade() for db updates. Only logs the versions.
     * 
     * @param db database schema
     * @param oldVersion old version number
     * @param newVersion new version number
     */
	@Override
	public final synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only logs. Raising the version passed to super() leaves the existing tables unchanged.
		HttpListenerUtil.logVerbose(logTag, "upgrading DB. old version: " + oldVersion + " new version: " + newVersion);
	}
}
