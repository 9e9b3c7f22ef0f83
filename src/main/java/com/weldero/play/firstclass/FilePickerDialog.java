/*
 * Shows a dialog that browses the device file system, starting at external storage, and hands the
 * chosen file's full path to MainActivity.uploadSelectedFile. onCreateDialog builds the views and
 * calls initTraversal. Each path change, through drillDown or upOneLevel, updates the path label
 * and calls fillList, which starts a ReadDirectoryTask. That task lists the directory off the main
 * thread and fetches image thumbnails, then in onPostExecute sorts the entries and swaps them into
 * FileListAdapter. mCurrentPath is shared by all these steps and is saved across recreation in
 * onSaveInstanceState.
 */
package com.weldero.play.firstclass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;

public class FilePickerDialog extends DialogFragment
{
	private ListView	mListView;
	private FileListAdapter	mListAdapter;
	private TextView	mPathView;
	private String		mCurrentPath;
	/**
	 * Set in onAttach and left unset if the host is not a MainActivity; the adapter, the thumbnail
	 * lookup and click handling all call through it.
	 */
	private MainActivity	mActivity;
	
	public FilePickerDialog()
	{
		super();
	}
	
	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach(activity);
		try
		{
			mActivity = (MainActivity) activity;
		} catch( ClassCastException e )
		{
			Log.d("FCTag", "Dialog Fragment attach: " + e.toString());
		}
	}
	
	/**
	 * Needs mPathView and mListView already found, so onCreateDialog calls it last; the adapter
	 * stays empty until the first ReadDirectoryTask finishes.
	 */
	private void initTraversal()
	{
		// Set path
		mPathView.setText( mCurrentPath );

		// Initialize list view
		mListAdapter = new FileListAdapter();
		mListView.setAdapter( mListAdapter );
		
		fillList();
	}
	
	/**
	 * Strips the last path segment: "/storage/emulated" becomes "/storage", and "/storage" becomes
	 * the empty string, which is shown and listed as "/". At "" or "/" the length check stops any
	 * further climbing.
	 */
	private void upOneLevel()
	{
		int toStrip = mCurrentPath.lastIndexOf('/');
		if ( mCurrentPath.length() > 1 )
		{
			mCurrentPath = mCurrentPath.substring( 0,  toStrip );
			mPathView.setText( mCurrentPath.length() == 0? "/" : mCurrentPath );
			fillList();
		}
	}
	
	private void drillDown( String subDir )
	{
		// Appends with a separator, so from the empty root path "" this yields "/sub" rather than
		// "//sub".
		mCurrentPath += "/" + subDir;
		mPathView.setText( mCurrentPath );
		
		fillList();
	}
	
	private void fillList()
	{
		// An empty path, left by climbing past the top level, is read as "/". Each call starts a
		// separate task, and whichever finishes last sets the list.
		new ReadDirectoryTask().execute( mCurrentPath.length() == 0? "/" : mCurrentPath );
	}
	
	/**
	 * Holds the current directory entries; a null list counts as empty, so getCount returns 0
	 * before the first read completes.
	 */
	protected class FileListAdapter extends BaseAdapter
	{
		private ArrayList<DirListItem>	mDirList;
		
		public FileListAdapter()
		{
			mDirList = null;
		}
		
		public void clearData()
		{
			mDirList = null;
		}
		
		public void setList( ArrayList<DirListItem> aList )
		{
			mDirList = aList;
		}
		
		/**
		 * Directories descend and reload; files get their full path built, are passed to the
		 * activity for upload, and the dialog closes.
		 */
		private void handleItemClick( DirListItem item )
		{
			if ( item.isDirectory )
				drillDown( item.name );
			else
			{
				String filePath = mCurrentPath == "/"? mCurrentPath + item.name : mCurrentPath + "/" + item.name;
				mActivity.uploadSelectedFile(filePath);
				getDialog().dismiss();
			}
		}

		ArrayList<DirListItem> getList()
		{
			return mDirList;
		}

		@Override
		public int getCount()
		{
			return mDirList != null? mDirList.size() : 0;
		}

		@Override
		public Object getItem( int index )
		{
			return mDirList != null? mDirList.get(index) : null;
		}

		@Override
		public long getItemId( int index )
		{
			return index;
		}

		@Override
		public View getView( int index, View view, ViewGroup parent )
		{
    		DirListItem item = (DirListItem) getItem(index);
    		
    		// Only inflates when no recycled view is passed; recycled rows get their name, icon
    		// and click listener reset below.
    		if ( view == null )
    		{
    			LayoutInflater inflater = mActivity.getLayoutInflater();
    			view = inflater.inflate( R.layout.dir_list_item, parent, false );
    		}
			TextView name = (TextView) view.findViewById( R.id.item_name );
			name.setText( item.name );
			
			ImageView icon = (ImageView) view.findViewById( R.id.item_icon );
			if ( item.isDirectory )
			{
				icon.setImageResource( R.drawable.pick_folder );
			}
			else
			{
				// A file falls back to the generic icon when it is not an image or its thumbnail
				// lookup found nothing.
				if ( item.isImage && item.thumbnail != null )
				{
					icon.setImageBitmap( item.thumbnail );
				}
				else
				{
					icon.setImageResource( R.drawable.pick_file );
				}
			}
			
			// The listener is rebound on every call so a recycled row acts on the item it now
			// shows, not the one it showed before.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick( View v )
				{
					handleItemClick(item);
				}
			});
			
			item.view = view;
    		
			return view;
		}
	}
	
	/**
	 * Takes one argument, the directory path. It returns false only when an exception is thrown,
	 * and leaves mNewDirList null when the path is missing or not a directory, so the visible list
	 * is then kept as it was.
	 */
	public class ReadDirectoryTask extends AsyncTask<String, Void, Boolean>
	{
		ArrayList<DirListItem>	mNewDirList;
		
		public ReadDirectoryTask()
		{
			mNewDirList = null;
		}
		
		@Override
		protected void onPreExecute()
		{
		}
		
		/**
		 * Looks up the image's MediaStore row by its file path to get its _ID, then asks for the
		 * micro thumbnail; a file not indexed by MediaStore yields null. Runs on the background
		 * thread because it queries a content provider.
		 */
		private Bitmap getThumbnail( String path )
		{
			ContentResolver resolver = mActivity.getContentResolver();
			
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DATA + "=?",
					new String[] { path },
					null );
			
			if ( cursor != null && cursor.moveToFirst() )
			{
				int imageId = cursor.getInt( cursor.getColumnIndex( MediaStore.Images.Media._ID ) );
				cursor.close();
				return MediaStore.Images.Thumbnails.getThumbnail( resolver, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null );
			}
			else if ( cursor != null )
				cursor.close();
			
			return null;
		}
		
		@Override
		protected Boolean doInBackground( String ... params)
		{
			try
			{
				if ( params.length < 1 )
					throw new InvalidParameterException( "ReadDirectoryTask no parameters" );
				File fileDir = new File( params[0] );
				if ( fileDir.exists() && fileDir.isDirectory() )
				{
					// listFiles can return null, for example on an unreadable directory; the list
					// is still created, so the adapter then shows an empty directory.
					File[] contents = fileDir.listFiles();
					mNewDirList = new ArrayList<DirListItem>();
		
					if ( contents != null )
					{
						for ( File f : contents )
						{
							DirListItem newItem = new DirListItem();
							
							newItem.isDirectory = f.isDirectory();
							newItem.name = f.getName();
							newItem.isImage = false;
							if ( newItem.isDirectory == false )
							{
								// Only files are tested with the activity's isImage, and only
								// images pay for a thumbnail query.
								newItem.isImage = mActivity.isImage(newItem.name);
							}
							
							if ( newItem.isImage )
								newItem.thumbnail = getThumbnail( f.getPath() );
							
							mNewDirList.add( newItem );
						}
					}
				}
			} catch( Exception e )
			{
				Log.d("FCTag", "ReadDirectoryTask: " + e.toString() + ": " + e.getMessage() );
				return false;
			}
			
	        return true;
		}
		
	    @Override
	    protected void onPostExecute( Boolean success )
	    {
	    	// Runs on the main thread, so the adapter's data is swapped here rather than in
	    	// doInBackground.
	    	if ( success )
	    	{
	    		if ( mNewDirList != null )
	    		{
	    			mListAdapter.clearData();
	    			// Orders entries by DirListItem.compareTo before display; the list is then
	    			// handed to the adapter and the task's own reference dropped.
	    			Collections.sort( mNewDirList );
	    			mListAdapter.setList( mNewDirList );
	    			mNewDirList = null;
	    			mListAdapter.notifyDataSetChanged();
	    		}
	    	}
	    }
	}

	/**
	 * compareTo ranks a directory above a file, so an ascending sort lists files first and
	 * directories after, each group by name ignoring case, e.g. "b.txt", "C.png", "alpha", "Beta".
	 */
	private class DirListItem implements Comparable<DirListItem>
	{
		private boolean		isDirectory;
		private String		name;
		private Bitmap		thumbnail;
		private boolean		isImage;
		/**
		 * Set in getView to the row that currently shows this item.
		 */
		private View		view;
		
		public int compareTo( DirListItem other )
		{
			if ( this.isDirectory && !other.isDirectory )
				return 1;
			if ( !this.isDirectory && other.isDirectory )
				return -1;

			return this.name.compareToIgnoreCase( other.name );
		}
	}
	
	/**
	 * Bundle key under which mCurrentPath is saved and restored.
	 */
	private final String kFilePickerPath = "filePickerPath";
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putString( kFilePickerPath, mCurrentPath );
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		
		// Uses mActivity, which onAttach sets; the fragment lifecycle runs onAttach before
		// onCreateDialog.
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View dialogLayout = inflater.inflate( R.layout.picker_dialog, null );
		builder.setView( dialogLayout )
				.setNegativeButton( R.string.BUTTON_CANCEL,  new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id )
					{
					}
				});
		
		Dialog d = builder.create();
		// Hides the title area so the layout's own path label heads the dialog.
		d.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		mPathView = (TextView) dialogLayout.findViewById( R.id.current_path );
		
		mListView = (ListView) dialogLayout.findViewById( R.id.directory_list );
		
		Button upButton = (Button) dialogLayout.findViewById( R.id.up_button );
		upButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View view )
			{
				upOneLevel();
			}
		});
		
		String defaultPath = Environment.getExternalStorageDirectory().getPath();
		// A recreated dialog resumes at the saved directory, falling back to external storage if
		// the key is absent.
		if ( savedInstanceState != null )
			mCurrentPath = savedInstanceState.getString( kFilePickerPath, defaultPath );
		else
			mCurrentPath = defaultPath;
		
		initTraversal();
		
		return d;
	}
}
