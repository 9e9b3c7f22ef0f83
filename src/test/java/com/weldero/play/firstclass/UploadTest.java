/*
 * Runs the upload paths end to end against UploadServer on a loopback port. These are: picking a
 * file in the dialog that the bridge's uploadFile opens, uploading a content URI, uploads that
 * fail, and files shared in through FileUploadSink. setUp makes AsyncTasks run inline, so each
 * FileUploadTask's request completes inside execute. idle() then drains posted UI work such as the
 * dialog's display. Each test gets a fresh server saving into a TemporaryFolder, and tearDown
 * stops it.
 */
package com.weldero.play.firstclass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import upload.UploadServer;

/** The file picker, the upload to the stand-in server and files shared in. */
@RunWith( RobolectricTestRunner.class )
public class UploadTest
{
	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	private UploadServer	mServer;
	private String			mUrl;
	private ActivityController<MainActivity>	mController;
	private MainActivity	mActivity;

	@Before
	public void setUp() throws Exception
	{
		// The executor Runnable::run runs each AsyncTask's background work on the calling thread,
		// so the upload's request has completed before the next assertion runs.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		// Port 0 lets the system choose a free port, which getPort reads back to build the url.
		mServer = new UploadServer( 0, mFolder.newFolder( "received" ) );
		mUrl = "http://localhost:" + mServer.getPort() + "/upload";
		// The controller is kept so a test can later pause and resume the same activity.
		mController = Robolectric.buildActivity( MainActivity.class ).setup();
		mActivity = mController.get();
	}

	@After
	public void tearDown()
	{
		mServer.stop();
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private static List<String> names( ListView list )
	{
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<>();
		for ( int i = 0; i < adapter.getCount(); i++ )
			names.add( ( ( TextView ) adapter.getView( i, null, list ).findViewById( R.id.item_name ) ).getText().toString() );
		return names;
	}

	private static int iconOf( ListView list, int index )
	{
		ImageView icon = list.getAdapter().getView( index, null, list ).findViewById( R.id.item_icon );
		// getCreatedFromResId tells which drawable resource the icon was loaded from.
		return shadowOf( icon.getDrawable() ).getCreatedFromResId();
	}

	private String lastScript()
	{
		return shadowOf( MainActivityTest.webViewOf( mActivity ) ).getLastEvaluatedJavascript();
	}

	private byte[] received( String name ) throws Exception
	{
		// UploadServer saves a file under the filename in its part's headers, so the upload is
		// found by that name in the received folder.
		return Files.readAllBytes( new File( mFolder.getRoot(), "received/" + name ).toPath() );
	}

	@Test
	public void pickerListsBrowsesAndUploadsTappedFile() throws Exception
	{
		// The picker opens at the external storage directory, as the first path assertion checks.
		File root = Environment.getExternalStorageDirectory();
		new File( root, "zeta" ).mkdirs();
		new File( root, "Docs/inner" ).mkdirs();
		Files.write( new File( root, "beta.txt" ).toPath(), "b".getBytes() );
		Files.write( new File( root, "Alpha.png" ).toPath(), "png".getBytes() );
		// The content holds a CRLF line starting with "--" that lacks the request's boundary. The
		// byte-for-byte comparison later shows it was kept as file data and not taken as a
		// delimiter.
		byte[] report = "report\r\n--not a boundary\r\n".getBytes();
		Files.write( new File( root, "Docs/report.pdf" ).toPath(), report );
		// uploadSelectedFile reads the cookies for the upload url from CookieManager, and the
		// server records the Cookie header it receives.
		CookieManager.getInstance().setCookie( mUrl, "session=42" );

		MainActivityTest.bridgeOf( mActivity ).uploadFile( mUrl );
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView path = dialog.findViewById( R.id.current_path );
		ListView list = dialog.findViewById( R.id.directory_list );
		assertEquals( root.getPath(), path.getText().toString() );
		// Files are listed before folders, and in this data each group is in alphabetical order.
		assertEquals( Arrays.asList( "Alpha.png", "beta.txt", "Docs", "zeta" ), names( list ) );
		assertEquals( R.drawable.pick_file, iconOf( list, 0 ) );
		assertEquals( R.drawable.pick_folder, iconOf( list, 2 ) );

		// Index 2 is the Docs folder; tapping a folder row moves the picker into it.
		list.getAdapter().getView( 2, null, list ).performClick();
		idle();
		assertEquals( root.getPath() + "/Docs", path.getText().toString() );
		assertEquals( Arrays.asList( "report.pdf", "inner" ), names( list ) );

		// up_button returns to the parent directory, which shows the four root entries again.
		dialog.findViewById( R.id.up_button ).performClick();
		idle();
		assertEquals( root.getPath(), path.getText().toString() );
		assertEquals( 4, list.getAdapter().getCount() );

		list.getAdapter().getView( 2, null, list ).performClick();
		idle();
		// Tapping a file row closes the dialog and uploads that file to the url the page gave.
		list.getAdapter().getView( 0, null, list ).performClick();
		idle();
		assertFalse( dialog.isShowing() );
		assertArrayEquals( report, received( "report.pdf" ) );
		assertTrue( mServer.getLastCookie().contains( "session=42" ) );
		// On success the page's FCWSUploadDone is called with the file name, JSON-quoted.
		assertEquals( "FCWSUploadDone(\"report.pdf\");", lastScript() );
	}

	@Test
	public void contentUriUploadsAndFailedUploadTellsPageNothing() throws Exception
	{
		Uri uri = Uri.parse( "content://com.example.gallery/photos/photo.jpg" );
		// Registering an input stream lets the content resolver open this uri without any
		// provider.
		shadowOf( RuntimeEnvironment.getApplication().getContentResolver() )
				.registerInputStream( uri, new ByteArrayInputStream( "jpeg bytes".getBytes() ) );
		MainActivityTest.bridgeOf( mActivity ).uploadFile( mUrl );
		idle();
		// uploadFile stores the url and, with no pending file, opens the picker. The test
		// dismisses it and calls uploadSelectedFile directly.
		ShadowDialog.getLatestDialog().dismiss();

		// The "fcws_uri" prefix marks a content URI; the name sent is its last path segment,
		// photo.jpg.
		mActivity.uploadSelectedFile( "fcws_uri" + uri );
		idle();
		assertArrayEquals( "jpeg bytes".getBytes(), received( "photo.jpg" ) );
		assertEquals( "FCWSUploadDone(\"photo.jpg\");", lastScript() );

		// The server answers an error for a url it does not serve: the page is told nothing.
		MainActivityTest.bridgeOf( mActivity ).uploadFile( "http://localhost:" + mServer.getPort() + "/elsewhere" );
		idle();
		ShadowDialog.getLatestDialog().dismiss();
		mActivity.uploadSelectedFile( mFolder.newFile( "refused.txt" ).getPath() );
		idle();
		// The last script is still the earlier one, so no FCWSUploadDone call followed the refused
		// upload.
		assertEquals( "FCWSUploadDone(\"photo.jpg\");", lastScript() );

		int port = mServer.getPort();
		// With the server stopped, the connection itself fails, and again the page's last script
		// does not change.
		mServer.stop();
		MainActivityTest.bridgeOf( mActivity ).uploadFile( "http://localhost:" + port + "/upload" );
		idle();
		ShadowDialog.getLatestDialog().dismiss();
		mActivity.uploadSelectedFile( mFolder.newFile( "late.txt" ).getPath() );
		idle();
		assertEquals( "FCWSUploadDone(\"photo.jpg\");", lastScript() );
	}

	private void share( String name ) throws Exception
	{
		File shared = mFolder.newFile( name );
		Files.write( shared.toPath(), name.getBytes() );
		// A file: uri in EXTRA_STREAM, in the form of a share from another app.
		Intent send = new Intent( Intent.ACTION_SEND ).putExtra( Intent.EXTRA_STREAM, Uri.fromFile( shared ) );
		FileUploadSink sink = Robolectric.buildActivity( FileUploadSink.class, send ).create().get();
		// The sink finishes itself at once, and the next started activity is MainActivity.
		assertTrue( sink.isFinishing() );
		Intent started = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
		assertEquals( MainActivity.class.getName(), started.getComponent().getClassName() );
	}

	@Test
	public void sharedFileUploadsOnceThePageGivesUrl() throws Exception
	{
		// A content item the provider has no path for falls back to the URI's own path.
		Intent media = new Intent( Intent.ACTION_SEND ).putExtra( Intent.EXTRA_STREAM,
				Uri.parse( "content://media/external/images/media/7" ) );
		assertTrue( Robolectric.buildActivity( FileUploadSink.class, media ).create().get().isFinishing() );
		assertEquals( MainActivity.class.getName(),
				shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getComponent().getClassName() );

		share( "shared.txt" );
		// share left a pending path, so uploadFile uploads it right away instead of opening the
		// picker.
		MainActivityTest.bridgeOf( mActivity ).uploadFile( mUrl );
		idle();
		assertArrayEquals( "shared.txt".getBytes(), received( "shared.txt" ) );
		assertEquals( "FCWSUploadDone(\"shared.txt\");", lastScript() );

		// With an upload url already given, the app uploads as it comes forward.
		share( "again.txt" );
		// onResume finds both a pending path and the url kept from the earlier uploadFile, so the
		// upload runs as the activity resumes.
		mController.pause().resume();
		idle();
		assertArrayEquals( "again.txt".getBytes(), received( "again.txt" ) );

		// An intent that is not ACTION_SEND starts no activity, and the sink still finishes.
		FileUploadSink other = Robolectric.buildActivity( FileUploadSink.class, new Intent( Intent.ACTION_VIEW ) ).create().get();
		assertTrue( other.isFinishing() );
		assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() );
	}
}
