/*
 * Shows a fixed ten-row list of message status entries read from the shared static array
 * MmsMegActivity.StatusMMS and refreshes them one at a time. SearchEmpty finds the next row whose
 * column 1 contains "Refresh", marks it "Progress", starts a type 2 ConnectionThread for that row
 * and saves the next index in StartSearch. When HandlerMess receives a message with what equal to
 * 1, it redraws the list and calls SearchEmpty again, so the rows are handled in a chain. onResume
 * restarts the scan and warns when no wifi or mobile network is connected, and onStop interrupts a
 * running thread.
 */
package com.lorlavia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Status extends Activity {

	public AdSupport ad;
	/**
	 * Static, so the adapter outlives this instance; onCreate replaces it each time the activity
	 * is created.
	 */
	public static myAdapter mAdapter;
	/**
	 * Row index where the next scan starts. It is reset to 0 in onCreate, in onResume and when a
	 * scan finds no marked row.
	 */
	public static int StartSearch;
	/**
	 * Set to HandlerMess in onCreate, which gives other classes a static way to post messages to
	 * this activity.
	 */
	public static Handler mImagesHandler ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.status);

		mAdapter = new myAdapter(this);
		RefrList();
		
		StartSearch=0;
		// Published before SearchEmpty starts the first thread, so the handler is in place by the
		// time any thread runs.
		mImagesHandler = HandlerMess;
		SearchEmpty();

		Log.d("MMSmeg", "Status onCreate()");
	}
	
	  public boolean onCreateOptionsMenu(Menu menu) {
	      Log.d("MMSmeg", "Status onCreateOptionsMenu");
	      MenuInflater inflater = getMenuInflater();
	      inflater.inflate(R.menu.icon_menu2, menu);
	      return true;
	  }

	  public boolean onOptionsItemSelected(MenuItem item) {
		  Log.d("MMSmeg", "MainAct onOptionsItemSelected");
	  	// Обрабатываем разные пункты меню
	  	switch (item.getItemId()) {
	  	case R.id.status2:
	  		SearchEmpty();
	  		return true;
	  	
	  	default:
	  		return super.onOptionsItemSelected(item);
	  	}
	  }
	  
	  // Starts a status request for the next entry marked "Refresh", beginning at StartSearch
	  void SearchEmpty()
	  {
			Log.d("MMSmeg", "Status SearchEmpty()");
			boolean FindEmpty=false;
			// The bound of 10 matches getCount, so StatusMMS must have at least ten rows. Example:
			// with rows 2 and 5 marked and StartSearch 0, one call starts row 2 and sets
			// StartSearch to 3. The next call starts row 5 and sets it to 6. A third call finds
			// nothing and resets it to 0.
			for(int StartFind=StartSearch; StartFind <10; StartFind++ )
			{ 
				if (!(MmsMegActivity.StatusMMS[StartFind][1] == null)&&!(MmsMegActivity.StatusMMS[StartFind][1].indexOf ("Refresh")==-1))
				{
					// The "Progress" suffix is what makes getView show the spinner and dim this
					// row.
					MmsMegActivity.StatusMMS[StartFind][1]+="Progress";
					// The field holds only the latest thread, so onStop can interrupt only that
					// one.
					thread = new ConnectionThread();
			    	thread.type = 2;
			    	thread.num_stat = StartFind;
			    	thread.html="https://sendmms.megafon.ru/?view=status";
					thread.start();
					StartSearch=StartFind+1;
					FindEmpty=true;
					Log.d("MMSmeg", "Status RefrList() cycle");
					RefrList();
			    	break;
				}
			}
			// The reset makes a later call, such as the menu item, scan again from row 0.
			if (!FindEmpty)StartSearch=0;
	  }
	
	public void onDestroy() {
		super.onDestroy();

	}
	
	public void onStop() {
        if ((thread != null)&&(thread.isAlive()))
        {
        	// The field is cleared before interrupt, so a later check in onStop sees no running
        	// thread.
        	ConnectionThread mThread = thread;
            thread = null;
            mThread.interrupt();
        }
    	super.onStop();
	}
	
	public ConnectionThread thread = null;

	Handler HandlerMess = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				 
				Log.d("MMSmeg", "Status Handler() 1");
				RefrList();
				// Redraw first so the finished row shows its new values, then start the next
				// marked row.
				SearchEmpty();
			}
			super.handleMessage(msg);
		}
	};

	public void onResume() {
		super.onResume();
		Log.d("MMSmeg", "Status onResume()");
		StartSearch=0;
		
		// The dialog only informs the user and offers one button. The scan is not stopped here.
		if(isNetworkAvailable()==false){
		  String not_conn = getResources().getString(R.string.not_conn);
		  String ok = getResources().getString(R.string.ok);
		  AlertDialog.Builder builder = new AlertDialog.Builder(Status.this);
	      builder.setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
	      .setTitle(not_conn).setPositiveButton(ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	              dialog.cancel();
	            }
	          });
	      builder.create().show();
		}
	}
	
    public boolean isNetworkAvailable()
    {
    	Log.d("MMSmeg", "Status isNetworkAvailable()");
        ConnectivityManager  conManager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conManager==null)  
        	return false;
        NetworkInfo[] networkInfo = conManager.getAllNetworkInfo() ;
        if(networkInfo==null) 
        	return false;
        for(NetworkInfo netInfo:networkInfo)
        {
        	// A network counts only by a case-insensitive "wifi" or "mobile" substring in its type
        	// name. The first connected match returns true.
        	if (netInfo.getTypeName().toLowerCase().indexOf("wifi")!=-1)
                if (netInfo.isConnected())
                {
                	Log.d("MMSmeg", "test: wifi conncetion found"); 
                      return true;
                }
        	if (netInfo.getTypeName().toLowerCase().indexOf("mobile")!=-1)
                if (netInfo.isConnected())
                {
                	Log.d("MMSmeg", "test: mobile connection found");  
				  return true;
                }
        }
        return false ;
    }

	void RefrList() {
		 Log.d("MMSmeg", "Status RefrList()");
		ListView lv = (ListView) findViewById(R.id.Status);
		// Setting the adapter again makes the list rebuild every row from StatusMMS.
		lv.setAdapter(mAdapter);
	}

	public class myAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public myAdapter(Context c) {
			mLayoutInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			// The count is always ten, whatever StatusMMS holds.
			return 10;

		}

		public Object getItem(int position) {
			return position;
		}

		public String getString(int position) {

			return "!!!";
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused. A row whose
			// column 4 is null is left as the empty layout.
			convertView = mLayoutInflater.inflate(R.layout.list_stat, null);
			if (MmsMegActivity.StatusMMS[position][4] == null)
				return convertView;

			convertView.setClickable(false);
			
			convertView
					.setBackgroundResource(R.drawable.style4);

			TextView line = ((TextView) convertView.findViewById(R.id.line1));
			line.setText (MmsMegActivity.StatusMMS[position][4]);

			line = ((TextView) convertView.findViewById(R.id.line2));
			line.setText(MmsMegActivity.StatusMMS[position][2]);
			line = ((TextView) convertView.findViewById(R.id.line3));
			line.setText(MmsMegActivity.StatusMMS[position][6]);
			line = ((TextView) convertView.findViewById(R.id.line4));
			line.setText(MmsMegActivity.StatusMMS[position][3]);
			line = ((TextView) convertView.findViewById(R.id.line5));
			line.setText(MmsMegActivity.StatusMMS[position][5]);
			
			ImageView icon = ((ImageView) convertView.findViewById(R.id.Image1));

			
			// Columns 3 and 5 must not be null when column 4 is set. An icon appears only when its
			// text has at least two characters.
			if (MmsMegActivity.StatusMMS[position][3].length() < 2)
				icon.setVisibility(View.INVISIBLE);
			else
			{
				icon.setImageResource(R.drawable.send_mms);
				icon.setVisibility(View.VISIBLE);
			}
			icon = ((ImageView) convertView.findViewById(R.id.Image2));
			if (MmsMegActivity.StatusMMS[position][5].length() < 2)
				icon.setVisibility(View.INVISIBLE);
			else
			{
			icon.setImageResource(R.drawable.open_mms);
			icon.setVisibility(View.VISIBLE);
			}
			ProgressBar pBar = ((ProgressBar) convertView.findViewById(R.id.progressBar));
			// Column 1 must also not be null for a filled row.
			if ((MmsMegActivity.StatusMMS[position][1].indexOf("Progress")!=-1))
			{
				pBar.setVisibility(View.VISIBLE);
				pBar.getIndeterminateDrawable().setColorFilter(0xff21d945,
					     PorterDuff.Mode.MULTIPLY);
				pBar.setIndeterminate(true);
				
				// A half-transparent black layer drawn over the background with SRC_OVER dims the
				// row while it is in progress.
				convertView.getBackground().setColorFilter(Color.argb(127, 0, 0, 0), PorterDuff.Mode.SRC_OVER);
			}else{
				pBar.setVisibility(View.INVISIBLE); 
				convertView.getBackground().setColorFilter(null);
			}
			return convertView;
		}
	}
	
}
